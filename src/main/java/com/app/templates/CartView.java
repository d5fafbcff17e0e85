package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import com.app.client.billing.BillLine;
import com.app.client.billing.BillingClient;
import com.app.client.billing.Cart;
import com.app.client.billing.Promotion;
import com.ralrezo.OptionFile;
import com.ralrezo.OptionValue;
import com.ralrezo.Product;
import com.ralrezo.ProductAttribute;
import com.ralrezo.ProductClass;
import com.ralrezo.ProductOption;
import com.ralrezo.ProductOrder;
import com.fx.thumbnail.FxProgressDialog;
import com.download.FileUtils;
import com.download.XmlDocument;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * A view with the AbstractView lifecycle: getPageName names it, onEnter sets the shared bars and
 * may show a notice, createPane builds the content, and canLeave saves the order when moving
 * forward; showWindow can also host the same pane in its own modal window.
 */
public class CartView extends AbstractView {
    /**
     * CSS pseudo-class toggled by the pack-contents and add-complements expander buttons, so
     * stylesheets can draw those titled panes differently once their button has been clicked.
     */
    private static final PseudoClass expandedPsc = PseudoClass.getPseudoClass("expanded");
    final URL defaultImageUrl = getClass().getResource("/com/digitalatl/atlmanager/img/Product-Default.png");
    /**
     * Local thumbnail for promotion rows; when the resource is not found, the promotion rows load
     * a fixed catalogue image instead.
     */
    private URL promoImageUrl = getClass().getResource("/com/digitalatl/atlmanager/img/Product-Promo.png");
    /**
     * Set only by showWindow; while it is null the view is embedded, and dialogs take their owner
     * window from getPane's scene instead.
     */
    private Stage stage;
    /**
     * Container for every line of the list. Children go in this order: title line, product rows,
     * subtotal-line, total-line, then the comments or promo line; promotion rows are later
     * inserted before the subtotal-line or after the product they refer to.
     */
    private VBox productsBox = null;
    private Label productsTotalLabel = null;
    private Label vatLabel = null;
    private Label deliveryLabel = null;
    private Label totalLabel = null;
    /**
     * Maps each non-pack-component product's categoryId to its price HBox. Recreated on every
     * rebuild, and filled by createProductRow. Billing results look up price boxes here by product
     * index, and showBillingInfo reads each box's userData, which holds the last Cart set by
     * setPriceText.
     */
    private Map<Integer, HBox> productRowBoxes;
    /**
     * Descriptions of the promotions that already have a row in productsBox; launchPriceUpdate
     * skips promotions listed here so the same promotion row is not inserted twice between
     * rebuilds.
     */
    private List<String> appliedPromoCodes = new ArrayList<>();
    /**
     * True from the moment a price calculation is accepted until it ends; requestPriceUpdate
     * checks it under billingLock to decide between starting a calculation and just flagging
     * another one.
     */
    private boolean billingRunning = false;
    /**
     * Set when a price update is requested, or a promotion code is rejected, while a calculation
     * is running; the finishing task clears it and runs one more calculation, so any number of
     * such requests costs at most one extra run.
     */
    private boolean billingPending = false;
    /**
     * Monitor for the billingRunning/billingPending check-and-set, shared by the UI thread
     * (requestPriceUpdate) and the worker task that ends a calculation.
     */
    private final Object billingLock = new Object();
    /**
     * The billing XML file that is parsed for prices. In view-only mode a file set beforehand
     * through setBillingFile is parsed directly; otherwise launchPriceUpdate replaces it with
     * billing.xml in the order folder before each request.
     */
    private File billingFile = null;
    private TextField promoCodeField = null;
	/**
	 * The order being shown. Most builders and handlers dereference it without a null check, so it
	 * must be set before createPane runs.
	 */
	ProductOrder order = null;
    /**
     * When true, the view hides bottom buttons, editing icons, edit buttons and the promo entry,
     * disables units and colour correction, and can reuse an existing billing file instead of
     * querying the server.
     */
    boolean viewOnly = false;
    /**
     * Checked by the favourite button: while it is true, another save request is refused and
     * logged.
     */
    boolean favouriteSaving = false;

    /**
     * Registers the icon images under the keys that createProductRow and createContentBox later
     * pass to getImage.
     */
    public CartView(XmlDocument model) {
        super(model);
        if (ATLmanager.debugMode) System.out.println(">>Generada Vista CartView con ID "+getInstanceId());

        // Cargamos las imágenes de uso interno
        System.out.println("Añadiendo imágenes de vista");
        // If getImage fails for one of these keys, createProductRow and createContentBox catch the
        // exception and fall back to text-only buttons ("Editar", " (+) ...").
        registerImage("EDIT_MINT_M", "/com/digitalatl/atlmanager/img/Edit-Mint-M.png");
        registerImage("ADD_MINT_S", "/com/digitalatl/atlmanager/img/Add-Mint-S.png");
        registerImage("WARNING_S", "/com/digitalatl/atlmanager/img/Warning-S.png");
    }

    @Override
    public final String getPageName() { return "CartView"; }

