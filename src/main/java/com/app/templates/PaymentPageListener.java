package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.w3c.dom.Document;

/**
 * <p>Cuando se termina de cargar el código HTML de la página,
 * se busca el formulario y se simula el envío como lo haría un usuario.</p>
 */
final class PaymentPageListener implements ChangeListener<Document> {

    private SummaryView owner;

    //Panel y ventana para ver el código HTML
    private final WebView webView;
    private final Stage stage;

    PaymentPageListener(SummaryView owner, WebView view, Stage stage) {
        this.owner = owner;
        this.webView = view;
        this.stage = stage;
    }

    /**
     * Fires on every document change in the web engine, including later pages. The location is
     * logged each time.
     */
    @Override
    public final void changed(ObservableValue<? extends Document> ov, Document oldDoc, Document newDoc) {

        String url = webView.getEngine().getLocation();
        System.out.println("TPV_URL="+ url);

        //Solo intentamos conectar con el TPV una sola vez.
        if (!owner.formSubmitted) {
            if (!owner.simulateFormPost(newDoc)) {
                stage.close();
                String msg = "Error al cargar la plataforma de pago.";
                Dialogs.showAlert(Alert.AlertType.ERROR, "Pagar pedido", "", msg);
                System.err.println(msg);
            }
        }
    }
}
