package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import java.io.File;
import java.util.Date;

import com.fx.thumbnail.FxProgressDialog;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.util.Pair;

/**
 * Tarea para registrar un nuevo pedido en el servidor
 * y guardar sus datos en disco.
 */
final class CreateOrderTask extends Task<Boolean> {

    private SummaryView owner;
    private final FxProgressDialog indicator;

    /**
     * Constructor por defecto.
     * @param owner Componente con todos los manejadores
     *              necesarios para actualizar la interfaz.
     */
    CreateOrderTask(SummaryView owner, FxProgressDialog indicator) {
        this.owner = owner;
        this.indicator = indicator;
    }

    @Override
    protected final Boolean call() {
        return createOrder();
    }

    /**
     * Registra el pedido en el servidor obteniendo el
     * numero del pedido, después crea el fichero local
     * con los datos del mismo.
     * @return Estado del pedido.
     * 'true' si el pedido ha sido registrado.
     */
    private Boolean createOrder() {

        try {
            //Registramos el pedido en el servidor obteniendo el numero del pedido
            owner.order.setStatus("Pago pendiente");
            final AtlConfig config = ATLmanager.getConfig();
            // A null pair or a null key also ends in the catch block below, because unboxing the
            // key throws.
            Pair<Integer, Date> orderResp = OrderSenderTask.registerOrder(owner.order, config);

            //Actualizamos el numero y fecha de pedido en los datos del pedido para asegurar que
            // el fichero guardado contiene esta información
            int order_number = orderResp.getKey();
            // Only a positive number counts as registered. Zero or a negative number becomes an
            // exception. The order date is kept when the server returns none.
            if (order_number > 0) {
                owner.order.setOrderNumber(order_number);
                Date order_date = orderResp.getValue();
                if (order_date != null) {
                    owner.order.setOrderDate(order_date);
                }
            } else {
                throw new Exception("No se puede registar un nuevo pedido en el servidor.");
            }
        } catch (Exception e) {
            FxProgressDialog.runOnFxThread(() -> {
                owner.orderProgress.setVisible(false);
                indicator.closeIfShowing();
            });
            Dialogs.showAlert(Alert.AlertType.ERROR,
                    "Pagar pedido",
                    "Error al crear pedido", "El pedido no se puede crear. Por favor, revisa la conexión con el servidor.");
            return false;
        }

        //Almacenamos los datos del nuevo pedido en un fichero propio para referenciar el numero de pedido
        String oldFileName = owner.order.getFileName();
        // The file is named after the order number, for example 1234.lac.
        String order_name = owner.order.getOrderNumber() +".lac";
        File orderFile = new File(owner.order.getFolder(), order_name);
        // The new file is written before the old one is removed, so a failed write leaves the
        // previous file in place.
        if (!owner.order.writeOrderFile(orderFile, ATLmanager.getConfig().toUserData())) {

            //Se ha producido un error guardando el pedido en disco
            FxProgressDialog.runOnFxThread(() -> {
                owner.orderProgress.setVisible(false);
                indicator.closeIfShowing();
            });

            String msg = "Se ha producido un error al guardar el pedido en "+ orderFile.getAbsolutePath();
            Dialogs.showAlert(Alert.AlertType.ERROR, "Pagar pedido", "Error al guardar pedido", msg);
            return false;

        } else {
            //Borramos el fichero antiguo
            if (!order_name.equalsIgnoreCase(oldFileName)) {
                File oldFile = new File(owner.order.getFolder(), oldFileName);
                oldFile.delete();
            }
            return true;
        }
    }
}
