package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import com.download.FileUtils;
import com.ralrezo.ProductOrder;

import java.io.File;
import java.util.Date;

import javafx.concurrent.Task;

/** Permite copiar las imágenes y configuración de un pedido existente */
final class CopyOrderTask extends Task<Boolean> {

    private OrdersView view;
    private final int row;


    CopyOrderTask(OrdersView view, int row) {
        this.view = view;
        this.row = row;
    }

    /** Se define la labor que se desarrollará en segundo plano (inicialmente en modo indeterminado) */
    @Override
    protected final Boolean call() {
        ProductOrder sourceOrder = (ProductOrder) view.ordersTable.getItems().get(row);
        int orderId = 0;
        Date orderDate = sourceOrder.getOrderDate();
        // An order with no server number is a cart. A cart copy gets a "-copia" suffix on its
        // reference, while a copy of a sent order keeps its reference and only has its number
        // reset.
        boolean creatingCart = sourceOrder.getOrderNumber() <= 0;

        updateMessage("Cargando pedido original...");
        updateProgress(0, 0);     // Cambia a modo indeterminate en la barra de progreso

        // Se obtiene el directorio original que contiene el pedido y las imágenes a copiar
        AtlConfig config = ATLmanager.getConfig();
        File sourceFolder = config.getOrderFolder(sourceOrder);
        if (sourceFolder == null) {
            System.err.println("[OrdersView.copyOrder] No se localiza la carpeta local del pedido "
                    + sourceOrder.getOrderNumber() + " (" + sourceOrder.getDescription() + ")");
            return false;
        }

        // Desde ese directorio se obtiene el LAC con los datos del pedido original (el más reciente)
        sourceOrder.setFolder(sourceFolder);
        // Si la configuración no está asociada al pedido, se le asigna la del modelo de la vista
        if (sourceOrder.getConfig() == null)
            sourceOrder.setConfig(view.model);
        // The newest file ending in .lac, in any letter case, holds the order data.
        File orderFile = FileUtils.findNewestFile(sourceFolder, "(?i).*\\.lac");
        if (orderFile == null || !sourceOrder.loadOrder(orderFile)) {
            System.err.println("[OrdersView.copyOrder] Error cargando archivo LAC: "
                    + (orderFile != null ? orderFile.getAbsolutePath() : sourceFolder.getAbsolutePath()));
            return false;
        }
        // The source order object itself is changed to write the copy (new date, number 0, maybe a
        // suffix). Every exit path must restore the date, reference and number.
        sourceOrder.setOrderDate(new Date());
        String clientReference = sourceOrder.getClientReference();
        if (creatingCart)
            sourceOrder.setClientReference(clientReference + "-copia");
        else
            orderId = sourceOrder.getOrderNumber();
        sourceOrder.setOrderNumber(0);    // Marca el pedido como nuevo

        // Se crea la nueva carpeta donde se escribirá el LAC (la nueva referencia) y las imágenes
        String orderFolder = config.getPreparingFolder().getAbsolutePath()
                + File.separator + sourceOrder.getDateKey();
        // The folder name comes from the new date. mkdirs returns false if the folder already
        // exists, which aborts the copy.
        if (!(new File(orderFolder)).mkdirs()) {
            System.err.println("Error al crear carpeta del pedido duplicado");
            restoreOrder(sourceOrder, orderDate, clientReference, orderId);
            return false;
        }
        if (!sourceOrder.writeOrderFile(new File(orderFolder + "/order.lac"),
                config.toUserData())) {
            System.err.println("Error al crear LAC del pedido duplicado");
            restoreOrder(sourceOrder, orderDate, clientReference, orderId);
            return false;
        }

        // LAC files are left out because the new order.lac has already been written.
        File[] imageFiles = sourceFolder.listFiles(new OrderFileFilter());
        updateMessage("Copiando ficheros...");
        int progress = 0;
        // One extra step covers finishing: 4 images report 1 to 4 of 5, then 5 of 5.
        int projection = imageFiles.length + 1;
        for (File fromFile : imageFiles) {
            File toFile = new File(orderFolder, fromFile.getName());
            if (!FileUtils.copyFileOrFail(fromFile, toFile, true)) {
                System.err.println("Error al copiar archivos del pedido ("
                        + toFile.getAbsolutePath() + ")");
                // The partly copied folder is deleted before the order is restored.
                FileUtils.deleteFolder(new File(orderFolder), true);
                restoreOrder(sourceOrder, orderDate, clientReference, orderId);
                return false;
            }
            progress++;
            updateProgress(progress, projection);
        }
        updateMessage("Finalizando...");
        sourceOrder.setOrderDate(orderDate);
        if (creatingCart) {
            String reference = sourceOrder.getClientReference();
            // Cuts at the last '-' to drop the suffix added above, e.g. "ABC-copia" becomes "ABC".
            reference = reference.substring(0, reference.lastIndexOf('-'));
            sourceOrder.setClientReference(reference);
        } else {
            sourceOrder.setOrderNumber(orderId);
        }

        progress++;
        updateProgress(progress, projection);
        return true;
    }

    /** Deja el pedido original como estaba (fecha, referencia y número) cuando la copia falla */
    private static void restoreOrder(ProductOrder order, Date date, String reference, int number) {
        order.setOrderDate(date);
        order.setClientReference(reference);
        order.setOrderNumber(number);
    }
}
