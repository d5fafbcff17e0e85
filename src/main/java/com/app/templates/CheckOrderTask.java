package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import com.app.client.billing.BillingClient;
import com.ralrezo.ProductOrder;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * <p>Tarea para comprobación de pedidos en el servidor.<br>
 * Utiliza "threads" para evitar bloquear la interfaz
 * de usuario mientras se realizan las operaciones.</p>
 * @see SummaryView
 */
final class CheckOrderTask extends Task<Boolean> {

    private SummaryView owner;

    /**
     * Constructor por defecto.
     * @param owner Componente con todos los manejadores
     *              necesarios para actualizar la interfaz.
     */
    CheckOrderTask(SummaryView owner) {
        this.owner = owner;
    }

    @Override
    protected final Boolean call() {
        return checkOrder();
    }

    /**
     * Consulta el precio del pedido al servidor.
     * Si el pedido ya tiene número, se comprueba el pedido pendiente.
     * @return Estado del pedido.
     * 'true' si el pedido esta listo para relizar el pago.
     */
    private Boolean checkOrder() {

        try {
            // call() runs on a worker thread, so UI changes go through runLater. The finally block
            // hides the indicator again on every exit.
            Platform.runLater(() -> {
                owner.orderProgress.setVisible(true);
                owner.orderTitleLabel.setText("Comprobando pedido...");
            });

            //Obtenemos el fichero con los productos a imprimir
            File lac = new File(owner.order.getFolder(), owner.order.getFileName());
            // A missing order file ends the check before any server call, with total 0 and false.
            if (!lac.exists()) {
                System.err.println("No se puede obtener el contenido del pedido ("+lac.getAbsolutePath()+")");
                owner.total = 0;
                return false;
            }

            //Obtenemos una url alternativa para actualizar precios:
            final AtlConfig config = ATLmanager.getConfig();
            String server = config.pickServer("atl/atlbilling.php");
            if (server == null) {
                System.err.println("No se puede comunicar con servidor para consulta de precios.");
                owner.total = 0;
                return false;
            }

            // The value from pickServer is used as the host part, and the path is appended again
            // here to form the full URL.
            final String url = "http://"+ server + "/atl/atlbilling.php";

            //Obtenemos el precio del pedido
            final BillingClient billingClient = new BillingClient(url,
                    config.getUserCode(),
                    config.getUserPass());

            // total is set before submitLacFile. If that call throws, total keeps the computed
            // price while the task returns false.
            owner.total = billingClient.calculateTotal(ProductOrder.readFileContents(lac));

            //Se crea la cadena para enviar al servidor de pagos
            owner.paymentToken = billingClient.submitLacFile(lac);

            //Recuperamos los datos del pedido pendiente.
            if (owner.order.getOrderNumber() != 0) {
                owner.checkPendingOrder(owner.order.getOrderNumber());
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            // This also runs on the early returns. The title includes the order number only when
            // it is positive.
            Platform.runLater(()-> {
                owner.orderProgress.setVisible(false);
                owner.orderTitleLabel.setText("Datos del pedido" +
                        (owner.order.getOrderNumber() > 0 ? (" "+ owner.order.getOrderNumber()+" ") : ""));
            });
        }
    }
}
