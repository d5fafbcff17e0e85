package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import com.download.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

/**
 * Copies the order images into the order folder, then writes the order file. Progress counts each
 * image plus the order file.
 */
final class SaveOrderTask extends Task<Boolean> {

    private SummaryView owner;

    SaveOrderTask(SummaryView owner) {
        this.owner = owner;
    }

    @Override
    protected final Boolean call() {
        final AtlConfig config = ATLmanager.getConfig();
        updateMessage("Comprobando carpeta destino...");
        updateProgress(0, 0);

        //Carpeta destino
        File folder = owner.order.getFolder();

        //Obtenemos el mapa con el tipo de las imagenes
        Map<String, ArrayList<File>> map = owner.order.getPrintOptionsMap();
        //Calculamos el numero de elementos de imagen que se van a guardar y procesar
        int total = 1;
        for (ArrayList<File> files : map.values()) {
            total += files.size();
        }

        // Fails before any copy when checkNetworkFolder returns true, or when a missing folder
        // cannot be created.
        if (owner.checkNetworkFolder() || (!folder.exists() && !folder.mkdirs())) {
            System.err.println("Fallo al crear carpeta destino ("+ folder.getAbsolutePath() +")");
            Dialogs.showAlert(Alert.AlertType.WARNING,
                    "Guardar pedido", "Carpeta destino", "El pedido actual no se ha podido guardar.");
            return false;
        }
        updateMessage("Guardando...");

        //Guardamos los ficheros de cada producto del pedido
        int pos = 0;
        for (Map.Entry<String, ArrayList<File>> opt : map.entrySet()) {
            final String label = opt.getKey();
            for (File image : opt.getValue()) {
                File dest;
                //Obtenemos el nombre de la imagen para su destino
                if (image.getName().contains(label)) {
                    dest = new File(folder, image.getName());
                } else {
                    dest = new File(folder, label +"_"+ image.getName());
                }
                //Se copia la imagen original y se cancela en caso de error
                if (!image.equals(dest) && !FileUtils.copyFileOrFail(image, dest, true)) {
                    System.err.println("Fallo al guardar al imagen "+ image.getName() +" en la carpeta de destino");
                    return false;
                }
                updateProgress(++pos, total);
            }
        }

        //Guardamos junto a las imagenes un fichero '.lac' con los datos del pedido
        owner.order.writeOrderFile(new File(folder, owner.order.getFileName()), config.toUserData());
        updateProgress(++pos, total);
        return true;
    }
}
