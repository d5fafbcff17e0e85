package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.util.HashMap;

import com.fx.thumbnail.FxProgressDialog;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

/**
 * Tarea para confirmar el pago de un pedido con el servidor.
 */
final class ConfirmPaymentTask extends Task<Boolean> {

    private SummaryView owner;
    private final int paid;
    private final FxProgressDialog progressDialog;

    /**
     * Constructor por defecto.
     * @param owner Componente con todos los manejadores
     *              necesarios para actualizar la interfaz.
     * @param paid Resultado del pago
     * @param progressDialog Diálogo de progreso a cerrar en caso de error
     */
    ConfirmPaymentTask(SummaryView owner, int paid, FxProgressDialog progressDialog) {
        this.owner = owner;
        this.paid = paid;
        this.progressDialog = progressDialog;
    }

    @Override
    protected final Boolean call() {
        return confirmPayment();
    }

    /**
     * Confirma el pago con el servidor.
     * @return Estado del pago.
     * 'true' si se ha podido actualizar con el servidor.
     */
    private Boolean confirmPayment() {
        try {
            //Confirmamos el pago con la tienda indicando el resultado de la pasarela de pagos
            final String raw = owner.order.getOrderNumber() + ATLmanager.getConfig().getUserCode() + owner.order.getClientReference().replaceAll("\\s+", "");
            String hash = OptionLine.calcSha1(raw);
            System.out.println(">>>> "+ raw +" >> '"+ hash +"'");

            String servlet = ATLmanager.getConfig().buildServerUrl("atl/finishpayment.php");
            // A null URL from buildServerUrl is treated as no reachable server and ends in the
            // catch block.
            if (servlet != null) {
                servlet += "?idpedido=" + owner.order.getOrderNumber();
                servlet += "&paid=" + paid;
                servlet += "&hash=" + hash;

                //Usuario y contraseña van en el cuerpo del POST: la contraseña no sale en la URL ni en el log
                HashMap<String, String> data = new HashMap<>();
                data.put("u", ATLmanager.getConfig().getUserCode().trim());
                data.put("p", ATLmanager.getConfig().getUserPass().trim());
                System.out.println(servlet);
                String resp = OptionLine.postForm(servlet, data);
                if (resp != null) {
                    // Only the first line of the reply is used, trimmed. A null reply stays null
                    // and fails the OK check below.
                    resp = resp.split("\n")[0].trim();
                }

                // "OK" is matched without regard to case. Any other reply is thrown, so the catch
                // block shows it in the alert.
                if (!"OK".equalsIgnoreCase(resp)) {
                    throw new Exception("Error de confirmación de pago: "+ resp);
                } else {
                    // State 2 is set only after the server has replied OK.
                    owner.updatePaymentState(2);
                }
            } else {
                throw new Exception("No se puede contactar con ningún servidor.");
            }
            return true;

        } catch (Throwable e) {
            e.printStackTrace();
            FxProgressDialog.runOnFxThread(() -> {
                owner.orderProgress.setVisible(false);
                progressDialog.closeIfShowing();
            });

            String msg = "La información de pago no se puede actualizar. Por favor, revisa la conexión con el servidor.\n("+ e.getMessage() +")";
            Dialogs.showAlert(Alert.AlertType.ERROR, "Pagar pedido", "Error al actualizar pago", msg);
            return false;
        }
    }
}