    @Override
    public final void onEnter() {
        // Refreshes the shared top bar; the same flag set is used again after a product is
        // removed, so the order icon's count stays current.
        fireTopBarUpdate(false, true, true, false, true, true);
        // View-only hides all four bottom buttons, so there is no confirm, save or cancel for an
        // order being inspected.
        if (viewOnly) {
            fireBottomButtonsShow(false, null, false, null, false, null, false, null);
        }
        else {
            // Confirm is enabled only when an order exists and reports itself valid; save and
            // cancel are always offered in edit mode.
            fireBottomButtonsShow(order!=null && order.isValid(), "CONFIRMAR", false, null, true, "GUARDAR PEDIDO", true, "CANCELAR PEDIDO");
        }
        // Unless the user has disabled it, every entry shows the first-order notice; the check box
        // result is saved as the DISABLE_FIRSTORDER_MESSAGE preference, which this config flag
        // reflects on later entries.
        if (!ATLmanager.getConfig().isDisableFirstOrderMessage()) {
            // Aviso de primer pedido, con casilla para no volver a mostrarlo
            FxProgressDialog.buildAlert(Alert.AlertType.INFORMATION, "¿Primer Pedido?", null,
                    "Si este es tu primer pedido, te recomendamos que marques la casilla CORR. COLOR y que lo indiques en las observaciones para que un operador revise que todo sea correcto.",
                    Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE)),
                    (Consumer<Boolean>) checked -> Dialogs.savePreference("DISABLE_FIRSTORDER_MESSAGE", checked.booleanValue()),
                    "No volver a mostrar", dialogStyleSheet, null, ATLmanager.primaryStage).showAndWait();
        }
    }

    @Override
    public final Pane createPane() {
       // Title at the top and the scrolling product list in the centre; productsBox is created
       // here before buildProductsView fills it, so buildProductsView cannot run before
       // createPane.
       BorderPane mainPane = new BorderPane();
       mainPane.setId("main-pane");

       // Título de la Vista
       HBox titleBox = new HBox();
       titleBox.setId("sub-title-box");
       Label titleLabel = new Label(getTitle());
       titleBox.getChildren().add(titleLabel);
       mainPane.setTop(titleBox);

       // Lista de productos
       ScrollPane productsScroll = new ScrollPane();
       productsScroll.setFitToWidth(true);
       productsScroll.setId("scroll-pane");
       productsBox = new VBox();
       productsBox.setId("scroll-content-box");
       // Normal build (no renaming of option prefixes); the zombie variant is used only after a
       // product removal.
       buildProductsView(false);
       productsScroll.setContent(productsBox);
       mainPane.setCenter(productsScroll);

        return mainPane;
    }

    /**
     * Releases images and shuts down running tasks first, whatever the direction. Moving forward
     * then writes the order file to its folder, and a failed write returns false so the caller
     * keeps the user on this view; moving back always returns true.
     */
    @Override
    public final boolean canLeave(boolean forward) {
        // Liberamos todas las imágenes
        clearImages();

        // Cancelamos las tareas en ejecución
        shutdownExecutor(true);

        // SI ES NECESARIO, GUARDAMOS UNA COPIA DE LOS ÚLTIMOS DATOS
        if (forward) {
            // Forward leaving assumes order is set; the file name and folder both come from the
            // order itself.
            File laFile = new File(order.getFolder(), order.getFileName());
            if (!order.writeOrderFile(laFile, ATLmanager.getConfig().toUserData())) {
                System.err.println("[CartView.onViewFinished] No se puede guardar el archivo LAC: " + laFile.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * Ignores null or missing files, so an earlier valid billingFile is kept; a file set here lets
     * view-only mode price the order from it without calling the server.
     */
    public final void setBillingFile(File newFile) {
        if (newFile != null && newFile.exists()) {
            billingFile = newFile;
        }
    }

    /**
     * Only stores the reference; the rows are not rebuilt until buildProductsView runs again.
     */
    public final void setOrder(ProductOrder order) { this.order = order; }

    /**
     * Must be set before createPane, since every row and line decides its controls from this flag
     * at build time.
     */
    public final void setViewOnly(boolean viewOnly) { this.viewOnly = viewOnly; }

    /**
     * Hosts the view's pane in a new window owned by parent and modal to it. The Stage is created
     * and given its scene through FxProgressDialog.runOnFxThread, while sizing, ownership and
     * title are set directly on the calling thread; show is queued with Platform.runLater.
     */
    public final void showWindow(final Window parent) {
        // stage must exist before the positioning calls below; they dereference it right after
        // this line.
        FxProgressDialog.runOnFxThread(() -> stage = new Stage());
        Scene scene = new Scene(createPane(), 400.0d, 300.0d,
                Color.WHITE);
        URL cssList;
        // The stylesheet is optional: when the resource is missing the scene uses default styling.
        if ((cssList=getClass().getResource("/com/digitalatl/atlmanager/css/CartView.css")) != null) {
            scene.getStylesheets().add(cssList.toExternalForm());
        }
        FxProgressDialog.runOnFxThread(() -> stage.setScene(scene));
        // WARNING: Las funciones relativas a stages y escenas deben correr dentro del hilo UI
        Rectangle2D screenRect = Screen.getPrimary().getVisualBounds();
        // Window covers 80% of the primary screen's visual bounds with a 10% margin. Example: a
        // 1920x1080 area at origin 0,0 gives x=192, y=108, width 1536, height 864.
        stage.setX(screenRect.getMinX() + (screenRect.getWidth() * 0.10d));
        stage.setY(screenRect.getMinY() + (screenRect.getHeight() * 0.10d));
        stage.setWidth(screenRect.getWidth() * 0.80d);
        stage.setHeight(screenRect.getHeight() * 0.80d);
        stage.initOwner(parent);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Detalles del Pedido");
        // show is deferred to the FX thread so it runs after the owner and modality calls above,
        // which must precede the first show.
        Platform.runLater(() -> stage.show());
    }

    /**
     * Rebuilds the whole list from the order. zombies=true is passed only right after a removal,
     * so products are renumbered and their option prefixes reapplied. Ends with
     * requestPriceUpdate, so every rebuild triggers a new price calculation.
     */
    private void buildProductsView(boolean zombies) {
        // Everything, including earlier promotion rows, is dropped, so the applied-promotion
        // record is reset too; otherwise the next billing response would think those rows still
        // exist and skip them.
        productsBox.getChildren().clear();
        // Las filas de promoción se vuelven a montar con la próxima respuesta de facturación
        appliedPromoCodes.clear();

        // Abrimos ventanita de acción
        Stage alert = Dialogs.showProgress("Cargando productos...");
        // The progress window stays open while rows are built synchronously and is closed at the
        // end of this method.
        alert.show();

       // PREPARAMOS EL ENCABEZADO
       // Títulos de la lista de productos.
       Label productsTitle = new Label("PRODUCTOS");
       productsTitle.setId("title-product");
       productsTitle.setMaxWidth(Double.MAX_VALUE);
       HBox.setHgrow(productsTitle, Priority.ALWAYS);
       // In view-only mode a non-empty client reference replaces the generic column heading.
       if (viewOnly && order.getClientReference() != null && !order.getClientReference().isEmpty()) {
           productsTitle.setText(order.getClientReference());
       }
       Label ccTitle = new Label("CORR. COLOR");
       ccTitle.setId("title-ccolor");
       Label unitTitle = new Label("UNIDADES");
       unitTitle.setId("title-units");
       Label priceTitle = new Label("PRECIO");
       priceTitle.setId("title-price");
       HBox.setHgrow(priceTitle, Priority.ALWAYS);
       HBox titlesLine = new HBox();
       titlesLine.setId("title-line");
       titlesLine.getChildren().addAll(productsTitle, ccTitle, unitTitle, priceTitle);
       productsBox.getChildren().add(titlesLine);

        // Rows must go in after the title line and before the subtotal line; promotion insertion
        // relies on that order.
        loadProductRows(zombies);
       
       // Labels de Subtotales
       Label subtotalsLabel = new Label("TOTAL PRODUCTOS");
       subtotalsLabel.getStyleClass().add("subtotal-label");
       Label ivaLabel = new Label("I.V.A.");
       ivaLabel.getStyleClass().add("subtotal-label");
       Label deliveryInfoLabel = new Label("GASTOS DE ENVÍO");
       deliveryInfoLabel.getStyleClass().add("subtotal-label");
       VBox subLabels = new VBox();
       subLabels.setId("subtotal-labels-box");
       // Labels and their value texts are added in the same order (products, delivery, VAT) so
       // each caption lines up with its amount.
       subLabels.getChildren().addAll(subtotalsLabel, deliveryInfoLabel, ivaLabel);
       // Labels con el texto de los subtotales
       productsTotalLabel = new Label("0.00 €");
       productsTotalLabel.getStyleClass().add("subtotal-text");
       vatLabel = new Label("0.00 €");
       vatLabel.getStyleClass().add("subtotal-text");
       deliveryLabel = new Label("0.00 €");
       deliveryLabel.getStyleClass().add("subtotal-text");
       VBox subTexts = new VBox();
       subTexts.setId("subtotal-texts-box");
       subTexts.getChildren().addAll(productsTotalLabel, deliveryLabel, vatLabel);
       // Línea de subtotales.
       HBox subLine = new HBox();
       HBox barFill = new HBox();
       barFill.setId("subtotal-fill");
       barFill.setMaxWidth(Double.MAX_VALUE);
       HBox.setHgrow(barFill, Priority.ALWAYS);
       subLine.setId("subtotal-line");
       subLine.getChildren().addAll(barFill, subLabels, subTexts);
       // The "subtotal-line" id is what launchPriceUpdate searches for when placing promotions
       // that are not tied to a product.
       productsBox.getChildren().add(subLine);

       // Línea de total
       HBox totalFill = new HBox();
       totalFill.setId("total-fill");
       totalFill.setMaxWidth(Double.MAX_VALUE);
       HBox.setHgrow(totalFill, Priority.ALWAYS);
       // View-only offers a re-order button whose handler only shows an information alert.
       if (viewOnly) {
           Button reOrderBtn = new Button("VOLVER A COMPRAR");
           reOrderBtn.setId("total-shopping-button");

           reOrderBtn.setOnAction( event -> Dialogs.showAlert(Alert.AlertType.INFORMATION,
                   "Crear nuevo pedido",  "¡en construcción!", "Esta función todavía no está disponible. Disculpa las molestias.") );
       }
       else {
           // In edit mode this button hands control to the catalogue listener, if one is set.
           Button buyBtn = new Button("SEGUIR COMPRANDO");
           buyBtn.setId("total-shopping-button");
           buyBtn.setOnAction( event -> {
               if (catalogueListener != null) {
                   catalogueListener.onCatalogueOpen();
               }
           });
           totalFill.getChildren().add(buyBtn);
       }
       HBox totalBox = new HBox();
       totalBox.setId("total-box");
       Label totalLabel = new Label("TOTAL");
       totalLabel.setId("total-label");
       totalBox.getChildren().add(totalLabel);
       HBox totalPriceBox = new HBox();
       totalPriceBox.setId("total-price-box");
       // The field is assigned through this. because the local totalLabel above has the same name.
       this.totalLabel = new Label("0.00 €");
       this.totalLabel.setId("total-price-label");
       totalPriceBox.getChildren().add(this.totalLabel);
       Label totalInfoLabel = new Label("i");
       totalInfoLabel.setId("total-price-info");
       // Clicking the total's info mark with a null product produces the summary for the whole
       // order instead of one product.
       totalInfoLabel.setOnMouseClicked((me) -> showBillingInfo(null));

       // Visibilidad del botoncito de [info]
       if (ATLmanager.getConfig().isOfflineMode()) {
           totalInfoLabel.setVisible(true);
       } else {
           totalInfoLabel.setVisible(false);
       }

        totalPriceBox.getChildren().add(totalInfoLabel);
       totalBox.getChildren().add(totalPriceBox);
       HBox totalLine = new HBox();
       totalLine.setId("total-line");
       totalLine.getChildren().addAll(totalFill, totalBox);
       productsBox.getChildren().add(totalLine);

       // View-only shows the stored comments read-only; an order without comments leaves the area
       // empty.
       if (viewOnly) {
           Label commentsLabel = new Label("Observaciones:");
           commentsLabel.setId("comments-title");
           TextArea commentsTextArea = new TextArea();
           commentsTextArea.setId("comments-text-area");
           commentsTextArea.setEditable(false);
           if (order.getComments() != null) {
               commentsTextArea.setText(order.getComments());
           }
           HBox commentsLine = new HBox();
           commentsLine.setId("comments-line");
           commentsLine.getChildren().addAll(commentsLabel, commentsTextArea);
           productsBox.getChildren().add(commentsLine);
       }
       else {
           // Código de promoción
           Label promoLabel = new Label("CÓDIGO DE PROMOCIÓN");
           promoLabel.setId("promo-label");
           // Kept as a field so the apply button's handler can read and clear it.
           promoCodeField = new TextField();
           promoCodeField.setId("promo-field");
           Button promoButton = new Button("APLICAR");
           promoButton.setId("promo-button");
           promoButton.getStyleClass().add("blue-button");
           promoButton.setOnAction( (ActionEvent event) -> {
                   // Codes are upper-cased before the duplicate check and storage, so "spring10"
                   // and "SPRING10" are the same code.
                   String promoCode = promoCodeField.getText().toUpperCase();
                   // A code already in the order only shows an alert on the FX thread and does not
                   // trigger a price update.
                   if (order.getPromotionCodes().contains(promoCode)) {
                       Platform.runLater(new PromoAlreadyAddedAlert(this, promoCode));
                       System.err.println("Código de promoción "+promoCode+" ya ha sido añadido previamente al pedido.");
                   }
                   else {
                       // The code is stored in the order first, so the next written order file
                       // carries it to the billing server; a rejected code is taken back out by
                       // launchPriceUpdate.
                       order.addPromotionCode(promoCode);
                       requestPriceUpdate();
                   }
                   // The field is cleared in both branches, whether the code was added or rejected
                   // as a duplicate.
                   promoCodeField.clear();
           });
           HBox promoLine = new HBox();
           promoLine.setId("promo-line");
           promoLine.getChildren().addAll(promoLabel, promoCodeField, promoButton);
           productsBox.getChildren().add(promoLine);
       }

       // Lanzamos el cálculo de precios
       requestPriceUpdate();
       // Cerramos ventanita de acción
       alert.close();
   }

    /**
     * Adds one row per active product and numbers every product and filled pack slot in sequence.
     * That number becomes each product's categoryId, the key used by productRowBoxes and by the
     * billing productIndex/packIndex.
     */
    private void loadProductRows(boolean zombies) {
        // A fresh map for each build; entries are added by createProductRow as price boxes are
        // created.
        productRowBoxes = new HashMap<>();
        if (order != null) {
            order.isValid();
            ArrayList<Product> products = order.getActiveProducts();
            File cartFolder = ATLmanager.getConfig().getCartFolder();
            ProductOrder virtualOrder = new ProductOrder(model);
            File cartFile = new File(cartFolder, virtualOrder.getFileName());
            virtualOrder.loadOrder(cartFile);
            // Numbering runs through pack contents too. Example: pack A with two filled slots and
            // one empty slot, then product B, gives A=1, its items 2 and 3, the empty slot
            // nothing, and B=4.
            int index = 0;
            // The zombie path also reapplies option prefixes after renumbering, used after a
            // removal has shifted the numbers of the remaining products.
            if (zombies) {
                for (Product product : products) {
                    index++;
                    product.renameFiles(index);
                    product.setCategoryId(index);
                    // Reapplying the prefix after renameFiles lets the product's options follow
                    // its new number.
                    product.applyOptionPrefix();

                    if (product.hasPack()) {
                        // Pack entries are copied into parallel lists and the map is emptied, so
                        // each item can be reinserted under its own (possibly updated) product
                        // class while iteration is over the copies.
                        ArrayList <Product> contents = new ArrayList<>();
                        ArrayList <ProductClass> classes = new ArrayList<>();
                        for (Map.Entry<ProductClass, Product> entry : product.packContents.entrySet()) {
                            classes.add(entry.getKey());
                            contents.add(entry.getValue());
                        }
                        product.packContents.clear();
                        int i = 0;
                        for (Product itemProduct : contents) {
                            if (itemProduct != null) {
                                index++;
                                itemProduct.renameFiles(index);
                                itemProduct.setCategoryId(index);
                                itemProduct.applyOptionPrefix();

                                // Si el producto ha cambiado de prefijo, debemos revalidarlo
                                if (itemProduct.isPrefixChanged()) {
                                    // A prefix change on a pack member clears the pack's own
                                    // errors so the pack is validated again when its row is built.
                                    product.clearErrors();
                                }

                                // A filled slot is keyed by the item's own product class, not by
                                // the key it had before.
                                product.packContents.put(itemProduct.getProductClass(), itemProduct);
                            } else {
                                // Empty slots keep their original class key; i tracks the position
                                // in the copied lists so classes.get(i) matches the slot. Example:
                                // slots [X→item, Y→null] reinsert Y with classes.get(1).
                                product.packContents.put(classes.get(i), itemProduct);
                            }
                            i++;
                        }
                    }
                    // Rows are appended after the title line already added by buildProductsView;
                    // pack contents are built inside their parent's row.
                    HBox row =(HBox) createProductRow(product,false,null);
                    productsBox.getChildren().add(row);
                }
            }
            else {
            // Normal path: same renumbering and pack rebuilding, without reapplying option
            // prefixes or clearing pack errors.
            for (Product product : products) {
                index++;
                product.renameFiles(index);
                product.setCategoryId(index);

                if (product.hasPack()) {
                    ArrayList <Product> contents = new ArrayList<>();
                    ArrayList <ProductClass> classes = new ArrayList<>();
                    for (Map.Entry<ProductClass, Product> entry : product.packContents.entrySet()) {
                        classes.add(entry.getKey());
                        contents.add(entry.getValue());
                    }
                    product.packContents.clear();
                    int i = 0;
                    for (Product itemProduct : contents) {
                        if (itemProduct != null) {
                            index++;
                            itemProduct.renameFiles(index);
                            itemProduct.setCategoryId(index);
                            product.packContents.put(itemProduct.getProductClass(), itemProduct);
                        } else {
                            product.packContents.put(classes.get(i), itemProduct);
                        }
                        i++;
                    }
                }
                HBox row =(HBox) createProductRow(product,false,null);
                productsBox.getChildren().add(row);
             }
           }
    	}
	}

    /**
     * Builds one product row. A plain product gets columns side by side (icons, image, info, edit,
     * colour correction, units, price). A pack puts icons and image in a thumb box, gathers info,
     * edit, colour correction, units and price in a header line, then adds its contents pane. Pack
     * members recurse through createContentBox with lastPackContent marking the final slot, and
     * parentSelectionProperty carries the pack's colour-correction state.
     */
    private Node createProductRow (final Product product, boolean lastPackContent, BooleanProperty parentSelectionProperty) {
        HBox rowBox = new HBox();
        // The Product stored as userData lets launchPriceUpdate find a product's row by categoryId
        // when placing promotion rows.
        rowBox.setUserData(product);
        // Pack members are styled as part of their pack, and the final one gets an extra class so
        // the pack's bottom edge can be drawn.
        if (product.isPackComponent()) {
            rowBox.getStyleClass().add("product-pack");
            if (lastPackContent) rowBox.getStyleClass().add("last-pack-content");
        }
        else {
            rowBox.getStyleClass().add("product-line");
        }

        HBox imageAndInfo = new HBox();
        imageAndInfo.getStyleClass().add("pack-thumb-box");
        // Editing icons (remove, favourite, rename) exist only outside view-only mode.
        if (!viewOnly) {
            // Cuadro de iconos a la izquierda
            VBox iconsBox = new VBox();
            iconsBox.getStyleClass().add("icons-box");
            // Icono para borrar el producto
            Button removeProdBtn = new Button("X");
            removeProdBtn.setTooltip(new Tooltip("Eliminar producto"));
            removeProdBtn.getStyleClass().add("product-remove-button");
            // Acción de borrado de producto
            removeProdBtn.setOnAction(event -> {
                String message = "¿Seguro que desea eliminar el producto?\n";

                // Obtenemos la lista de "hijos directos", en el caso de contentener complementos se advierte al usuario
                ArrayList<Product> products = order.getChildProducts(product);
                if (products.size()>0) {
                    message+="\nSe eliminarán también sus siguientes complementos:\n";
                    for (Product p: products) {
                        message+=" * "+p.getDescription()+"\n";
                    }
                }
                message+="\n\nESTA ACCIÓN NO PUEDE DESHACERSE\n";
                Optional<ButtonType> response = Dialogs.showAlert(Alert.AlertType.CONFIRMATION,
                        "Eliminar Producto",product.getDescription().toUpperCase(), message);
                // Only an explicit YES button proceeds; closing the dialog or any other answer
                // leaves the order untouched.
                if (response.isPresent() && response.get().getButtonData()== ButtonBar.ButtonData.YES) {
                    setCursor(Cursor.WAIT);
                    // The product itself joins its children so a single loop removes the cart
                    // files of all of them.
                    products.add(product);
                    for (Product p: products) {
                        System.out.println(">> Eliminando ficheros del producto: "+p.toString());
                        p.resetPrefixedOptions();
                        File cartFolder = ATLmanager.getConfig().getCartFolder();
                        // Every file in the cart folder whose name begins with the product's
                        // option prefix is deleted; resetPrefixedOptions runs first on each
                        // product.
                        deleteMatchingFiles(cartFolder, p.getOptionPrefix());
                    }
                    // Only a successful removal from the order continues; otherwise the cursor is
                    // reset and the problem is logged.
                    if (order != null && order.removeProduct(product)) {
                       // Actualizamos la barra para que el icono de pedido refleje cuántos productos contiene
                        fireTopBarUpdate(false, true, true, false, true, true);
                        // Restauramos el cursor...
                        setCursor(null);
                        // Rebuilds with renumbering and prefix renaming for the remaining
                        // products, writes the order file, then rebuilds normally so the rows
                        // reflect the saved numbering. A failed write stops here, leaving the
                        // zombie build on screen.
                        buildProductsView(true);
                        // SI ES NECESARIO, GUARDAMOS UNA COPIA DE LOS ÚLTIMOS DATOS
                        if (!order.writeOrderFile( new File(order.getFolder(), order.getFileName()), ATLmanager.getConfig().toUserData())) {
                           System.err.println(">> NO SE HA PODIDO GUARDAR EL FICHERO LAC!!");
                           return;
                        }
                        buildProductsView(false);
                        // Confirm is re-evaluated because removing a product can change the
                        // order's validity.
                        fireBottomButtonsShow(!viewOnly && order!=null && order.isValid(), "CONFIRMAR", false, null, true, "GUARDAR PEDIDO", true,
                          "CANCELAR PEDIDO");
                        // Además, si el pedido ya no contiene productos hay que salir del modo de edición de pedido.
                        if (order.getProducts().size() == 0) {
                            // An order left with no products asks the clear-cart listener, if set,
                            // to leave order editing.
                            System.out.println("Ultimo producto eliminado");
                            if (cartListener != null) {
                                cartListener.clearCartRequest();
                            }
                        }
                    }
                    else {
                        // The order did not contain this product; the cursor is reset with DEFAULT
                        // here rather than null as in the success path.
                        System.err.println(">> PRODUCTO A ELIMINAR NO ENCONTRADO EN EL PEDIDO!!");
                        setCursor(Cursor.DEFAULT); // Restauramos el cursor...
                    }
                }
            });
            iconsBox.getChildren().add(removeProdBtn);


            // Icono para guardar el producto como favorito
            if (!product.isPackComponent()) {
                // Only top-level products get a favourite button; pack members cannot be saved on
                // their own.
                Button favProdBtn = new Button("F");
                favProdBtn.getStyleClass().add("product-favourite-button");
                favProdBtn.setTooltip(new Tooltip("Guardar como favorito"));
                // Acción para guardar el producto como favorito
                favProdBtn.setOnAction(event -> {
                    boolean result = false;
                    // Packs are refused with an error alert and result stays false, so no success
                    // message follows.
                    if (product.hasPack()) {
                        Dialogs.showAlert(Alert.AlertType.ERROR, "Pack Guardado",
                                product.getDescription().toUpperCase(), "Es un producto tipo Pack y no es posible añadirlo a favoritos");

                    } else {
                        // A save already in progress refuses a second request.
                        if (favouriteSaving) {
                            System.err.println("[CartView.saveFavouriteProduct()] El producto ya se está guardando como favorito...");
                            result = false;
                        } else {
                            // The confirmation title prefers the REFERENCE option value, the
                            // user-given name, over the catalogue description.
                            String title = product.getDescription().toUpperCase();
                            ProductOption nameOption = product.findOption("REFERENCE");
                            if (nameOption != null) title = nameOption.getValue().toUpperCase();
                            if(product.hasPack()){
                                result=false;
                            }else {
                                Optional<ButtonType> response = Dialogs.showAlert(Alert.AlertType.CONFIRMATION, "Guardar Favorito",
                                        title, "¿Seguro que quieres guardar el producto como favorito? Si se han añadido complementos, NO se guardaran como favoritos. ");
                                if (response.isPresent() && response.get().getButtonData() == ButtonBar.ButtonData.YES) {
                                    // The progress dialog is owned by this view's own window when
                                    // it has one, otherwise by the window holding the embedded
                                    // pane.
                                    Window parentWindow = stage != null? stage.getScene().getWindow() :
                                            getPane().getScene().getWindow();
                                    FxProgressDialog progress = new FxProgressDialog(parentWindow, "Guardando favorito...");
                                    // SaveFavouriteTask runs the save; show(task, true) displays
                                    // it with the progress dialog.
                                    Task saveTask = new SaveFavouriteTask(this, product);
                                    progress.show(saveTask, true);
                                    // saveTask.getValue() is read as soon as show returns; a null
                                    // or false value counts as failure and shows an error alert.
                                    if (saveTask.getValue() == null || !(boolean) saveTask.getValue()) {
                                        result = false;
                                        Dialogs.showAlert(Alert.AlertType.ERROR, "Guardar Favorito",
                                                "Error al guardar favorito", "No se puede guardar el producto como favorito.");
                                    } else {
                                        result = true;
                                    }
                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                    // Si finalmente se ha guardado, informamos al usuario
                    if (result) {
                        // Heredamos el nombre que se haya dado, si proceda, al producto a guardar
                        String nombreProd=product.getDescription().toUpperCase();
                        // The success message uses the same name rule as the confirmation:
                        // REFERENCE value when present, else the description.
                        ProductOption nameOption = product.findOption("REFERENCE");
                        if (nameOption != null) {
                             nombreProd= nameOption.getValue().toUpperCase();}
                        Dialogs.showAlert(Alert.AlertType.INFORMATION, "Favorito Guardado",
                                nombreProd, "El producto aparecerá ahora como disponible en la categoría Favoritos del catálogo");
                    }

                });
                iconsBox.getChildren().add(favProdBtn);

                // Icono para renombrar producto
                Button renameButton = new Button("R");
                // The rename button stores or clears the product's REFERENCE option, the name
                // shown in favourites dialogs and the button tooltip.
                renameButton.getStyleClass().add("product-rename-button");
                renameButton.setOnAction(event -> {
                    boolean renamed = true;
                    ProductOption nameOption = product.findOption("REFERENCE");

                    // Si no hay objeto de opción lo creamos
                    if (nameOption == null) {
                        // A product without a REFERENCE option gets one built from the model with
                        // a placeholder value; if the model has no definition for it, an error
                        // alert is shown and the dialog is skipped.
                        nameOption = new ProductOption("REFERENCE");
                        if (nameOption.loadFrom(model)) {nameOption.setValue("nombre producto");}
                        else {
                            Dialogs.showAlert(Alert.AlertType.ERROR, "Cambiar nombre", "",
                                    "No se ha podido cambiar el nombre del producto");
                            renamed = false;
                        }
                    }

                    if (renamed) {
                        // Solicitamos mediante un dialogo el nuevo nombre para el producto
                        TextInputDialog dialog = new TextInputDialog(nameOption.getValue());
                        // The dialog opens with the current name, or the placeholder for a new
                        // option, already filled in.
                        dialog.setTitle("Nombre Producto");
                        dialog.setHeaderText(product.getDescription().toUpperCase());
                        dialog.setContentText("Introduce un nombre para\nidentificar este producto:");

                        // Sustituimos la hoja de estilo y le damos una imagen
                        dialog.getDialogPane().getStylesheets().add(dialogStyleSheet.toExternalForm());
                        // The custom stylesheet and id give this dialog the same look as the other
                        // dialogs in the view.
                        dialog.getDialogPane().setId("custom-dialog");
                        dialog.initOwner(stage != null? stage.getScene().getWindow() : getPane().getScene().getWindow());
                        Image questionImg = new Image(CartView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Rename-Mint-S.png"));
                        dialog.setGraphic(new ImageView(questionImg));
                        Optional<String> result = dialog.showAndWait();
                        // Cancel leaves everything unchanged and skips the button refresh.
                        if (!result.isPresent()) {
                            // No hubo cambios
                            renamed = false;
                        } else if (result.get().isEmpty()) {
                            // Confirming an empty name deletes the REFERENCE option from the
                            // product.
                            System.out.println("Nombre Eliminado");
                            product.removeOption("REFERENCE");
                            renamed = true;
                        } else {
                            System.out.println("Nombre Cambiado: " + result.get());
                            // A non-empty name is stored in the option, which is then put at
                            // position 0 of the product's options before the order file is
                            // written.
                            nameOption.setValue(result.get());
                            product.putOption(nameOption, 0);
                            // A failed write shows an error and skips the button refresh, although
                            // the product already holds the new name in memory.
                            if (!order.writeOrderFile(new File(order.getFolder(), order.getFileName()), ATLmanager.getConfig().toUserData())) {
                                Dialogs.showAlert(Alert.AlertType.ERROR,
                                        "Cambiar nombre", "", "No se ha podido guardar el nombre del producto");
                                renamed = false;
                            }
                        }
                    }

                    // Si la operación ha tenido éxito, actualizamos el botón de renombrar
                    if (renamed) {
                        // Tooltip and "product-named" style now follow the option's new state.
                        updateRenameButton(product, renameButton);
                    }
                });

                // Actualizar botón de rename.
                updateRenameButton(product, renameButton);
                // The initial updateRenameButton call gives the button its tooltip and style
                // before it is first shown.
                iconsBox.getChildren().add(renameButton);
            }

            // Añadimos la caja - columna de iconos al panel.
            if (!product.hasPack()) rowBox.getChildren().add(iconsBox);
            else imageAndInfo.getChildren().add(iconsBox);
        }
        // Plain products get their icons and image as separate row columns; a pack gathers both in
        // imageAndInfo so its contents pane can sit to the right.
        VBox imageBox = new VBox();
        imageBox.getStyleClass().add("image-box");
        ImageView productImage = new ImageView();
        productImage.getStyleClass().add("product-thumb");
        productImage.setFitWidth(90.0d);
        productImage.setPreserveRatio(true);
        productImage.setSmooth(true);
        // The thumbnail loads in the background from the catalogue by product id;
        // ImageDownloadListener handles progress and the result.
        loadProductImage(product.getId(), productImage);
        BorderPane imagePane = new BorderPane();
        imagePane.getStyleClass().add("image-pane");
        imagePane.setCenter(productImage);
        imageBox.getChildren().add(imagePane);
        if (!product.hasPack()) rowBox.getChildren().add(imageBox);
        else {
            imageAndInfo.getChildren().add(imageBox);
            rowBox.getChildren().add(imageAndInfo);}
            
        // The info column grows to take the spare row width, pushing the edit, units and price
        // columns to the right.
        VBox infoBox = new VBox();
        infoBox.getStyleClass().add("product-info-box");
        infoBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        // Nombre del producto.
        Label productName = new Label(product.getDescription().toUpperCase());
        // The tooltip holds the full description, since the label shows it upper-cased and may be
        // cut off.
        productName.getStyleClass().add("product-name-label");
        productName.setTooltip(new Tooltip(product.getDescription()));
        // Construimos la tabla de "Detalles del Producto"
        ArrayList<KeyValueNote> detailsItems = buildDetailItems(product);
        // Si existen opciones relacionadas con el producto: las mostramos; si no, mostramos sólo el título
        if (detailsItems.size() > 0) {
            // A details pane is used only when the product has at least one option or attribute to
            // show; otherwise only the name label appears.
            Label detailsLink = new Label("Detalles");
            detailsLink.getStyleClass().add("product-details-label");

            // Create an HBox with both the name and the "Detalles" label
            HBox nameAndLink = new HBox();
            nameAndLink.getStyleClass().add("product-title-box");
            nameAndLink.getChildren().addAll(productName, detailsLink);
            HBox.setHgrow(detailsLink, Priority.ALWAYS);

            // The name and "Detalles" link form the pane's header graphic; binding the header's
            // minimum width to the pane width makes the whole header clickable.
            TitledPane detailsPane = new TitledPane();
            detailsPane.getStyleClass().add("product-details-pane");
            nameAndLink.minWidthProperty().bind(detailsPane.widthProperty());
            detailsPane.setGraphic(nameAndLink);
            detailsPane.setContent(createDetailsBox(detailsItems));
            // Ocultamos el cuadro de opciones excepto demanda explícita.
            detailsPane.setExpanded(false);
            infoBox.getChildren().add(detailsPane);

        }
        else {
            // Solo el título, sin botón adicional de Opciones
            infoBox.getChildren().add(productName);
        }

        // A product with both a parent and a product class is a complement, and its row names the
        // product it belongs to.
        if (product.getParent() != null && product.getProductClass() != null) {
            Product parent = product.getParent();
            Label parentInfo = new Label("Complemento de: "+parent.getDescription().toUpperCase());
            parentInfo.getStyleClass().add("product-surname-label");
            infoBox.getChildren().add(parentInfo);
        }

        // A product with a parent but no product class, outside a pack, is flagged as a duplicate
        // of its parent.
        if (product.getParent() != null && product.getProductClass() == null && !product.isPackComponent()) {
            Product parent = product.getParent();
            Label parentInfo = new Label("¡ATENCIÓN! Producto duplicado en: "+parent.getDescription().toUpperCase());
            parentInfo.getStyleClass().add("product-options-pending");
            infoBox.getChildren().add(parentInfo);
        }

        if (!viewOnly) {
            // Si el producto no es válido o el producto no ejerce de material compatible, advertimos
            boolean validProduct = product.validate();
            // A warning appears when the product fails its own validation or the order rejects it
            // (order.validateProduct).
            if (!validProduct || !order.validateProduct(product)) {
            	System.err.println("[DEBUG] Producto pendiente de configurar P"+product.getCategoryId()+": "+product.getDescription());
            	System.err.println(product.getReadyMessage());
                HBox pendingPane = new HBox();
                pendingPane.getStyleClass().add("product-warning-box");
                Label pendingLabel = new Label();
                if (product.hasPack()) {
                    pendingLabel.setText("PACK INCOMPLETO");
                }
                else {
                    pendingLabel.setText("PRODUCTO INCOMPLETO");
                }
                pendingLabel.getStyleClass().add("product-options-pending");
                Button pendingBtn = new Button();
                pendingBtn.getStyleClass().add("product-warning-button");

                // The warning button queues an IncompleteProductAlert built with the validation
                // result and the product.
                pendingBtn.setOnAction( (ActionEvent event) -> {
                    Platform.runLater(new IncompleteProductAlert(this, validProduct, product));
                });
                product.validate();

                //Indicamos las opciones y especificaciones que está matiendo el producto para estar preparado
                String readyMessage = validProduct? product.getMandatoryComplementsMessage(): product.getReadyMessage();
                // The warning is added only when the message differs from the exact ready
                // sentence; a product that reports ready here gets only a debug log line.
                boolean productReady = readyMessage.equals("El producto está listo para enviar.");
                if (productReady) {
                	System.err.println("[DEBUG] A PESAR DE ENTRAR AQUI EL PRODUCTO ESTA OK \n"+ product.getCategoryId()+": "+product.getDescription());
                }
                else {
	               pendingPane.getChildren().addAll(pendingLabel, pendingBtn);
	               infoBox.getChildren().add(pendingPane);
                }
            }
        }

        // Cuadro con la información y el contenido del pack
        VBox packDetailsPane = new VBox();
        // Built for every product but only filled and added to the row for packs.
        packDetailsPane.getStyleClass().add("pack-info-box");
        HBox paneBox = new HBox();
        paneBox.getStyleClass().add("pack-info-title");
        // For packs, this property holds the pack's colour-correction state; the pack's own check
        // box is bound to it, and member rows receive it and update it.
        SimpleBooleanProperty packSelectionProperty = null;
        if (product.hasPack()) {
            packSelectionProperty = new SimpleBooleanProperty(product.isSelected());
            // Incomplete packs open with their contents shown so the missing slots are visible;
            // complete packs start collapsed.
            boolean paneCollapsed = true;
            if (!product.isPackComplete()) {
            	paneCollapsed = false;
            }
            TitledPane contentPane = new TitledPane();
            contentPane.getStyleClass().add("pack-pane");
            HBox contentPaneTitle = new HBox();
            contentPaneTitle.getStyleClass().add("pack-pane-title");
            Button paneExpander = new Button("Contenido del Pack");
            paneExpander.getStyleClass().add("pack-content-button");
            paneExpander.setContentDisplay(ContentDisplay.RIGHT);
            contentPaneTitle.getChildren().add(paneExpander);
            contentPane.setGraphic(contentPaneTitle);
            contentPane.setExpanded(!paneCollapsed);
            contentPaneTitle.minWidthProperty().bind(contentPane.widthProperty());
            // Clicking anywhere on the header toggles the pane; consuming the event stops the
            // TitledPane's own handling from toggling it back.
            contentPaneTitle.setOnMouseClicked((MouseEvent mouseEvent) -> {
                contentPane.setExpanded(!contentPane.isExpanded());
                mouseEvent.consume();
            });
            // The button click updates the expanded pseudo-class from the state before the toggle,
            // then flips the pane and consumes the event.
            paneExpander.setOnMouseClicked((MouseEvent mouseEvent) -> {
                boolean paneExpanded = contentPane.isExpanded();
                contentPane.pseudoClassStateChanged(expandedPsc, paneExpanded);
                contentPane.setExpanded(!paneExpanded);
                mouseEvent.consume();
            });
            // Member rows are built recursively by createContentBox, each receiving
            // packSelectionProperty.
            contentPane.setContent(createContentBox(product, packSelectionProperty));
            HBox.setHgrow(contentPane, Priority.ALWAYS);
            paneBox.getChildren().add(infoBox);
            HBox.setHgrow(paneBox, Priority.ALWAYS);
            HBox.setHgrow(packDetailsPane, Priority.ALWAYS);
            // The header line (info, edit, colour correction, units, price columns) sits above the
            // contents pane inside the pack's details box.
            packDetailsPane.getChildren().addAll(paneBox, contentPane);
        }

        // Botón de añadir complementos y TitledPane con los complementos previstos del producto
        if (!viewOnly && hasComplements(product)) {
            // Shown only when editing and when hasComplements finds at least one product id in a
            // class whose condition passes.
            Button addComplBut = new Button("Añadir complementos");
            addComplBut.setContentDisplay(ContentDisplay.RIGHT);
            addComplBut.getStyleClass().add("add-complement");

            TitledPane addComplementPane = new TitledPane();
            HBox titleBox = new HBox();
            titleBox.getStyleClass().add("complements-title-box");
            titleBox.getChildren().add(addComplBut);
            addComplementPane.getStyleClass().add("complements-titled-pane");
            addComplementPane.setGraphic(titleBox);
            addComplementPane.setExpanded(false);
            // The pane starts collapsed; its content lists each complement class with an image and
            // a click to add it.
            addComplementPane.setContent(createComplementsPane(product, product.getComplements()));
            titleBox.minWidthProperty().bind(addComplementPane.widthProperty());
            // Same header and button toggling as the pack contents pane, with events consumed so
            // the pane does not toggle twice.
            titleBox.setOnMouseClicked((MouseEvent mouseEvent) -> {
                addComplementPane.setExpanded(!addComplementPane.isExpanded());
                mouseEvent.consume();
            });
            addComplBut.setOnMouseClicked((MouseEvent mouseEvent) -> {
                boolean paneExpanded = addComplementPane.isExpanded();
                addComplementPane.pseudoClassStateChanged(expandedPsc, paneExpanded);
                addComplementPane.setExpanded(!paneExpanded);
                mouseEvent.consume();
            });
            // The complements pane goes under the product's info; for a pack that info box is
            // inside the pack's header line.
            infoBox.getChildren().add(addComplementPane);
        }

        // Añadimos la caja con los datos a la fila
        if (!product.hasPack()) rowBox.getChildren().add(infoBox);

        // The edit column exists only outside view-only mode; editing is passed to the
        // product-edition listener.
        if (!this.viewOnly) {
            // Columna para botón de edicción
            VBox editBox = new VBox();
            Button editBtn = new Button();
            // Without the registered icon the button falls back to text and a different style
            // class.
            try {
                ImageView editIcon = new ImageView(getImage("EDIT_MINT_M"));
                editBtn.setGraphic(editIcon);
                editBtn.getStyleClass().add("edit-button");
            } catch (Exception exc) {
                editBtn.setText("Editar");
                editBtn.getStyleClass().add("edit-button-text");
            }
            // Acción de edición de producto
            editBtn.setOnAction(event -> {
                // Edits are passed on with no original product or class, unlike complement
                // additions.
                System.out.println("Editando producto '"+product.getDescription()+"'...");
                notifyProductEdition(product, null, null);
            });
            // Según sea producto individual o parte de un pack, cambiamos el entorno 
            if (product.isPackComponent()) {
                // A blank label above pack members' edit buttons takes the place of the column
                // caption and keeps them level with the other labelled columns.
                Label lineBox = new Label(" ");
                lineBox.getStyleClass().add("pack-options-label");
                editBox.getStyleClass().add("pack-edit-box");
                editBox.getChildren().add(lineBox);
            }
            else {
                editBox.getStyleClass().add("edit-box");
            }
            editBox.getChildren().add(editBtn);
            // For a pack, the edit column goes into the header line next to its info.
            if (!product.hasPack()) rowBox.getChildren().add(editBox);
            else paneBox.getChildren().add(editBox);
        }

        // Columna para el checkbox de CORRECCIÓN DE COLOR
        VBox ccBox = new VBox();
        final CheckBox ccCheck = new CheckBox();

		// Colour correction can be used only when the product has a fixed-quantity option.
		boolean ccState = product.hasFixedQuantityOption();

        // Seleccionamos la coher si está marcada la opción en el fichero LAC
		ccCheck.setSelected(product.isSelected() && ccState);
        
        // Si no tiene cc, deshabilitamos la opción
        if (viewOnly || !ccState) { 
        	// The check box is disabled in view-only mode or without that option, but its style
        	// and action are attached in every case.
        	ccCheck.setDisable(true);
            }
        	ccCheck.getStyleClass().add("cc-check");
            // Each user toggle writes the product's selection and asks for new prices.
            ccCheck.setOnAction(event -> {
                product.setSelected(ccCheck.isSelected());
                requestPriceUpdate();
            });

        // Products that do not allow colour correction keep the check box in the layout but
        // hidden.
        ccCheck.setVisible(product.allowsCC());
        if (product.isPackComponent()) {
            Label lineBox = new Label("CORR. COLOR");
            lineBox.getStyleClass().add("pack-options-label");
            ccBox.getChildren().add(lineBox);
            ccBox.getStyleClass().add("pack-cc-check-box");
            // Pack members also report selection changes to their pack so the pack's own check box
            // stays in step.
            ccCheck.selectedProperty().addListener((observable, oldValue, newValue) -> {
                product.setSelected(newValue);
                if (parentSelectionProperty != null) {
                    Product parent = product.getParent();
                    if (parent != null && parent.packContents != null) {
                        // commonState starts from the first non-null member's selection; if that
                        // is false, the second loop turns it true as soon as another member
                        // differs. The pack therefore ends selected when any member is selected.
                        // Example: members [off, on, off] give true; [off, off] give false.
                        boolean commonState = false;
                        // Obtenemos el estado de selección del primer miembro del pack
                        Iterator<Map.Entry<ProductClass, Product>> iterator = parent.packContents.entrySet().iterator();
                        while (iterator.hasNext()) {
                        	Map.Entry<ProductClass, Product> item = iterator.next();
                            if (item.getValue() != null) {
                                commonState = item.getValue().isSelected();
                                break;
                            }
                        }
                        // Verificamos si todos los miembros del pack tienen el mismo estado, si no lo marcamos
                        while (iterator.hasNext() && !commonState) {
                        	Map.Entry<ProductClass, Product> item = iterator.next();
                            if (item.getValue() != null && (item.getValue().isSelected() != commonState)) {
                                commonState = true;
                            }
                        }
                        // Actualizamos el estado del pack
                        parent.setSelected(commonState);
                        if (parentSelectionProperty != null) parentSelectionProperty.set(commonState);
                    }
                }
            });

        }
        else ccBox.getStyleClass().add("cc-check-box");
        ccBox.getChildren().add(ccCheck);
        // A pack's check box goes in its header line, bound to the shared property and disabled,
        // so it only mirrors its members.
        if (!product.hasPack()) rowBox.getChildren().add(ccBox);
        else {
            paneBox.getChildren().add(ccBox);
            if (packSelectionProperty != null) {
                ccCheck.selectedProperty().bind(packSelectionProperty);
                ccCheck.setDisable(true);
            }
        }

        // Columna de unidades
        VBox unitsBox = new VBox();
        // Editable spinner: users can type a number as well as use the arrows.
        Spinner<Integer> unitSpinner = new Spinner<>();
        unitSpinner.setEditable(true);
        // Arguments are min, max, initial value and step. min and step default to 1 when not
        // positive, max to Integer.MAX_VALUE, and the initial value is the product's current
        // multiplier.
        unitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                (product.getMinUnits() > 0 ? product.getMinUnits() : 1),
                (product.getMaxUnits() > 0 ? product.getMaxUnits() : Integer.MAX_VALUE),
                product.getMultiplier(),
                (product.getStepUnits() > 0? product.getStepUnits() : 1)));
        unitSpinner.getStyleClass().add("product-units-spin");
        unitSpinner.getStyleClass().add("split-arrows-horizontal");
        // Cuando el campo se desmarca, ahi que comprobar manualmente si el valor es numérico, y si es modificar en consecuencia
        unitSpinner.focusedProperty().addListener((focused, oldFocus, newFocus) -> {
            // Only focus loss is handled; typed text is otherwise not read back into the value.
            if (newFocus) return;
            if (unitSpinner.isEditable()) {
                String input = unitSpinner.getEditor().getText();
                SpinnerValueFactory<Integer> facto;
                if ((facto = unitSpinner.getValueFactory()) != null) {
                    StringConverter<Integer> conv;
                    if ((conv = facto.getConverter()) != null) {
                        try {
                            // Typed text is parsed with the factory's converter and stored as the
                            // value, which fires the value listener below; a parse failure only
                            // shows a warning.
                            Integer value = conv.fromString(input);
                            facto.setValue(value);
                        }
                        catch (Exception exc) {
                            Dialogs.showAlert(Alert.AlertType.WARNING,
                                    "Unidades Incorrectas", input, "El número de unidades introducido no es válido.");
                        }
                    }
                }
            }
        });
        // En el caso de que el valor cambie hay que ajustarlo a los límites y al paso de unidades
        unitSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The limits are computed again from the product with the same defaults as the
            // factory.
            int maxUnits = (product.getMaxUnits() > 0 ? product.getMaxUnits() : Integer.MAX_VALUE);
            int minUnits = (product.getMinUnits() > 0 ? product.getMinUnits() : 1);
            int stepUnits = (product.getStepUnits() > 0 ? product.getStepUnits() : 1);
            Integer newUnits = newValue;
            Integer oldUnits = oldValue;
            // Only one adjustment applies per pass: too high clamps to max, too low to min,
            // otherwise it rounds down to a multiple of the step. Example with min 1, max 100,
            // step 5: 120 becomes 100, 0 becomes 1, 23 becomes 20.
            if (newUnits > maxUnits) {
                newUnits = maxUnits;
            } else if (newUnits < minUnits) {
                newUnits = minUnits;
            } else if (newUnits % stepUnits > 0) {
                newUnits = newUnits - (newUnits % stepUnits);
            }

            // Writing the adjusted value back fires this listener again with that value, which
            // then passes the checks unchanged.
            unitSpinner.getValueFactory().setValue(newUnits);

            // Actualizamos el valor que ha cambiado
            int multiplier = newUnits;
            System.out.println("Actualizando unidades: "+multiplier);
            // The units value is stored as the product's multiplier and a price update follows.
            product.setMultiplier(multiplier);
            requestPriceUpdate();

            // Escalamos las copias en proporción a las unidades
            int copies = product.getNumCopies();
            if (copies != 0) {
            	// Copies scale in the same proportion as units, in integer arithmetic. Example: 6
            	// copies at 2 units moved to 4 units gives 6/2*4 = 12 copies.
            	int copiesMultiplier = copies/oldUnits*newUnits;
            	product.setNumCopies(copiesMultiplier);
            }
        });
        // View-only shows the units but cannot change them.
        unitSpinner.setDisable(this.viewOnly);
        HBox.setHgrow(unitSpinner, Priority.NEVER);

        // Añadimos el label para el campo de unidades en caso de que sea un producto de pack
        if (product.isPackComponent()) {
            // Pack members repeat the column caption above their spinner, since their rows are not
            // under the list's title line.
            Label lineBox = new Label("UNIDADES");
            lineBox.getStyleClass().add("pack-options-label");
            unitsBox.getChildren().add(lineBox);
            unitsBox.getStyleClass().add("pack-product-units-box");
        }
        else {
            unitsBox.getStyleClass().add("product-units-box");
        }
        unitsBox.getChildren().add(unitSpinner);
        if (!product.hasPack()) rowBox.getChildren().add(unitsBox);
        else paneBox.getChildren().add(unitsBox);

        // Si el producto no forma parte de un pack agregamos la columna de precios
       	if (!product.isPackComponent()) {
            // Columna de precios
            HBox priceBox = new HBox();
            // Only products that are not pack members get a price column; a pack's own price box
            // sits in its header line.
            priceBox.getStyleClass().add("product-price-box");
            Text priceText = new Text("0.00 €");
            priceText.getStyleClass().add("product-price-text");
            Label priceIcon = new Label("i");
            priceIcon.getStyleClass().add("product-price-info");
            // The info mark shows this product's bill lines, read from the price box's userData.
            priceIcon.setOnMouseClicked((me) -> showBillingInfo(product));
            priceBox.getChildren().addAll(priceText, priceIcon);
            if (!product.hasPack()) rowBox.getChildren().add(priceBox);
            else paneBox.getChildren().add(priceBox);
            // Registered under categoryId, which is also the productIndex/packIndex the billing
            // response uses to address this price box.
            productRowBoxes.put(product.getCategoryId(), priceBox);
        }

        // Remodelamos el cuadro de Pack para su presentación en pantalla...
        if (product.hasPack()) {
            // For packs, the details box holding the header line and contents pane is the last
            // child of the row.
            rowBox.getChildren().add(packDetailsPane);
            HBox.setHgrow(rowBox, Priority.ALWAYS);
        }

        return rowBox;
    }

   /**
    * Shows billing details in an information dialog. For one product it lists the lines of the
    * Cart stored on its price box; with null it lists every active product's lines, or a no-data
    * note, and then a delivery line.
    */
   private void showBillingInfo(Product product) {
        // Resumen de la información de facturación
       String title = "";
       String billInfo = "";
       if (product != null) {
    	   // Cogemos el id de la categoria y por tanto el index de dicho producto
           title = product.getDescription().toUpperCase();
           // Looks up the price box by categoryId; only products with a price column (those not
           // inside a pack) have an entry.
           HBox row = productRowBoxes.get(product.getCategoryId());
           // The price box's userData is the Cart written by setPriceText, or null while prices
           // are pending or reported in error.
           Object obj =row.getUserData(); 
           if (obj == null) {
               Dialogs.showAlert(Alert.AlertType.INFORMATION, "Información de facturación",
                       product.getDescription().toUpperCase(), "No hay información de facturación para el producto.");
               return;
           }
           else {
               // Each BillLine's toString gives one line of the summary.
               Cart cart = (Cart)obj;
               for (BillLine line: cart.getLines()) {
                   billInfo+= line.toString()+"\n";
               }
           }
       }
       else {
           // Resumen de la información de facturación de cada producto....
           for (Product prod: order.getActiveProducts()) {
               // Active products are listed in order, each with its lines or a "no billing
               // information" note, then a blank line.
               int index = prod.getCategoryId();
               billInfo += prod.getDescription().toUpperCase()+" :\n";
               HBox row = productRowBoxes.get(index);
               Object obj =row.getUserData();
               if (obj != null) {
                   Cart cart = (Cart)obj;
                   for (BillLine line: cart.getLines()) {
                       billInfo+= line.toString()+"\n";
                   }
               }
               else {
                   billInfo+= "* Sin información de facturación.\n";
               }
               billInfo+= "\n";
           }
           // The delivery line is added unless the delivery label text starts with "0,00"; the
           // text is taken from the label as shown, including the placeholders "..." and "?".
           String deliveryText = deliveryLabel.getText();
           if (!deliveryText.startsWith("0,00")) {
               billInfo+="GASTOS DE ENVÍO :\n[1 - PORTES]\t"+deliveryText+"\n";
           }
       }

       // MOSTRAR VENTANA
       Dialogs.showAlert(Alert.AlertType.INFORMATION, "Información de facturación",
               title, billInfo);
   }

   /**
    * Builds the option/attribute table: one key and value line per item, plus a "ver" button when
    * the item carries notes (image paths). An empty list returns null.
    */
   private Node createDetailsBox(ArrayList<KeyValueNote> detailsItems) {
        if (detailsItems.size() > 0) {
            VBox detailsBox = new VBox();
            detailsBox.getStyleClass().add("options-box");
            for (KeyValueNote item : detailsItems) {
                Label keyBox = new Label(item.getKey());
                keyBox.getStyleClass().add("option-title-label");
                Label valueBox = new Label(item.getValue());
                valueBox.getStyleClass().add("option-value-label");
                valueBox.setMaxWidth(Double.MAX_VALUE);
                HBox linea = new HBox();
                linea.getStyleClass().add("option-line");
                linea.getChildren().addAll(keyBox, valueBox);
                // Notes are file paths gathered by buildDetailItems (jpg files and template
                // previews); the button opens them in a gallery.
                if (item.hasNotes()) {
                    Button imagesButton = new Button("ver");
                    imagesButton.getStyleClass().add("option-images-button");
                    imagesButton.setOnAction( (ActionEvent event) -> {
                        // A new gallery view is created for each click and shown over the list's
                        // current window.
                        ImageGalleryView gallery = new ImageGalleryView(model);
                        gallery.setImages(item.getNotes());
                        gallery.show(productsBox.getScene().getWindow());
                    });
                    linea.getChildren().add(imagesButton);
                }
                detailsBox.getChildren().add(linea);
            }
            // Retornamos el cuadro con los items de datos
            return detailsBox;
        }
        return null;
    }

    /**
     * Lists a pack's slots: filled slots become nested product rows, and empty slots become add
     * buttons in edit mode. Returns null when the pack has no slots.
     */
    private Node createContentBox(final Product product, final BooleanProperty selectionproperty) {
        int count = 0;
        Map <ProductClass, Product> contents = product.packContents;
        if (contents != null && contents.size()>0) {
            VBox contentBox = new VBox();
            contentBox.getStyleClass().add("content-box");
            // count tracks the slot position so the last slot, filled or empty, gets the closing
            // style.
            for (ProductClass pClass : contents.keySet()) {
                count++;
                Product contentItem = contents.get(pClass);
                if (contentItem != null) {
                    // Example: with three slots, only the third gets lastPackContent=true; pack
                    // member rows take the pack's selection property.
                    HBox productRow = (HBox) createProductRow(contentItem, (count==contents.size()), selectionproperty);
                    contentBox.getChildren().add(productRow);
                }
                // Si es null significa que es una opción para añadir un producto al pack
                else {
                	//Si no estamos en modo solo lectura podemos añadir también los productos previstos al pack
                    if (!viewOnly) {
	                    // Empty slots are skipped entirely in view-only mode.
	                    HBox newProductBox = new HBox();
	                    newProductBox.getStyleClass().add("add-product-line");
	                    if (count == contents.size()) newProductBox.getStyleClass().add("last-pack-content");
	                    Button addButton = new Button();
	                    addButton.getStyleClass().add("content-button");
	                    ImageView addIcon = null;
	                    // The slot shows an add icon and a warning graphic with the class
	                    // description; missing icons fall back to a "(+)" text label.
	                    try {
	                        addIcon = new ImageView(getImage("ADD_MINT_S"));
	                        addIcon.setPreserveRatio(true);
	                        addButton.setContentDisplay(ContentDisplay.RIGHT);
	                        addButton.setGraphic(new ImageView(getImage("WARNING_S")));
	                        addButton.setText(" "+pClass.getDescription());
	                    } catch (Exception exc) {
	                        addButton.setText(" (+) "+pClass.getDescription());
	                    }
	                    // Both the line and its button add a product for this slot's class through
	                    // addComplementProduct.
	                    newProductBox.setOnMouseClicked((event) -> {
	                        System.out.println("Añadir producto al pack...");
	                        addComplementProduct(product, pClass);
	                    });
	                    addButton.setOnAction((event) -> {
	                        System.out.println("Añadir producto al pack...");
	                        addComplementProduct(product, pClass);
	                    });
	
	                    if (addIcon != null) {
	                        newProductBox.getChildren().add(addIcon);
	                    }
	                    newProductBox.getChildren().add(addButton);
	                    contentBox.getChildren().add(newProductBox);
	                   }
                	}
                }
            return contentBox;
            }
        return null;
    }

    /**
     * True when at least one complement class of the product yields product ids. A class is
     * skipped only when its condition evaluates to false; a condition that throws leaves the class
     * counted.
     */
    private static boolean hasComplements(Product product) {
        if (product.getComplements() == null) return false;
        boolean conditionOK;
        // A menos que encontremos alguna opción para el producto, no deberíamos mostrar el panel
        int optionCount = 0;
        for (ProductClass productClass : product.getComplements()) {
            conditionOK = true;
            String condition = productClass.getCondition();
            if (condition != null) {
                // Conditions are evaluated against the product's current option values, so the
                // result can change after editing.
                try { conditionOK = OptionLine.evaluateCondition(product.getValueMap(), condition); }
                catch (Exception exc) {
                    System.err.println("No se puede evaluar la condición '"+condition+
                            "' de la clase de producto '"+productClass.getId()+"'.");
                }
                // On an exception conditionOK keeps its default of true, so the class is still
                // considered.
                if (!conditionOK) continue;
            }
            List<String> productIds = productClass.getProductIds(product);
            // Example: two passing classes with 2 and 0 ids give optionCount 2, so true.
            if (!productIds.isEmpty()) optionCount+=productIds.size();
        }

        if (optionCount > 0) return true;
        return false;
    }

    /**
     * Builds one tile per complement class that passes its condition and has at least one product
     * id; clicking a tile adds that complement. Returns null for an empty class list; if every
     * class is filtered out, the scroll pane is still returned, with no tiles.
     */
    private Node createComplementsPane(Product product, List productClasses) {
        if (productClasses.size()>0) {
            // Cuadro de complementos
            HBox complementsListBox = new HBox();
            complementsListBox.getStyleClass().add("complements-list-box");

            // Cargamos por cada una de las clases un panel personalizado
            for (Object object : productClasses) {
                // The class list is untyped; each element is cast to ProductClass.
                ProductClass complClass = (ProductClass) object;
                boolean conditionOK = true;
                String condition = complClass.getCondition();
                if (condition != null) {
                    try {
                        // Same condition rule as hasComplements: a false result skips the class,
                        // and an exception keeps it.
                        conditionOK = OptionLine.evaluateCondition(product.getValueMap(), complClass.getCondition());
                    }
                    catch (Exception exc) {
                        System.err.println("No se puede evaluar la condición '"+complClass.getCondition()+
                                "' de la clase de producto '"+complClass.getId()+"'.");
                    }
                    if (!conditionOK) continue;
                }

                List productIds = complClass.getProductIds(product);
                // Classes with no ids are logged and skipped, so the tile count can be lower than
                // the class count.
                if (productIds.isEmpty()) {
                    System.err.println("Complemento "+complClass.getDescription()+
                            " del producto "+product.getDescription()+" no tiene productos válidos.");
                    continue;
                }

                // Creamos el cuadro de información:
                // |  imagen  |
                // | letrero  |
                BorderPane complementPane = new BorderPane();
                complementPane.getStyleClass().add("complement-item");

                // The image, a loading indicator and a "+" label are stacked; ImageLoadListener
                // receives the stack so it can change these layers while the image loads.
                StackPane imagePane = new StackPane();
                imagePane.getStyleClass().add("complement-stack");
                ImageView productImg = new ImageView();
                productImg.setFitWidth(142);
                productImg.setPreserveRatio(true);
                productImg.getStyleClass().add("complement-image");
                
                ProgressIndicator progressIcon = new ProgressIndicator();
                progressIcon.getStyleClass().add("complement-loader");
                Label addLabel = new Label();  
                addLabel.setText("+");
   
                addLabel.getStyleClass().add("complement-addicon");

                imagePane.getChildren().addAll(productImg, progressIcon, addLabel);

                // Listener bound of image
                String prodClass = complClass.getId();
                // The first product id is passed to the image listener.
                String proId = (String) productIds.get(0);
                // Index 0 is the productImg added first to the stack above.
                ImageView imageView = (ImageView) imagePane.getChildren().get(0);

                String imgUrl = "http://www.shop.example/catalogue/classes/"+prodClass+".png";
                // The class image is fetched from the catalogue by class id with background
                // loading, so building the pane does not wait for the download.
                final Image image = new Image(imgUrl, true);
                // Progress is followed by ImageLoadListener, which is given the image, the first
                // product id, the view and the stack.
                image.progressProperty().addListener(new ImageLoadListener(this, image, proId, imageView, imagePane));
                
                // Nombre del producto asociado al pack
                HBox labelPane = new HBox();
                labelPane.getStyleClass().add("complement-name-box");
                HBox.setHgrow(labelPane, Priority.ALWAYS);
                Label prodLabel = new Label(complClass.getDescription().toUpperCase());
                prodLabel.getStyleClass().add("complement-name-label");
                labelPane.getChildren().add(prodLabel);

                // Acción para añadir los complementos al pack
                complementPane.setOnMouseClicked( (MouseEvent event)-> {
                    // A tile click runs the same add flow as an empty pack slot.
                    addComplementProduct(product, complClass);
                });

                complementPane.setCenter(imagePane);
                complementPane.setBottom(labelPane);
                BorderPane.setAlignment(labelPane, Pos.CENTER);
                complementsListBox.getChildren().add(complementPane);
            }

            // Tiles lie in a horizontal box wrapped in a scroll pane.
            ScrollPane scrollPane = new ScrollPane(complementsListBox);
            scrollPane.getStyleClass().add("complements-scroll");
            return scrollPane;
        }
        return null;
    }

    /**
     * Deletes every file in folder whose name matches the given text followed by anything. The
     * text is used as a regular expression, so characters such as '.' keep their regex meaning.
     * Example: prefix "P3_" removes "P3_photo.jpg" but not "AP3_photo.jpg".
     */
    static void deleteMatchingFiles(File folder, String matchingString) {
        File file;
        // Borramos todos los ficheros relacionados con el producto eliminado
        if (folder.exists()) {
            String[] files = folder.list();
            for (String fileName : files) {
                file = new File(folder.getPath(), fileName);
                // Borramos del directorio de carpeta todos los ficheros relacionados con la opción
                if (file.getName().matches(matchingString+".*")) {
                    // The result of delete is not checked; a file that cannot be deleted is left
                    // in place.
                    file.delete();
                }
            }
        }
    }

    /**
     * Replaces, in each file name of folder, everything before the first '_' with "PX". Example:
     * "P12_front.jpg" becomes "PX_front.jpg". A name without '_' makes indexOf return -1, and
     * substring(-1) throws StringIndexOutOfBoundsException.
     */
    void renameFilesWithPxPrefix(File folder) {
        // Sustituimos en cada fichero el prefijo anterior al primer '_' por "PX"
        for (File file : folder.listFiles()) {
            String name = file.getName();
            // The kept part starts at the '_' itself, so the underscore survives the rename.
            String newName = "PX" + name.substring(name.indexOf("_"));
            file.renameTo(new File(folder, newName));
        }
    }

    /**
     * Syncs the rename button with the REFERENCE option: a non-empty name becomes the tooltip and
     * adds "product-named"; no option or an empty value restores the default tooltip and removes
     * the class.
     */
    private static void updateRenameButton(Product product, Button renameButton) {
        ProductOption nameOption = product.findOption("REFERENCE");
        if (nameOption != null && !nameOption.getValue().isEmpty()) {
            renameButton.setTooltip(new Tooltip(nameOption.getValue()));
            // The contains check stops repeated calls from adding the class more than once.
            if (!renameButton.getStyleClass().contains("product-named")) {
                renameButton.getStyleClass().add("product-named");
            }
        }
        else {
            renameButton.setTooltip(new Tooltip("Cambiar nombre"));
            renameButton.getStyleClass().remove("product-named");
        }
    }

    /**
     * Adds a complement of the given class to product. No candidate ids shows a warning. One id
     * loads that product, gives it the class with defaults from the parent, adds it to the pack
     * when the class is complementary, and opens it for editing. Several ids are passed on with a
     * null product so the listener can let the user choose.
     */
    private void addComplementProduct(Product product, ProductClass complClass) {
    	//generamos una lista con productos que puedan ampliar el producto original
        List<String> productList = complClass.getProductIds(product);
        // Si el resultado es 0 productos avisamos y no hacemos nada más
        if (productList.isEmpty()) {
            Dialogs.showAlert(Alert.AlertType.WARNING, "Añadir producto",
                "Producto no encontrado.", "No se ha encontrado ningún producto compatible para el complemento seleccionado.");
            return;
        }
        // Si el resultado es más de uno lanza la vista de catálogo, si no carga directamente el producto
        if (productList.size() == 1) {
            // The single candidate is built from its id and must load from the model; a failed
            // load shows a warning instead.
            Product compProduct = new Product(productList.get(0));
            if (compProduct.loadXml(model)) {
                // Añadimos las clase de producto por defecto, basados en el padre
                compProduct.setProductClassWithDefault(complClass, product);
                // Only complementary classes put the new product into the pack's contents before
                // editing; others are only passed to the edit listener with their parent and
                // class.
                if (complClass.isComplementary()) {
                    product.addPackContent(compProduct, complClass);
                }
                // The listener receives the new product, the product it extends and the class that
                // linked them.
                notifyProductEdition(compProduct, product, complClass);
            }
            //añadimos advertencia si no se ha logrado añadir producto
            else Dialogs.showAlert(Alert.AlertType.WARNING, "Añadir producto",
                    "Producto no encontrado.", "No se ha podido generar ningún producto compatible para el complemento seleccionado.");
        }
        else {
        	//ABRIR CATALOGO PARA QUE EL USUARIO SELECCIONE
            notifyProductEdition(null, product, complClass);
        }
    }

    /**
     * Gathers the key/value items shown in the details table: first every option with a non-empty
     * display value, then every attribute that has a texture id. Options with files or templates
     * also collect image paths as notes.
     */
    private ArrayList buildDetailItems(Product product) {
        ArrayList<KeyValueNote> detailItems = new ArrayList<>();
        // Cargamos las opciones del producto.
        List options = product.getOptions();
        for (Object opt : options) {
            ProductOption option = (ProductOption) opt;
            String itemKey = "";
            // The key is the group name when it is not empty, otherwise the option id, always
            // followed by ':'.
            if (!option.getGroupName().equals("")) {
                itemKey = option.getGroupName()+":";
            }
            else {
                itemKey = option.getId()+":";
            }
            String itemValue = "";
            if(option.getValue() != null) {
                itemValue = option.getValue();
            }
            // An OptionValue overrides the raw value with its display text; when that is empty the
            // image count and then the copy count are used instead.
            if (option.getOptionValue() != null) {
                OptionValue value = option.getOptionValue();
                itemValue = value.getDisplayText();
                if (itemValue.isEmpty()) {
                    // Example: 1 image gives "1 imagen", 3 give "3 imágenes".
                    int count = option.getImageCount();
                    if (count > 0) {
                        itemValue = count+(count > 1? " imágenes" : " imagen");
                    }
                }
                if (itemValue.isEmpty()) {
                    int count = option.getCopyCount();
                    if (count > 0) {
                        // Example: 3 copies give "3 copias", while a single copy gives just "1".
                        itemValue = count+(count > 1? " copias" : "");
                    }
                }
            }
            // Options whose value ends up empty are left out of the table.
            if (!itemValue.isEmpty()) {
                KeyValueNote prodOption = new KeyValueNote(this, itemKey, itemValue);
                if (option.hasFiles()){
                    for (Object labl: option.getFiles()) {
                        OptionFile label = (OptionFile) labl;
                        // Only files ending in ".jpg" (case-insensitive) become notes for the
                        // gallery.
                        if (label.getName().toLowerCase().endsWith(".jpg")) {
                            prodOption.addNote(label.getName());
                        }
                    }
            	}
                for (Object fil : option.getTemplateValue()) {
                    File file = (File) fil;
                    if (file.getName().endsWith(".template")) {
                        // For each ".template" file the preview image next to it is used when it
                        // exists; otherwise the path with ".template" replaced by ".jpg" is used.
                        // Example: "card.template" looks for "card__PREVIEW.png" and otherwise
                        // uses "card.jpg".
                        File previewFile = new File(file.getParent(), FileUtils.stripExtension(file.getName())+"__PREVIEW.png");
                        if (previewFile.exists()) {
                            prodOption.addNote(previewFile.getAbsolutePath());
                        }
                        else {
                            prodOption.addNote(file.getAbsolutePath().replace(".template", ".jpg"));
                        }
                    }
                }
                detailItems.add(prodOption);
            }
        }

        // Cargamos y formateamos los atributos para mostrar la descripción del atributo en lugar del
        // identificador de texura dentro de los LAB.
        if (product.getAttributes() != null) {
            // Attributes are shown with their texture description instead of the texture id.
            for (Object attr : product.getAttributes()) {
                ProductAttribute attribute = (ProductAttribute)attr;
                String textureId;
                // Attributes without a texture value are skipped.
                if ((textureId = attribute.getValue())==null) {
                    System.err.println("Atributo sin textura: "+textureId);
                    continue;
                }
                // The item's key falls back to the texture id when the attribute has no
                // description.
                String description = (attribute.getDescription()!=null)? attribute.getDescription() : textureId;
                String itemValue = attribute.getTextureDescription();
                if (itemValue==null) {
                    // Without a stored texture description, the group is the text before the first
                    // '_' of the id (for an id "ABC_01", "ABC"), and the description is read from
                    // that texture's node under the group's node in the model.
                    String texGroup = textureId.substring(0, textureId.indexOf("_"));
                    // Buscamos la descripción global
                    org.w3c.dom.Node groupNode = model.findNodeInPath("/LabConfig/EditorData/TextureGroups/Group",
                            texGroup, null);
                    org.w3c.dom.Node textureNode = model.findNodeInPath("/Textures/Texture", textureId, groupNode);
                    itemValue = model.getAttribute(textureNode, "description");
                }
                detailItems.add(new KeyValueNote(this, description, itemValue));
            }
        }

        return detailItems;
    }

    /**
     * Product thumbnails come from the catalogue by product id.
     */
    void loadProductImage(String productId, ImageView viewer) {
        String imageUrl = "http://www.shop.example/catalogue/products/"+productId+".png";
        loadImage(imageUrl, viewer);
    }

    /**
     * Starts a background image load and leaves the result to ImageDownloadListener, which gets
     * the URL, the image and the target view.
     */
    private void loadImage(String imageUrl, ImageView viewer) {
        final Image image = new Image(imageUrl, true);
        image.progressProperty().addListener(new ImageDownloadListener(this, imageUrl, image, viewer));
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // CÁLCULO DE PRECIOS DESDE EL SERVIDOR
    ////////////////////////////////////////////////////////////////////////////////////////
    private void requestPriceUpdate() {
        // Cuando el hilo de facturación esté marcado como pendiente de lanzamiento, no es
        // necesario programar el siguiente, ya que las condiciones son las mismas.
        synchronized (billingLock) {
            // A request during a running calculation only sets the pending flag; several such
            // requests still lead to one rerun, because a rerun reads the latest order state
            // anyway.
            if (billingRunning) {
                billingPending = true;
                return;
            }
            // The flag is taken inside the lock, so two UI requests cannot both start a
            // calculation.
            billingRunning = true;
        }
        // Launched outside the lock; launchPriceUpdate returns at once and does its work in a
        // submitted task.
        launchPriceUpdate();
    }
    
/**
 * Runs one price calculation: writes the order file, asks the billing service for a bill, parses
 * lines, promotions, errors and delivery costs, updates the rows and totals on the FX thread, then
 * clears billingRunning or starts the pending rerun. Every early exit clears billingRunning so
 * later requests can start.
 */
private void launchPriceUpdate() {
        // No hay suficientes datos como para que el servidor pueda decirnos cuánto nos cuesta...
        if (order == null || order.getFolder() == null || order.getFileName() == null) {
            // Without an order, a folder or a file name there is nothing to send, so the
            // calculation ends at once.
            billingRunning = false;
            return;
        }
        // An empty order also ends the calculation without contacting the server.
        if (order.getProducts().size() == 0) {
            billingRunning = false;
            return;
        }

        // Al ser llamados desde la interfaz gráfica desconvocamos una tarea del thread pool
        // para realizar los cáculos de facturación en segundo plano...
        submitTask(() -> {
            // Si estamos en modo solo vista y ya tenemos un fichero, sacamos el resumen y ya está...
            if (!viewOnly || billingFile == null || !billingFile.exists()) {
                // Ya que estamos añadiendo contenido (gatos) a la interfaz gráfica (running on
                // JavaFX thread) mejor decirlo explícitamente...
                FxProgressDialog.runOnFxThread(() -> {
                    // Ponemos todos los precios a '...'
                    for (Map.Entry<Integer, HBox> entry : productRowBoxes.entrySet()) {
                        // Before the request every price box is cleared through
                        // setPriceText(null), which also removes the Cart userData that
                        // showBillingInfo reads.
                        HBox priceBox = entry.getValue();
                        // Until new results arrive, every price box shows "?" through
                        // setPriceText.
                        setPriceText(priceBox, null);
                    }

                    // Ponemos el total, etc en '...'
                    productsTotalLabel.setText("...");
                    // Subtotals and total show "..." while the request is running.
                    deliveryLabel.setText("...");
                    vatLabel.setText("...");
                    totalLabel.setText("...");
                });

                // LAC PARA FACTURACIÓN
                if (!order.getFolder().isDirectory()) {
                    // The order folder is created when missing; if that fails the calculation
                    // ends.
                    if (!order.getFolder().mkdirs()) {
                        System.err.println("No se puede crear carpeta de pedido para generar ficheros de facturación: "+
                                order.getFolder().getAbsolutePath());
                        billingRunning = false;
                        return;
                    }
                }
                // The order file sent to the server and the billing file received both live in the
                // order folder, the latter always named billing.xml.
                File laFile = new File(order.getFolder(), order.getFileName());
                billingFile = new File(order.getFolder(),"billing.xml");

                // The config supplies the user data written into the order file, the server choice
                // and the credentials.
                AtlConfig config = ATLmanager.getConfig();
                // En caso de tener oportunidad escribimos un LAC válido actualizado en disco, de otro modo, esperamos tener uno...
                if (viewOnly || order.writeOrderFile(laFile, config.toUserData())) {
                    // Seleccionados un servidor según los criterios ofrecidos por el objeto
                    String webServerUrl = config.pickServer("atl/atlbilling.php");
                    // No available server ends the calculation and leaves the placeholders
                    // showing.
                    if (webServerUrl == null) {
                        System.err.println("No se puede comunicar con servidor para consulta de precios.");
                        billingRunning = false;
                        return;
                    }

                    // The server value from pickServer is combined with a fixed http scheme and
                    // the billing script path to build the request address.
                    webServerUrl="http://"+webServerUrl+"/atl/atlbilling.php";
                    BillingClient client = new BillingClient(webServerUrl, config.getUserCode(), config.getUserPass());
                    // exportBill sends the order file and writes the answer to billingFile; a
                    // false result ends the calculation.
                    boolean billingFileOk = client.exportBill(laFile, billingFile);
                    if (!billingFileOk) {
                        System.err.println("No se puede recuperar los datos de facturación.");
                        billingRunning = false;
                        return;
                    }
                }
                else {
                    // In edit mode a failed order-file write means there is nothing current to
                    // price, so the calculation ends.
                    System.err.println("No se puede generar el archivo LAC para obtener precios.");
                    billingRunning = false;
                    return;
                }
            }

            // Procesamos el fichero de facturación
            XmlDocument doc = new XmlDocument();
            File billingCopy = billingFile;
            // The bill is parsed from billingFile: either the file just fetched, or in view-only
            // mode the file set earlier.
            if (doc.loadFile(billingCopy.getAbsolutePath())) {
                // Error nodes are collected first, so product indexes with errors can be shown as
                // "?" later.
                String xPath = "/Bill/Errors/Error";
                List errorList = doc.selectNodes(xPath, null);
                List<Integer> productIndexError = new ArrayList<>();
                if (!errorList.isEmpty()) {
                    int errorCount = errorList.size();
                    System.err.println(errorList.size()+" error"+(errorCount>1?"es":"")+" detectado"+(errorCount>1?"s":"")+" en fichero de facturación.");
                    Iterator iterator = errorList.iterator();
                    while (iterator.hasNext()) {
                        org.w3c.dom.Node node = (org.w3c.dom.Node) iterator.next();
                        try {
                            // A missing productIndex counts as 0; errors about promotion codes
                            // carry no product index, so they also add 0 here and send the totals
                            // to "?".
                            String productIndexStr = doc.getAttributeOrDefault(node, "productIndex", "0");
                            int productIndex = Integer.parseInt(productIndexStr);
                            productIndexError.add(productIndex);
                            List<org.w3c.dom.Node> nodes = doc.selectNodes("/IdProduct", node);
                            String idProduct = "Sin producto";
                            if (nodes.size() > 0) {
                                idProduct = nodes.get(0).getTextContent();
                            }
                            nodes = doc.selectNodes("/Description", node);
                            // An error without a Description child throws here; the catch logs it
                            // and the error is still counted.
                            String description = nodes.get(0).getTextContent();
                            System.err.println("Error en datos de facturación en producto "+productIndex+"("+idProduct+"): "+description);
                        }
                        catch (Exception exc) {
                            System.err.println("No se puede recuperar información de error.");
                        }
                    }
                }

                // Linea a línea procesamos las tarifas
                xPath = "/Bill/Lines/Line";
                // Each bill line is parsed into a BillLine and added to the bucket for its
                // product.
                List lines = doc.selectNodes(xPath, null);
                // Precio sin iva de cada producto del pedido.
                double totalDouble = 0, totalVATDouble = 0;
                // Usamos un 'bucket' para reunir los subtotales en cada índice de producto (category-id)
                Map<Integer, Cart> billBuckets = new HashMap<>();
                for (Object object : lines) {
                    org.w3c.dom.Node node = (org.w3c.dom.Node) object;
                    try {
                        String idxStr = doc.getAttribute(node, "productIndex");
                        int index = Integer.parseInt(idxStr);
                        String packIndStr = doc.getAttribute(node, "packIndex");
                        if (packIndStr != null) {
                            // A packIndex, when present, overrides productIndex, so a line for a
                            // pack member is filed under that member's number.
                            index = Integer.parseInt(packIndStr);
                        }

                        // Obtenemos el carrito en el que se almacenarán los totales parciales
                        Cart partialBill = billBuckets.get(index);
                        if (partialBill == null) {
                            // Cada uno de los totals parciales o 'buckets'
                            partialBill = new Cart();
                            billBuckets.put(index, partialBill);
                        }
                        List<org.w3c.dom.Node> nodes = doc.selectNodes("/Code", node);
                        String code = nodes.get(0).getTextContent();
                        // Cada una de las líneas...
                        BillLine line = new BillLine(code);
                        nodes = doc.selectNodes("/Description", node);
                        String description = nodes.get(0).getTextContent();
                        line.setDescription(description);
                        nodes = doc.selectNodes("/Quantity", node);
                        String quantityString = nodes.get(0).getTextContent().trim();
                        double quantityDouble = Double.parseDouble(quantityString);
                        // Quantities are parsed as decimals and rounded to the nearest whole
                        // number, so "2.6" becomes 3.
                        line.setQuantity((int)Math.round(quantityDouble));
                        nodes = doc.selectNodes("/Discount", node);
                        String discountString = nodes.get(0).getTextContent().trim();
                        double discountDouble = Double.parseDouble(discountString);
                        line.setDiscount(discountDouble);
                        nodes = doc.selectNodes("/UnitPrice", node);
                        String unitPriceString = nodes.get(0).getTextContent().trim();
                        double unitPriceDouble = Double.parseDouble(unitPriceString);
                        line.setUnitPrice(unitPriceDouble);
                        nodes = doc.selectNodes("/IVA", node);
                        String ivaString = nodes.get(0).getTextContent().trim();
                        double ivaDouble = Double.parseDouble(ivaString);
                        line.setVatRate(ivaDouble);
                        partialBill.addLine(line);
                        // The order totals add every line's net total and VAT amount; a line that
                        // fails to parse is logged and left out of both the bucket and the totals.
                        totalDouble+=line.getNetTotal();
                        totalVATDouble+=line.getVatAmount();
                        System.out.println("[DEBUG] billing product "+index+": ("+code+") "+(int)quantityDouble+" x "+description+" ("+
                                unitPriceDouble+"€)");
                    } catch (Exception exc) {
                        System.err.println("Excepción procesando línea de facturación: "+exc.getMessage());
                    }
                }

                //** Procesamos los descuentos promocionales antes de seguir procesando el mensaje, y los aplicamos durante la actualización gráfica.
                double promoDouble = 0;
                // Promotion amounts are added up and their VAT is derived from each promotion's
                // own rate.
                double promoIvaDouble = 0;
                xPath="/Bill/Promotions/Promotion";
                // Each promotion records the product index it applies to, its description, code,
                // amount and VAT rate.
                List promoNodes = doc.selectNodes(xPath, null);
                List<Promotion> promotions = new ArrayList<>();
                for (Object obj : promoNodes) {
                    org.w3c.dom.Node node = (org.w3c.dom.Node) obj;
                    try {
                        Promotion promo = new Promotion();
                        org.w3c.dom.NamedNodeMap attribs = node.getAttributes();
                        org.w3c.dom.Node attrib = attribs.getNamedItem("productIndex");
                        promo.setProductIndex(Integer.parseInt(attrib.getNodeValue()));
                        List nodes = doc.selectNodes("/Description", node);
                        promo.setDescription(((org.w3c.dom.Node) nodes.get(0)).getTextContent());
                        nodes = doc.selectNodes("/Code", node);
                        promo.setCode(((org.w3c.dom.Node) nodes.get(0)).getTextContent());
                        nodes = doc.selectNodes("/Amount", node);
                        promo.setAmount(Double.parseDouble(((org.w3c.dom.Node) nodes.get(0)).getTextContent()));
                        nodes = doc.selectNodes("/IVA", node);
                        promo.setVatRate(Double.parseDouble(((org.w3c.dom.Node) nodes.get(0)).getTextContent()));
                        promotions.add(promo);
                        promoDouble+= promo.getAmount();
                        // Example: a 10.00 promotion at 21% adds 10.00 to promoDouble and 2.10 to
                        // promoIvaDouble.
                        promoIvaDouble+= promo.getAmount()*promo.getVatRate()/100;
                    }
                    catch (Exception exc) {
                        System.err.println("[CartView.launchPriceUpdatingThread] Error analizando descuento promocional: " + exc.getMessage());
                    }
                }

                // Si buscamos un listado de errores...
                xPath = "/Bill/Errors/Error";
                // The same error nodes are read again, this time for errors tied to a promotion
                // code.
                List errors = doc.selectNodes(xPath, null);
                // All rejected codes are stored under one fixed key, so when several arrive only
                // the last one is kept.
                Map<String, Pair<String, String>> promoErrors = new LinkedHashMap<>();
                for (Object object : errors) {
                    org.w3c.dom.Node node = (org.w3c.dom.Node) object;
                    String promoCode = doc.getAttribute(node, "promotionCode");
                    if (promoCode!=null) {
                        Pair codePair = new Pair<>(promoCode, ((org.w3c.dom.Node) doc.selectNodes("/Description", node).get(0)).getTextContent());
                        // The pair holds the rejected code and the server's description of the
                        // error.
                        promoErrors.put("PROMOTIONAL_CODE_ERROR", codePair);
                    }
                }

                // Gastos de envío
                double deliveryDouble = 0, deliveryVATDouble = 0;
                // Missing or unreadable delivery nodes leave both delivery values at 0, and only a
                // log line records it.
                try {
                    xPath = "/Bill/Delivery/DeliveryCost";
                    List nodeList = doc.selectNodes(xPath, null);
                    org.w3c.dom.Node node = ((org.w3c.dom.Node) nodeList.get(0));
                    String textContent = node.getTextContent();
                    deliveryDouble = Double.parseDouble(textContent);
                    xPath = "/Bill/Delivery/DeliveryVAT";
                    nodeList = doc.selectNodes(xPath, null);
                    node = ((org.w3c.dom.Node) nodeList.get(0));
                    textContent = node.getTextContent();
                    deliveryVATDouble = Double.parseDouble(textContent);
                } catch (Exception ex) {
                    System.err.println("Excepción recuperando gastos de envío");
                }

                // IMPORTANTE: replicar estas variable para que puedan ser accedidas dentro de la expresión
                // lambda de la función runLater() siendo 'effective-final'...
                final double promotDouble = promoDouble;
                // Effectively-final copies are needed because the lambda below cannot capture the
                // reassigned locals.
                final double promotIvaDouble=promoIvaDouble;

                // Product total and VAT are each reduced by the promotions but never go below 0.
                final double finalProductDouble = (totalDouble-promotDouble)>0? totalDouble-promotDouble: 0;
                final double finalIvaDouble = (totalVATDouble-promotIvaDouble)>0? totalVATDouble-promotIvaDouble : 0;
                final double finalDelivery = deliveryDouble;
                // Delivery VAT is added to the product VAT. Example: net 100, VAT 21, a 10.00
                // promotion at 21% and delivery 5 at 21% give products 90.00, VAT 18.90+1.05=19.95
                // and total 90+5+19.95=114.95.
                final double finalIvaDelivery = finalIvaDouble + (deliveryDouble * deliveryVATDouble / 100);

                // LOS 'BUCKETS', las PROMOCIONES y el resto de la VISTA se deben actualizar en el JavaFX thread...
                Platform.runLater(() -> {
                    // Only indexes that have a price box in productRowBoxes are updated; other
                    // buckets are dropped by setPriceText's null check.
                    for (Map.Entry<Integer, Cart> bucketEntry : billBuckets.entrySet()) {
                        int productIndex = bucketEntry.getKey();
                        // An index listed among the errors gets a null cart, so its price shows
                        // "?" and its info shows no data.
                        Cart cartEntry = productIndexError.contains(productIndex)? null : bucketEntry.getValue();
                        HBox priceBox = productRowBoxes.get(productIndex);
                        setPriceText(priceBox, cartEntry);
                    }

                    // Montamos código de descuento...
                    for (Promotion promo : promotions) {
                        // Promotions are tracked by description: one that already has a row is
                        // skipped, and a new one gets a row.
                        if (!appliedPromoCodes.contains(promo.getDescription())) {
                            // A local copy for the remove handler to capture.
                            Promotion copPromo = promo;
                            HBox promoBox = new HBox();
                            promoBox.getStyleClass().add("product-line");
                            // Outside view-only mode each promotion row gets a remove button.
                            if (!viewOnly) {
                                HBox removePromoBox = new HBox();
                                removePromoBox.getStyleClass().add("remove-box");
                                // Agregamos el botón de eliminar código de promoción
                                Button removePromoButton = new Button(" X ");
                                removePromoButton.getStyleClass().add("product-remove-button");
                                removePromoButton.setOnAction((event) -> {
                                    Optional<ButtonType> response = Dialogs.showAlert(Alert.AlertType.CONFIRMATION,
                                            "Eliminar Código de Promoción", copPromo.getDescription(), "¿Seguro que deseas eliminar este código de promoción?\n");
                                    if (response.isPresent() && response.get().getButtonData() == ButtonBar.ButtonData.YES) {
                                        // Removing a promotion drops both its row marker and its
                                        // code from the order, then rebuilds the list, which
                                        // triggers a new price calculation without that code.
                                        appliedPromoCodes.remove(copPromo.getDescription());
                                        order.getPromotionCodes().remove(copPromo.getCode());
                                        buildProductsView(false);
                                    }
                                });
                                removePromoBox.getChildren().add(removePromoButton);
                                promoBox.getChildren().add(removePromoBox);
                            }
                            // Agregamos el cuadro imagen del producto (+ imagen opcional)
                            VBox imageBox = new VBox();
                            imageBox.getStyleClass().add("image-box");
                            ImageView productImage = new ImageView();
                            productImage.getStyleClass().add("product-thumb");
                            productImage.setFitWidth(90.0d);
                            productImage.setPreserveRatio(true);
                            productImage.setSmooth(true);
                            // The promotion thumbnail uses the local promo image when it is
                            // available, else a catalogue image.
                            this.loadImage(this.promoImageUrl != null? this.promoImageUrl.toExternalForm() :
                                    "http://www.shop.example/catalogue/PromoCodeImg.png", productImage);
                            BorderPane imagePane = new BorderPane();
                            imagePane.getStyleClass().add("image-pane");
                            imagePane.setCenter(productImage);
                            imageBox.getChildren().add(imagePane);
                            promoBox.getChildren().add(imageBox);

                            // Agregamos nombre y descripción del código
                            VBox infoBox = new VBox();
                            infoBox.getStyleClass().add("product-info-box");
                            infoBox.setMaxWidth(Double.MAX_VALUE);
                            HBox.setHgrow(infoBox, Priority.ALWAYS);
                            Label productName = new Label("CÓDIGO PROMOCIÓN");
                            productName.getStyleClass().add("product-name-label");
                            Label promoDescription = new Label();
                            promoDescription.getStyleClass().add("product-promo-description");
                            // With a code, the text shows it upper-cased followed by the
                            // description in brackets; without one, only the description.
                            if (promo.getCode() != null) {
                                promoDescription.setText(promo.getCode().toUpperCase()+" ("+promo.getDescription()+")");
                            }
                            else {
                                promoDescription.setText(promo.getDescription());
                            }
                            infoBox.getChildren().addAll(productName, promoDescription);
                            promoBox.getChildren().add(infoBox);

                            // Agregamos la línea de importe...
                            HBox priceBox = new HBox();
                            priceBox.getStyleClass().add("product-price-box");
                            // The amount is shown as a negative with two decimals, for example
                            // 10.0 shown as "-10.00 €" (the decimal separator follows the default
                            // locale).
                            Text priceText = new Text(String.format("-%.2f €", promo.getAmount()));
                            priceText.getStyleClass().add("product-price-text");
                            Label dummyText = new Label("");
                            dummyText.getStyleClass().add("product-price-info");
                            dummyText.setVisible(false);
                            priceBox.getChildren().addAll(priceText, dummyText);
                            promoBox.getChildren().add(priceBox);

                            // Insertamos la información de promoción allí donde corresponde...
                            int insertBefore = productsBox.getChildren().size();
                            // Default position is the end, moved to the subtotal line when it is
                            // found. A product-specific promotion goes right after the top-level
                            // row whose categoryId matches its productIndex, which ends the
                            // search. Pack members are nested inside their pack's row and cannot
                            // be matched here.
                            for (int index = 0; index<productsBox.getChildren().size(); index++) {
                                Node entry = productsBox.getChildren().get(index);
                                if ("subtotal-line".equals(entry.getId())) insertBefore = index;
                                Object obj = entry.getUserData();
                                if (obj != null && obj instanceof Product) {
                                    Product product = (Product)obj;
                                    // A productIndex of 0 or less means the promotion belongs to
                                    // the whole order and is placed before the subtotal line.
                                    if (promo.getProductIndex() > 0) {
                                        int productIndex = product.getCategoryId();
                                        if (promo.getProductIndex() == productIndex) {
                                            insertBefore = index+1;
                                            break;
                                        }
                                    }
                                }
                            }

                            productsBox.getChildren().add(insertBefore, promoBox);
                            // Recording the description prevents this promotion row from being
                            // added again on the next calculation.
                            appliedPromoCodes.add(promo.getDescription());
                        }
                    }

                    // En caso de detectar errores en la facturación, los resúmenes totales quedan pendientes de actualización
                    if (productIndexError.size()==0) {
                        // Totals are written only when the bill reported no errors, including
                        // promotion-code errors, which count as index 0.
                        productsTotalLabel.setText(String.format("%.2f €", finalProductDouble));
                        deliveryLabel.setText(String.format("%.2f €", finalDelivery));
                        vatLabel.setText(String.format("%.2f €", finalIvaDelivery));
                        // The total adds products after promotions, delivery, and the combined
                        // product and delivery VAT.
                        totalLabel.setText(String.format("%.2f €", finalProductDouble+finalDelivery+finalIvaDelivery));
                    }
                    else {
                        // Any reported error leaves every total as "?" until a later calculation
                        // succeeds.
                        productsTotalLabel.setText("?");
                        deliveryLabel.setText("?");
                        vatLabel.setText("?");
                        totalLabel.setText("?");
                    }
                });

                // At most one rejected code is handled, because the map has a single key.
                for (Map.Entry<String, Pair<String, String>> entry : promoErrors.entrySet()) {
                    if (entry.getKey().equals("PROMOTIONAL_CODE_ERROR")) {
                        Pair<String, String> promoError = entry.getValue();
                        // Eliminamos el código incorrecto del pedido
                        order.getPromotionCodes().remove(promoError.getKey());
                        // Los totales se vuelven a pedir sin el código rechazado
                        billingPending = true;
                        // Before this, the rejected code was removed and billingPending was set;
                        // the order file is now saved without that code, so the pending rerun
                        // prices the order without it.
                        order.writeOrderFile(new File(order.getFolder(), order.getFileName()), ATLmanager.getConfig().toUserData());
                        // The rejected code and its description are shown to the user on the FX
                        // thread.
                        Platform.runLater(new PromoCodeAlert(this, promoError));
                        System.out.println("Codigo de promoción "+promoError.getKey()+" incorrecto: "+promoError.getValue());
                    }
                }
            }
            else {
                // An unreadable billing file ends the calculation without touching the rows, which
                // keep their "..." placeholders.
                System.err.println("Fichero de facturación incorrecto. ");
                billingRunning = false;
                return;
            }

            // Se desbloquea el hilo ausliliar
            synchronized (billingLock) {
                // A pending request restarts the calculation straight from this worker thread
                // while billingRunning stays true; only when none is pending is the flag cleared.
                if (billingPending) {
                    billingPending = false;
                    launchPriceUpdate();
                }
                else billingRunning = false;
            }
        });
    }

    /**
     * Shows a Cart's total in a price box and stores the Cart as the box's userData. Null boxes
     * are ignored, a null cart shows "?", and only a Text as the box's first child is updated.
     */
    private static void setPriceText(HBox box, Cart carrito) {
        if (box != null) {
            // userData is replaced even when cart is null, so showBillingInfo reports no data for
            // that product.
            box.setUserData(carrito);
            List children = box.getChildren();
            if (children.size() > 0) {
                Object child = children.get(0);
                if (child instanceof Text) {
                Text target = (Text)child;
                // The total is printed with two decimals and the euro sign, for example 12.5 shown
                // as "12.50 €".
                if (carrito != null) target.setText(String.format("%.2f €", carrito.getTotal()));
                else target.setText("?");
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // LISTENERS
    ////////////////////////////////////////////////////////////////////////////////////////
    private CatalogueOpenListener catalogueListener;
    /**
     * The catalogue listener is called by the continue-shopping button.
     */
    public final void setCatalogueListener(CatalogueOpenListener listener) {
        catalogueListener = listener;
    }
    private CartProductEditionListener productEditListener;
    /**
     * The edition listener receives every edit and complement-add request from the rows.
     */
    public final void setProductEditListener(CartProductEditionListener listener) {
        productEditListener = listener;
    }
    /**
     * With no listener set, edit and add requests are silently ignored.
     */
    private void notifyProductEdition(Product compatibleProd, Product origProd, ProductClass complClass) {
        if (productEditListener != null) {
            productEditListener.onProductEdition(compatibleProd, origProd, complClass);
        }
    }
    private ClearCartListener cartListener;
    /**
     * The clear-cart listener is called when the last product of the order is removed.
     */
    public final void setClearCartListener(ClearCartListener listener) {
      cartListener = listener;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // GARBAGE COLLECTOR WATCHER
    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void finalize() throws Throwable {
        // Para tener control sobre el número de instancias que no son referenciadas...
        if (ATLmanager.debugMode) {
            // In debug mode logs when the garbage collector finalizes an instance, with its id, so
            // views that are no longer referenced can be counted.
            System.out.println("Vista 'CartView' con ID "+getInstanceId()+" sin referencias");
            super.finalize();
        }
    }

}
