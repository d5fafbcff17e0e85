package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.download.XmlDocument;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.ProductOrder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Resumen del pedido: importe, forma de pago y confirmación o pago con tarjeta (TPV).
 * <p>Se abre en su propia ventana modal ({@link #show(Window)}) o como vista del controlador.
 * Al cerrarse avisa al {@link CloseListener} con 'true' si el pedido quedó confirmado o pagado.</p>
 */
public final class SummaryView extends AbstractView {

    // Formas de pago (índice = identificador usado por IndexStringConverter)
    static final String[] PAYMENT_LABELS = { "Cuenta de cliente / Contra reembolso", "Tarjeta de crédito (TPV)" };
    /**
     * These values are the combo items 0..n-1, so they must stay valid indexes of PAYMENT_LABELS.
     */
    static final int PAYMENT_CASH = 0;
    private static final int PAYMENT_CARD = 1;

    // Estados del pedido (los mismos nombres que muestra OrdersView)
    private static final String PAY_PENDING = "Pago pendiente";
    /**
     * checkPendingOrder compares this text directly with the status name the server returns.
     */
    private static final String PAID = "Pagado / No enviado";
    private static final String TO_SEND = "Pendiente de envío";

    // Datos compartidos con las tareas (CheckOrderTask, CreateOrderTask, ConfirmPaymentTask, SaveOrderTask)
    ProductOrder order = null;
    ProgressIndicator orderProgress = null;
    Label orderTitleLabel = null;
    /**
     * Volatile because background tasks write these fields and the FX thread reads them.
     */
    volatile double total = 0;
    volatile String paymentToken = null;
    volatile boolean formSubmitted = false;

    // Controles propios
    private Stage stage = null;
    private Stage paymentStage = null;
    private Label productsLabel, statusLabel, totalLabel;
    private TextField referenceField = null;
    private ComboBox<Integer> paymentCombo = null;
    private Button payButton = null, cancelButton = null;
    private CloseListener listener = null;
    /**
     * Reported to the listener on close. It becomes true only after confirming or reaching the
     * paid state.
     */
    private volatile boolean confirmed = false;
    /**
     * Ensures a payment is answered once, even if several result documents load.
     */
    private boolean paymentAnswered = false;

    public SummaryView(XmlDocument model) {
        super(model);
        if (ATLmanager.debugMode) System.out.println(">>Generada Vista SummaryView con ID " + getInstanceId());
    }

    @Override
    public final String getPageName() { return "SummaryView"; }

    /**
     * Vista dentro de la ventana principal: sus propios botones PAGAR/CONFIRMAR y CANCELAR,
     * abajo solo "ATRÁS". Se comprueba el pedido con el servidor.
     */
    @Override
    public final void onEnter() {
        fireTopBarUpdate(false, true, true, false, false, false);
        fireBottomButtonsShow(false, null, getParent() != null, "ATRÁS", false, null, false, null);
        startCheck();
    }

    @Override
    public final Pane createPane() {
        BorderPane mainPane = new BorderPane();
        mainPane.setId("main-pane");
        mainPane.setPadding(new Insets(12));

        // Título y progreso de las consultas al servidor
        orderTitleLabel = new Label(getTitle() != null ? getTitle() : "Datos del pedido");
        orderProgress = new ProgressIndicator();
        orderProgress.setPrefSize(24, 24);
        orderProgress.setVisible(false);
        HBox titleBox = new HBox(10, orderTitleLabel, orderProgress);
        titleBox.setId("sub-title-box");
        titleBox.setAlignment(Pos.CENTER_LEFT);
        mainPane.setTop(titleBox);

        // Datos del pedido
        referenceField = new TextField(order != null ? order.getClientReference() : "");
        referenceField.setId("reference-field");
        productsLabel = new Label();
        statusLabel = new Label();
        totalLabel = new Label();
        totalLabel.setId("summary-total");
        paymentCombo = new ComboBox<>();
        paymentCombo.setId("payment-combo");
        for (int i = 0; i < PAYMENT_LABELS.length; i++) paymentCombo.getItems().add(i);
        paymentCombo.setConverter(new IndexStringConverter(this));
        // Orders waiting for payment open with card selected; all others open with cash.
        paymentCombo.setValue(order != null && PAY_PENDING.equals(order.getStatus()) ? PAYMENT_CARD : PAYMENT_CASH);
        paymentCombo.valueProperty().addListener((obs, oldVal, newVal) -> refreshSummary());

        GridPane grid = new GridPane();
        grid.setId("summary-grid");
        grid.setHgap(12);
        grid.setVgap(8);
        grid.setPadding(new Insets(12, 0, 12, 0));
        grid.addRow(0, new Label("Referencia:"), referenceField);
        grid.addRow(1, new Label("Productos:"), productsLabel);
        grid.addRow(2, new Label("Estado:"), statusLabel);
        grid.addRow(3, new Label("Total (IVA incl.):"), totalLabel);
        grid.addRow(4, new Label("Forma de pago:"), paymentCombo);
        mainPane.setCenter(grid);

        // Botones
        payButton = new Button("CONFIRMAR");
        payButton.setId("pay-button");
        payButton.setDefaultButton(true);
        payButton.setOnAction(e -> onPayAction());
        cancelButton = new Button("CANCELAR");
        cancelButton.setId("cancel-button");
        cancelButton.setOnAction(e -> close());
        HBox buttonsBox = new HBox(10, payButton, cancelButton);
        buttonsBox.setId("summary-buttons");
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        mainPane.setBottom(buttonsBox);

        refreshSummary();
        return mainPane;
    }

    public final void setOrder(ProductOrder order) {
        this.order = order;
        // Con el panel ya creado, la referencia y la forma de pago pasan a ser las del pedido nuevo
        if (referenceField != null) FxProgressDialog.runOnFxThread(() -> {
            referenceField.setText(order != null ? order.getClientReference() : "");
            paymentCombo.setValue(order != null && PAY_PENDING.equals(order.getStatus()) ? PAYMENT_CARD : PAYMENT_CASH);
            refreshSummary();
        });
    }

    public final void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Muestra el resumen en una ventana modal propia y comprueba el pedido con el servidor.
     */
    public final void show(final Window parent) {
        FxProgressDialog.runOnFxThread(() -> {
            stage = new Stage();
            Scene scene = new Scene(getPane(), 520, 320);
            URL css = getClass().getResource("/com/digitalatl/atlmanager/css/SummaryView.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            stage.setScene(scene);
            if (parent != null) stage.initOwner(parent);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle(getTitle() != null ? getTitle() : "Resumen del pedido");
            // Al cerrar la ventana se avisa del resultado
            stage.setOnHidden(e -> {
                if (listener != null) listener.onClose(confirmed);
            });
            stage.show();
        });
        // Called outside runOnFxThread, so the check may start before the window is shown.
        startCheck();
    }

    // Consulta el precio del pedido en segundo plano
    private void startCheck() {
        if (order == null) return;
        CheckOrderTask task = new CheckOrderTask(this);
        // Both outcomes refresh, so a failed check still leaves the labels consistent, with total
        // shown as "-" while it is 0.
        task.setOnSucceeded(e -> refreshSummary());
        task.setOnFailed(e -> refreshSummary());
        FxProgressDialog.runOnFxThread(() -> orderProgress.setVisible(true));
        Thread th = new Thread(task, "CheckOrderTask");
        // Daemon thread, so a pending check does not keep the application alive.
        th.setDaemon(true);
        th.start();
    }

    // Actualiza etiquetas y botones con los datos del pedido (hilo FX)
    private void refreshSummary() {
        // The controls do not exist before createPane.
        if (referenceField == null || order == null) return;
        boolean paid = PAID.equals(order.getStatus());
        boolean card = paymentCombo.getValue() != null && paymentCombo.getValue() == PAYMENT_CARD;
        // The reference is locked once the order has a number.
        referenceField.setDisable(order.getOrderNumber() > 0);
        productsLabel.setText(Integer.toString(order.getActiveProducts().size()));
        statusLabel.setText(order.getStatus());
        // Display uses Spanish format: 12.5 shows as "12,50 €". amount() sends "12.50" to the
        // payment gateway.
        totalLabel.setText(total > 0 ? String.format(new Locale("es", "ES"), "%.2f €", total) : "-");
        paymentCombo.setDisable(paid);
        payButton.setText(card && !paid ? "PAGAR" : "CONFIRMAR");
        // Card payment needs a known positive total.
        payButton.setDisable(card && !paid && total <= 0);
        cancelButton.setVisible(!paid);
    }

    // Cierra la ventana (o avisa al controlador si la vista está en la ventana principal)
    private void close() {
        // Three modes. Own window: closing fires onHidden, which informs the listener. Embedded
        // with a listener: the listener is called directly. Embedded alone: goes back unless
        // confirmed.
        if (stage != null) {
            stage.close();
        } else if (listener != null) {
            listener.onClose(confirmed);
        } else if (!confirmed) {
            fireBackEvent();
        }
    }

    private Window window() {
        // Null when the pane is not yet in any scene.
        return stage != null ? stage : (getPane().getScene() != null ? getPane().getScene().getWindow() : null);
    }

    /**
     * PAGAR / CONFIRMAR: se guarda el pedido y, según la forma de pago, se confirma
     * para su envío o se registra (si no tiene número) y se abre la pasarela de pago.
     */
    private void onPayAction() {
        // An already paid order has nothing to save or charge.
        if (PAID.equals(order.getStatus())) {
            confirmed = true;
            close();
            return;
        }
        // Sin referencia el pedido no se puede enviar (ver OrdersView.showIncompleteOrderAlert)
        if (referenceField.getText().trim().isEmpty()) {
            Dialogs.showAlert(AlertType.WARNING, "Confirmar pedido", "Falta asignar nombre de referencia al pedido",
                    "Escribe la referencia del pedido para poder confirmarlo.");
            return;
        }
        order.setClientReference(referenceField.getText().trim());
        boolean card = paymentCombo.getValue() != null && paymentCombo.getValue() == PAYMENT_CARD;
        SaveOrderTask save = new SaveOrderTask(this);
        new FxProgressDialog(window(), "Guardar pedido").show(save, true);
        // Only an explicit TRUE continues. Null or false stops here with the status unchanged.
        if (!Boolean.TRUE.equals(save.getValue())) return;
        if (!card) {
            order.setStatus(TO_SEND);
            confirmed = true;
            close();
            return;
        }
        // Orders without a number are registered first. Orders that already have one are marked
        // pending payment and go straight to the payment page.
        if (order.getOrderNumber() == 0) {
            orderProgress.setVisible(true);
            FxProgressDialog dialog = new FxProgressDialog(window(), "Pagar pedido");
            CreateOrderTask create = new CreateOrderTask(this, dialog);
            dialog.show(create, true);
            orderProgress.setVisible(false);
            refreshSummary();
            if (!Boolean.TRUE.equals(create.getValue())) return;
        } else {
            order.setStatus(PAY_PENDING);
        }
        openPaymentPage();
    }

    // Pasarela de pago en un WebView dentro de su propia ventana
    private void openPaymentPage() {
        String url = ATLmanager.getConfig().buildServerUrl("tpv/payment.php");
        if (url == null) {
            Dialogs.showAlert(AlertType.ERROR, "Pagar pedido", "", "No se puede comunicar con la plataforma de pago.");
            return;
        }
        // The amount uses a dot decimal: order 345 with total 12.5 gives
        // "?order=345&amount=12.50".
        url += "?order=" + order.getOrderNumber() + "&amount=" + amount();
        // Reset on each opening so a new attempt can be answered again.
        formSubmitted = false;
        paymentAnswered = false;
        WebView webView = new WebView();
        paymentStage = new Stage();
        paymentStage.initOwner(window());
        paymentStage.initModality(Modality.WINDOW_MODAL);
        paymentStage.setTitle("Pago con tarjeta");
        paymentStage.setScene(new Scene(webView, 800, 600));
        // 1) Página del TPV: se rellena y envía el formulario; 2) página de resultado
        webView.getEngine().documentProperty().addListener(new PaymentPageListener(this, webView, paymentStage));
        webView.getEngine().documentProperty().addListener((obs, oldDoc, newDoc) -> {
            // Only documents loaded after the form submit are checked for the "paid" element. "1"
            // means paid; anything else means denied.
            Element result = newDoc != null && formSubmitted ? newDoc.getElementById("paid") : null;
            if (result != null && !paymentAnswered) {
                paymentAnswered = true;
                boolean paid = "1".equals(result.getTextContent().trim());
                Platform.runLater(() -> onPaymentResult(paid));
            }
        });
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // Acts only while the payment window is open, so a failure after it closed raises no
            // alert.
            if (newState == Worker.State.FAILED && paymentStage.isShowing()) {
                paymentStage.close();
                Platform.runLater(() -> Dialogs.showAlert(AlertType.ERROR, "Pagar pedido", "",
                        "Error al cargar la plataforma de pago."));
            }
        });
        paymentStage.show();
        webView.getEngine().load(url);
    }

    // Importe con punto decimal para el TPV
    private String amount() {
        return String.format(Locale.ROOT, "%.2f", total);
    }

    // Respuesta del TPV: pagado -> se confirma con el servidor; denegado -> sigue pendiente de pago
    private void onPaymentResult(boolean paid) {
        if (paymentStage != null) paymentStage.close();
        if (paid) {
            orderProgress.setVisible(true);
            FxProgressDialog dialog = new FxProgressDialog(window(), "Pagar pedido");
            dialog.show(new ConfirmPaymentTask(this, 2, dialog), false);
        } else {
            order.setStatus(PAY_PENDING);
            orderTitleLabel.setText("Pago denegado (pedido " + order.getOrderNumber() + ")");
            refreshSummary();
            Dialogs.showAlert(AlertType.WARNING, "Pagar pedido", "Pago denegado",
                    "El pago con tarjeta no se ha completado. El pedido queda pendiente de pago.");
        }
    }

    /**
     * Rellena el formulario del TPV (pedido, importe y cadena del pedido) y lo envía.
     * @return 'false' si la página no contiene el formulario de pago.
     */
    boolean simulateFormPost(Document doc) {
        // True means keep waiting; false means the page had no payment form.
        if (doc == null) return true;  // Aún no hay documento
        Element form = doc.getElementById("tpv");
        // Falls back to the page's first form when none has id "tpv".
        if (form == null) {
            NodeList forms = doc.getElementsByTagName("form");
            form = forms.getLength() > 0 ? (Element) forms.item(0) : null;
        }
        if (!(form instanceof HTMLFormElement)) return false;
        NodeList inputs = form.getElementsByTagName("input");
        for (int i = 0; i < inputs.getLength(); i++) {
            if (!(inputs.item(i) instanceof HTMLInputElement)) continue;
            HTMLInputElement input = (HTMLInputElement) inputs.item(i);
            String name = input.getName(), value = null;
            if ("order".equals(name)) value = Integer.toString(order.getOrderNumber());
            else if ("amount".equals(name)) value = amount();
            else if ("token".equals(name)) value = paymentToken != null ? paymentToken : "";
            // Only inputs named order, amount and token are filled; the others keep their page
            // values.
            if (value != null) input.setValue(value);
        }
        // Set before submit so the next document is read as the result page.
        formSubmitted = true;
        ((HTMLFormElement) form).submit();
        return true;
    }

    /**
     * Estado de pago del pedido (2 = pagado): se actualiza el estado, el fichero .lac y la interfaz.
     */
    void updatePaymentState(int state) {
        // Any state other than 2 leaves the order pending payment.
        order.setStatus(state == 2 ? PAID : PAY_PENDING);
        if (state == 2) confirmed = true;
        File lac = new File(order.getFolder(), order.getFileName());
        // A write failure is only logged. The in-memory status has already changed.
        if (!order.writeOrderFile(lac, ATLmanager.getConfig().toUserData()))
            System.err.println("No se puede guardar el estado de pago en " + lac.getAbsolutePath());
        // Controls are updated on the FX thread because this can run from a background task.
        Platform.runLater(() -> {
            orderProgress.setVisible(false);
            if (state == 2) orderTitleLabel.setText("Pedido " + order.getOrderNumber() + " pagado");
            refreshSummary();
        });
    }

    /**
     * Pedido ya registrado: si el servidor lo da por pagado, se actualiza el estado local.
     */
    void checkPendingOrder(int orderNumber) {
        try {
            String url = ATLmanager.getConfig().buildServerUrl("atl/get_status_name.php");
            if (url == null) return;
            URL input = new URL(url + "?order=" + URLEncoder.encode(Integer.toString(orderNumber), "UTF-8"));
            String state;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input.openStream(), StandardCharsets.UTF_8))) {
                state = in.readLine();
            }
            // Only the first line counts, and it must equal PAID after trimming. An order already
            // marked paid is not updated again.
            if (state != null && PAID.equals(state.trim()) && !PAID.equals(order.getStatus()))
                updatePaymentState(2);
        } catch (Exception e) {
            // Errors are only logged; the local status stays as it was.
            System.err.println("No se puede consultar el estado del pedido " + orderNumber + ": " + e.getMessage());
        }
    }

    /**
     * @return 'true' si hay un problema con la carpeta (posiblemente de red) donde se guarda el pedido.
     */
    boolean checkNetworkFolder() {
        File folder = order.getFolder();
        if (folder == null) return true;
        // A folder not yet created is judged by its parent, where it would be made. For a missing
        // "pedidos/123", "pedidos" is checked.
        File base = folder.exists() ? folder : folder.getAbsoluteFile().getParentFile();
        return base == null || !base.isDirectory() || !base.canWrite();
    }
}
