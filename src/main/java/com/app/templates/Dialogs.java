/*
 * Runs the main window: a BorderPane whose top and bottom bars stay fixed while the centre is
 * swapped to whichever AbstractView is current, with this object registered as listener of every
 * view it shows. Views report back through the ViewListener callbacks to set the bars and to go
 * back. A product passes from the catalogue to its options, then either to a pack view or through
 * its enabled editors one by one, and ends in the cart order. editedProduct, editors and
 * editorIndex keep that position between button presses. The cart order comes from the newest .lac
 * file in the cart folder and is written back whenever a whole product is finished. Static helpers
 * give alerts, wait windows and preference saving to other classes.
 */
package com.app.templates;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.download.FileUtils;
import com.download.XmlDocument;
import com.fx.thumbnail.BrowserLauncher;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.EditorKind;
import com.ralrezo.Product;
import com.ralrezo.ProductClass;
import com.ralrezo.ProductInfo;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import javafx.application.Platform;
import javafx.geometry.Dimension2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controlador de la aplicación (AtlManagerApp): ventana principal con su barra superior y sus botones
 * inferiores, navegación entre vistas y diálogos comunes.
 */
public final class Dialogs implements ViewListener {

	// Modelo de opciones cargado (/LabConfig)
	public static XmlDocument defaultScale = null;

	// Se está guardando el pedido del carrito
	volatile boolean saving = false;

	// Pedidos guardados pendientes de enviar
	final Queue<ProductOrder> sentOrders = new ConcurrentLinkedQueue<ProductOrder>();

	/**
	 * Set in start and used as owner of the progress dialogs; root's centre always holds
	 * currentView's pane.
	 */
	private Stage stage;
	private final BorderPane root = new BorderPane();
	private AbstractView currentView = null;
	private ProductOrder currentOrder = null;
	/**
	 * Kept here so each new OrdersView receives the sender task created by an earlier one.
	 */
	private OrderSenderTask senderTask = null;

	// Edición del producto actual: editores pendientes
	private Product editedProduct = null;
	/**
	 * Editor list of the product being edited; editorIndex starts at -1 because nextEditor
	 * increments it before each read.
	 */
	private List editors = null;
	private int editorIndex = -1;

	// Barra superior
	private final Button homeButton = new Button("INICIO");
	private final Button helpButton = new Button("AYUDA");
	private final Label logoLabel = new Label("ATL manager");
	private final Button updateButton = new Button("ACTUALIZAR");
	private final Button cartButton = new Button("CARRITO");
	private final ToggleButton filterButton = new ToggleButton("FILTRO");
	private final Button ordersButton = new Button("PEDIDOS");
	private final Button accountButton = new Button("CUENTA");

	// Botones inferiores
	private final Button leftButton = new Button();
	/**
	 * What each bottom button does depends on the current view, as decided in the onXxxButton
	 * handlers below.
	 */
	private final Button centerButton = new Button();
	private final Button rightPartialButton = new Button();
	private final Button rightTotalButton = new Button();

	//================================================================================
	// Diálogos comunes
	//================================================================================

	/**
	 * Muestra una alerta modal y espera a que se cierre; se puede llamar desde cualquier hilo.
	 * Las confirmaciones tienen botones SÍ y NO.
	 */
	public static Optional<ButtonType> showAlert(Alert.AlertType type, String title, String header, String content) {
		// Confirmation buttons carry YES and NO data, which callers such as onRightTotalButton
		// compare against; every other alert type gets a single OK button.
		final List buttons = type == Alert.AlertType.CONFIRMATION
				? Arrays.asList(new ButtonType("Sí", ButtonData.YES), new ButtonType("No", ButtonData.NO))
				: Arrays.asList(new ButtonType("Aceptar", ButtonData.OK_DONE));
		// The one-element array lets the lambda, which cannot assign a local variable, hand the
		// chosen button back to this method.
		final Optional[] result = { Optional.empty() };
		FxProgressDialog.runOnFxThread(() -> result[0] = FxProgressDialog.showAlert(type, title, header, content, buttons,
				AbstractView.dialogStyleSheet, null, ATLmanager.primaryStage));
		return result[0];
	}

	// Ventana modal de espera, sin mostrar
	public static Stage showProgress(String message) {
		// A new stage on each call; the caller must show it and close it.
		Stage wait = new Stage();
		wait.initModality(Modality.APPLICATION_MODAL);
		// The owner is set only while the primary stage is showing, so the wait window also works
		// before the main window is up.
		if (ATLmanager.primaryStage != null && ATLmanager.primaryStage.isShowing())
			wait.initOwner(ATLmanager.primaryStage);
		wait.setTitle("ATL manager");
		VBox box = new VBox(10, new ProgressIndicator(), new Label(message));
		box.setAlignment(Pos.CENTER);
		box.setPrefSize(360, 140);
		wait.setScene(new Scene(box));
		return wait;
	}

	/**
	 * Only two keys are recognised; any other key leaves the config unchanged, but the file is
	 * saved anyway.
	 */
	public static void savePreference(String key, boolean value) {
		AtlConfig config = ATLmanager.getConfig();
		if ("DISABLE_FIRSTORDER_MESSAGE".equals(key))
			config.setDisableFirstOrderMessage(value);
		else if ("DISABLE_FINISH_MESSAGE".equals(key))
			config.setDisableFinishMessage(value);
		config.saveConfig(ATLmanager.iniFile());
	}

	public static boolean isOptionsLoaded() {
		return defaultScale != null;
	}

	// Carga el fichero de opciones que se distribuye con el programa
	static XmlDocument loadOptions() {
		XmlDocument doc = new XmlDocument();
		// Returns null when the resource cannot be loaded, which leaves isOptionsLoaded false.
		return doc.load(Dialogs.class.getResourceAsStream("/com/digitalatl/atlmanager/LabConfig.xml")) ? doc : null;
	}

	//================================================================================
	// Arranque y ventana principal
	//================================================================================

	/**
	 * Abre la ventana principal y lanza la tarea de arranque.
	 */
	public void start(Stage stage) {
		this.stage = stage;
		// Loaded before any view is built, because every view receives defaultScale in its
		// constructor.
		defaultScale = loadOptions();

		HBox topBar = new HBox(8, homeButton, helpButton, logoLabel, updateButton, cartButton, filterButton, ordersButton, accountButton);
		topBar.setId("top-bar");
		topBar.setAlignment(Pos.CENTER_LEFT);
		// The logo takes all spare width, pushing the buttons after it to the right.
		HBox.setHgrow(logoLabel, Priority.ALWAYS);
		logoLabel.setMaxWidth(Double.MAX_VALUE);
		Region gap = new Region();
		// The empty region does the same in the bottom bar, keeping the two right buttons at the
		// right edge.
		HBox.setHgrow(gap, Priority.ALWAYS);
		HBox bottomBar = new HBox(8, leftButton, centerButton, gap, rightPartialButton, rightTotalButton);
		bottomBar.setId("bottom-bar");
		root.setTop(topBar);
		root.setBottom(bottomBar);
		// All bottom buttons start hidden and unmanaged until a view asks for them.
		onBottomButtonsShow(false, null, false, null, false, null, false, null);

		// Top-bar navigation first asks leave(false), so the current view can veto it and an empty
		// pack is dropped.
		homeButton.setOnAction(e -> { if (leave(false)) showCatalogue(); });
		helpButton.setOnAction(e -> { if (currentView != null && currentView.getPageUrl() != null) BrowserLauncher.open(currentView.getPageUrl().toString()); });
		updateButton.setOnAction(e -> ATLmanager.checkForUpdates(true));
		cartButton.setOnAction(e -> { if (leave(false)) showCart(); });
		// Only in the catalogue does the filter button act, by rebuilding a fresh catalogue.
		filterButton.setOnAction(e -> { if (currentView instanceof CatalogueView) showCatalogue(); });
		ordersButton.setOnAction(e -> { if (leave(false)) showOrders(); });
		accountButton.setOnAction(e -> { if (leave(false)) showAccount(); });
		leftButton.setOnAction(e -> onLeftButton());
		centerButton.setOnAction(e -> onCenterButton());
		rightPartialButton.setOnAction(e -> onRightPartialButton());
		rightTotalButton.setOnAction(e -> onRightTotalButton());

		Scene scene = new Scene(root, 1024, 720);
		java.net.URL css = getClass().getResource("/com/digitalatl/atlmanager/css/Main.css");
		// The stylesheet is optional; without it the default look is kept.
		if (css != null)
			scene.getStylesheets().add(css.toExternalForm());
		stage.setScene(scene);
		stage.setTitle("ATL manager " + ATLmanager.VERSION);
		stage.show();

		// The startup task runs only after the main window is shown, so its progress dialog has an
		// owner.
		FxProgressDialog dlg = new FxProgressDialog(stage, "Asistente de pedidos");
		dlg.show(new StartupTask(this, dlg), false);
	}

	// Comprueba el fichero de opciones
	void checkProducts() {
		// Retries the load when it failed at start, so later views do not receive a null model.
		if (defaultScale == null)
			defaultScale = loadOptions();
	}

	// Las plantillas usan las fuentes del sistema
	void checkFonts() {
		System.out.println("Fuentes disponibles: " + javafx.scene.text.Font.getFamilies().size());
	}

	// Carga el pedido del carrito (el .lac más reciente de la carpeta del carrito)
	void loadOrder() {
		File cart = ATLmanager.getConfig().getCartFolder();
		cart.mkdirs();
		ProductOrder order = new ProductOrder(defaultScale);
		// Case-insensitive match: both a.lac and b.LAC are candidates, and the newer one is
		// loaded.
		File lac = FileUtils.findNewestFile(cart, "(?i).*\\.lac");
		// A file that fails to load is replaced by a blank order; with no file the blank order is
		// kept.
		if (lac != null && !order.loadOrder(lac))
			order = new ProductOrder(defaultScale);
		order.setFolder(cart);
		order.setStatus("En carrito");
		// Only the order is used here; the other arguments are ignored.
		setCurrentOrder(order, null, null, null, null);
	}

	boolean hasAdvert() {
		AtlConfig config = ATLmanager.getConfig();
		// The advert shows only when a URL is configured and it has not been marked as seen.
		return !config.getAdvertUrl().isEmpty() && !config.isAdvertSeen();
	}

	// Ventana de publicidad: los enlaces se abren en el navegador
	void showAdvert() {
		Stage advert = new Stage();
		advert.initOwner(stage);
		WebView web = new WebView();
		// The listener is attached before load so it sees every state change of the page.
		web.getEngine().getLoadWorker().stateProperty().addListener(new WebLoadListener(web.getEngine(), advert));
		web.getEngine().load(ATLmanager.getConfig().getAdvertUrl());
		CheckBox seen = new CheckBox("No volver a mostrar");
		Button close = new Button("CERRAR");
		close.setOnAction(new DialogCloseHandler(seen, advert));
		BorderPane pane = new BorderPane(web);
		pane.setBottom(new HBox(10, seen, close));
		advert.setScene(new Scene(pane, 800, 600));
		advert.show();
	}

	ProductOrder getCurrentOrder() {
		return currentOrder;
	}

	void setCurrentOrder(ProductOrder order, Product product, ProductClass productClass, CatalogueItem item, AbstractView view) {
		currentOrder = order;
		// The label update is queued on the FX thread, so this method may be called from any
		// thread.
		Platform.runLater(this::refreshCartButton);
	}

	private void refreshCartButton() {
		// With no order the button shows a count of 0.
		int count = currentOrder != null ? currentOrder.getProducts().size() : 0;
		cartButton.setText("CARRITO (" + count + ")");
	}

	void showBottomButtons(boolean showLeft, String leftText, boolean showCenter, String centerText,
			boolean showRightPartial, String rightPartialText, boolean showRightTotal, String rightTotalText) {
		// Marshals the call onto the FX thread, since views may ask from background tasks.
		FxProgressDialog.runOnFxThread(() -> onBottomButtonsShow(showLeft, leftText, showCenter, centerText,
				showRightPartial, rightPartialText, showRightTotal, rightTotalText));
	}

	//================================================================================
	// ViewListener
	//================================================================================

	@Override
	public void onBackEvent() {
		back();
	}

	// Los parámetros llegan en el orden de AbstractView.fireTopBarUpdate
	@Override
	public void onTopBarUpdate(boolean showRoot, boolean showLogo, boolean showInfo, boolean showUpdate, boolean showCurrentOrder, boolean showFilter) {
		// showInfo controls the help button and showCurrentOrder the cart button.
		homeButton.setVisible(showRoot);
		logoLabel.setVisible(showLogo);
		helpButton.setVisible(showInfo);
		updateButton.setVisible(showUpdate);
		cartButton.setVisible(showCurrentOrder);
		filterButton.setVisible(showFilter);
		// The count is refreshed on every top-bar update so it follows changes made inside the
		// views.
		refreshCartButton();
	}

	// Un texto vacío mantiene el texto actual del botón
	@Override
	public void onBottomButtonsShow(boolean showLeft, String leftText, boolean showCenter, String centerText,
			boolean showRightPartial, String rightPartialText, boolean showRightTotal, String rightTotalText) {
		setButton(leftButton, showLeft, leftText);
		setButton(centerButton, showCenter, centerText);
		setButton(rightPartialButton, showRightPartial, rightPartialText);
		setButton(rightTotalButton, showRightTotal, rightTotalText);
	}

	private static void setButton(Button button, boolean show, String text) {
		// Hidden buttons are also unmanaged, so they take no room in the bar.
		button.setVisible(show);
		button.setManaged(show);
		if (text != null && !text.isEmpty())
			button.setText(text);
	}

	//================================================================================
	// Navegación
	//================================================================================

	// Muestra una vista en la ventana principal
	private void show(AbstractView view, AbstractView parent, String title) {
		// The listener is registered before onEnter, because onEnter is where views fire their
		// top-bar and bottom-button events to this object.
		view.setTitle(title);
		view.setParent(parent);
		view.addListener(this);
		currentView = view;
		root.setCenter(view.getPane());
		view.onEnter();
	}

	// Pregunta a la vista actual si se puede salir
	private boolean leave(boolean forward) {
		// forward is false for top-bar navigation; the view may refuse to be left.
		if (currentView != null && !currentView.canLeave(forward))
			return false;
		// Runs only after the view agreed to be left.
		dropEmptyPack();
		return true;
	}

	// Un pack que se deja sin ninguna parte en el pedido no se queda en el pedido
	private void dropEmptyPack() {
		// When a part of a pack is being edited its parent is the pack; otherwise the edited
		// product itself is checked, and hasPack filters out plain products.
		Product pack = editedProduct != null && editedProduct.isPackComponent() ? editedProduct.getParent() : editedProduct;
		// The unfinished part is removed first so it no longer counts among the pack contents.
		dropUnfinishedPart();
		// Example: a pack with two filled slots and one part in the order stays; with no part in
		// the order, or no contents at all, the pack is removed.
		if (pack != null && pack.hasPack() && pack.packContents.values().stream().noneMatch(currentOrder.getProducts()::contains))
			currentOrder.getProducts().remove(pack);
	}

	// Una parte del pack que no llegó al pedido deja su hueco en el pack
	private void dropUnfinishedPart() {
		// A part counts as unfinished when it is not in the order's product list.
		if (editedProduct != null && editedProduct.isPackComponent() && !currentOrder.getProducts().contains(editedProduct))
			editedProduct.getParent().removePackContent(editedProduct.getProductClass());
	}

	private void back() {
		if (currentView == null || !currentView.canLeave(false))
			return;
		// Read before the views change, since show replaces currentView.
		AbstractView parent = currentView.getParent();
		// ATRÁS desde el pack lo deja; desde una de sus partes vuelve a él
		if (currentView instanceof PackView)
			dropEmptyPack();
		else if (parent instanceof PackView) {
			dropUnfinishedPart();
			// Editing focus moves back to the pack, so the next forward action applies to the
			// pack.
			editedProduct = editedProduct.getParent();
		}
		// Root views (catalogue, cart, orders, account) have no parent, so going back from them
		// opens the catalogue.
		if (parent == null)
			showCatalogue();
		else
			show(parent, parent.getParent(), parent.getTitle());
	}

	void showCatalogue() {
		showCatalogue(null, null);
	}

	// Catálogo, filtrado por la clase de un producto (complementos y partes de un pack)
	private void showCatalogue(Product context, ProductClass filter) {
		// Without credentials and outside offline mode the account view is shown instead.
		if (!ATLmanager.getConfig().hasCredentials() && !ATLmanager.getConfig().isOfflineMode()) {
			showAccount();
			return;
		}
		CatalogueView catalogue = new CatalogueView(defaultScale);
		catalogue.setProduct(context);
		catalogue.setFilter(filter);
		// runLater lets the catalogue finish its selection event before the options view replaces
		// it.
		catalogue.setProductSelectionListener(product -> Platform.runLater(() -> showOptions(product, null)));
		catalogue.setItemSelectionListener(item -> System.out.println("Seleccionado: " + item.getKey()));
		show(catalogue, null, "Catálogo");
	}

	private void showOptions(Product product, AbstractView parent) {
		editedProduct = product;
		// A category id of zero or less marks a product not yet numbered; it takes the next index
		// from the order, while existing products keep theirs.
		if (product.getCategoryId() <= 0)
			product.setCategoryId(currentOrder.nextProductIndex());
		OptionsView options = new OptionsView(defaultScale);
		options.setProduct(product);
		// With no parent given, the current view becomes parent, so ATRÁS returns to where the
		// product was chosen.
		show(options, parent != null ? parent : currentView, product.getDescription());
	}

	private void showPack(Product pack, AbstractView parent) {
		editedProduct = pack;
		PackView packView = new PackView(defaultScale);
		packView.setPack(pack);
		// A new part opens the catalogue filtered by the slot's class, with the pack as context.
		packView.setNewProductListener(productClass -> showCatalogue(pack, productClass));
		packView.setProductEditionListener(product -> showOptions(product, currentView));
		packView.setProductRemovedListener(product -> {
			// La parte quitada de su hueco sale del pedido con sus ficheros, como con X en el carrito
			System.out.println("Quitado del pack: " + product.getDescription());
			// Options are reset and files deleted only when the product really was in the order;
			// files are matched in the cart folder by its option prefix.
			if (currentOrder.removeProduct(product)) {
				product.resetPrefixedOptions();
				CartView.deleteMatchingFiles(ATLmanager.getConfig().getCartFolder(), product.getOptionPrefix());
			}
			refreshCartButton();
		});
		show(packView, parent, pack.getDescription());
	}

	// Siguiente paso tras las opciones: el pack o los editores del producto
	private void startEditors(Product product) {
		if (product.hasPack()) {
			// El pack entra en el pedido para que sus componentes tomen los índices siguientes
			currentOrder.addOrUpdateProduct(product);
			showPack(product, currentView);
			return;
		}
		editors = product.getEditors();
		// Restarting at -1 makes nextEditor begin with the first editor.
		editorIndex = -1;
		nextEditor(product);
	}

	private void nextEditor(Product product) {
		File cart = ATLmanager.getConfig().getCartFolder();
		// Skips disabled editors and those the product rejects; when none remain, the product goes
		// to the cart.
		while (++editorIndex < editors.size()) {
			ProductInfo editor = (ProductInfo)editors.get(editorIndex);
			if (!editor.isEnabled() || !product.checkEditor(editor))
				continue;
			// Valor de la opción del editor: grupo de archivos con el prefijo del producto
			String value = product.getOptionPrefix() + editor.getId().substring(editor.getId().indexOf('_') + 1);
			// An existing value is kept so that re-editing points at the same files.
			if (product.getOptionValueText(editor.getId()) == null)
				product.setOptionValue(editor.getId(), value, defaultScale);
			if (editor.getType() == EditorKind.COPIES) {
				showCopies(product, editor, cart, value);
			} else if (editor.getType() == EditorKind.TEMPLATES) {
				TemplatesView templates = new TemplatesView(defaultScale);
				templates.setEditor(product, editor, cart);
				show(templates, currentView, editor.getTitle());
			} else {
				// Un producto que ya está en el pedido conserva su prefijo, aunque se hayan cargado favoritos
				if (currentOrder.getProducts().contains(product))
					Product.setGlobalLabel("");
				EditorView editorView = new EditorView(defaultScale);
				editorView.setEditor(product, editor, cart);
				show(editorView, currentView, editor.getTitle());
			}
			// One editor is shown per call; the left button calls nextEditor again, which resumes
			// after editorIndex.
			return;
		}
		addToCart(product);
	}

	private void showCopies(Product product, ProductInfo editor, File cart, String value) {
		CopiesView copies = new CopiesView(defaultScale);
		copies.setWorkFolder(cart, value);
		List files = product.findOption(editor.getId()).getFiles();
		// A null file list becomes an empty list.
		copies.setCopiesList(files != null ? files : new java.util.ArrayList());
		Dimension2D size = ProductOrder.computeEditorDimensions(product, editor, defaultScale);
		if (size != null)
			copies.setFrameSize(size);
		// Missing or non-numeric attributes fall back to a minimum of 1 and a maximum of 0.
		copies.setMinCopies(parseInt(editor.getAttribute("minCopies"), 1));
		copies.setMaxCopies(parseInt(editor.getAttribute("maxCopies"), 0));
		copies.setMinFiles(parseInt(editor.getAttribute("minFiles"), 1));
		copies.setMaxFiles(parseInt(editor.getAttribute("maxFiles"), 0));
		// Every change in the copies view is written straight back into the product's option
		// files.
		copies.setUpdateListener((list, count) -> product.setOptionFiles(editor.getId(), list));
		copies.setImageEditListener(thumbnail -> editImage(copies, thumbnail));
		copies.setRefreshListener(() -> System.out.println("Copias actualizadas"));
		show(copies, currentView, editor.getTitle());
	}

	/**
	 * Any parse failure, including null or surrounding spaces such as " 3", returns the default.
	 */
	private static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	// Editor de una imagen de las copias
	private void editImage(CopiesView copies, com.fx.thumbnail.Thumbnail thumbnail) {
		ImageEditorView editor = new ImageEditorView(defaultScale);
		java.util.ArrayList images = new java.util.ArrayList();
		// The single image, index 0, carries the thumbnail's current crop frame and rotation into
		// the editor.
		ImageMarker marker = new ImageMarker(thumbnail.getFile(), thumbnail.getCropFrame(), thumbnail.getRotation());
		images.add(marker);
		editor.setImages(images, 0);
		// El giro y el encuadre editados vuelven a la miniatura, que las copias guardan al salir
		editor.setSaveListener(() -> {
			thumbnail.setRotation(marker.getRotation());
			thumbnail.setCropFrame(marker.getRegion());
			// The copies view is shown again with its own parent and title, so its ATRÁS still
			// leads to the same place.
			show(copies, copies.getParent(), copies.getTitle());
		});
		editor.setCancelListener(() -> show(copies, copies.getParent(), copies.getTitle()));
		show(editor, copies, "Editar imagen");
	}

	// Añade el producto editado al pedido del carrito y muestra el carrito
	private void addToCart(Product product) {
		currentOrder.addOrUpdateProduct(product);
		Product parent = product.getParent();
		// A finished pack part returns to the pack view instead of the cart; the order is not
		// written yet.
		if (parent != null && parent.hasPack() && product.isPackComponent()) {
			// El pack vuelve con el padre con que se abrió la primera vez
			AbstractView packView = currentView;
			// Walks up the parent chain to the pack view and reuses that view's parent, so ATRÁS
			// from the rebuilt pack skips the editor chain.
			while (packView != null && !(packView instanceof PackView))
				packView = packView.getParent();
			showPack(parent, packView != null ? packView.getParent() : currentView);
			return;
		}
		// Only a whole product is saved to disk and clears the edited product.
		saveCurrentOrder();
		editedProduct = null;
		showCart();
	}

	private void saveCurrentOrder() {
		File cart = ATLmanager.getConfig().getCartFolder();
		currentOrder.setFolder(cart);
		// The order file is written in the cart folder together with the user data from the
		// config.
		currentOrder.writeOrderFile(new File(cart, currentOrder.getFileName()), ATLmanager.getConfig().toUserData());
		refreshCartButton();
	}

	void showCart() {
		CartView cart = new CartView(defaultScale);
		cart.setOrder(currentOrder);
		cart.setCatalogueListener(() -> showCatalogue());
		cart.setProductEditListener((newProduct, origProduct, productClass) -> {
			if (newProduct == null)
				showCatalogue(origProduct, productClass);
			else
				showOptions(newProduct, currentView);
		});
		cart.setClearCartListener(() -> clearCart());
		show(cart, null, "Pedido actual");
	}

	/**
	 * Empties the cart folder, then loadOrder recreates it and starts a blank order, since no .lac
	 * file remains.
	 */
	private void clearCart() {
		FileUtils.deleteFolder(ATLmanager.getConfig().getCartFolder(), false);
		loadOrder();
		showCatalogue();
	}

	void showOrders() {
		// The sender task and the queue of sent orders are shared with the view so the sending
		// state survives between visits.
		OrdersView orders = new OrdersView(defaultScale, senderTask, sentOrders);
		orders.setCartListener(order -> {
			FxProgressDialog dlg = new FxProgressDialog(stage, "Editar pedido");
			dlg.show(new MoveOrderToCartTask(this, ATLmanager.getConfig().getCartFolder(), ATLmanager.getConfig().getOrderFolder(order), order), true);
			showCart();
		});
		orders.setCartRequestListener(() -> loadOrder());
		// The orders view hands back any sender task it creates.
		orders.setSenderListener(task -> senderTask = task);
		show(orders, null, "Mis pedidos");
	}

	void showAccount() {
		AccountView account = new AccountView(defaultScale);
		show(account, null, "Mi cuenta");
	}

	//================================================================================
	// Botones inferiores
	//================================================================================

	private void onLeftButton() {
		AbstractView view = currentView;
		// In the cart the left button confirms the order; elsewhere it acts only if the view
		// accepts moving forward, and falls back to the next editor in editor views.
		if (view instanceof CartView) {
			confirmOrder();
		} else if (view.canLeave(true)) {
			if (view instanceof AccountView)
				showCatalogue();
			else if (view instanceof OptionsView)
				startEditors(editedProduct);
			else if (view instanceof PackView)
				addToCart(editedProduct);
			else if (editors != null)
				nextEditor(editedProduct);
		}
	}

	private void onCenterButton() {
		// In the account view the centre button returns to the catalogue; everywhere else it means
		// ATRÁS.
		if (currentView instanceof AccountView) {
			if (currentView.canLeave(false))
				showCatalogue();
		} else {
			back();
		}
	}

	private void onRightPartialButton() {
		// In the cart this saves without sending; in a pack view it finishes the pack like the
		// left button.
		if (currentView instanceof CartView) {
			if (currentView.canLeave(true))
				saveCartOrder(false);
		} else if (currentView instanceof PackView && currentView.canLeave(true)) {
			addToCart(editedProduct);
		}
	}

	private void onRightTotalButton() {
		// Only an explicit SÍ clears the cart; NO or closing the alert keeps it.
		Optional<ButtonType> result = showAlert(Alert.AlertType.CONFIRMATION, "Cancelar pedido", "Se borrará el pedido actual",
				"¿Quieres continuar?");
		if (result.isPresent() && result.get().getButtonData() == ButtonData.YES)
			clearCart();
	}

	// Guarda el pedido del carrito en la carpeta de preparación (y lo pone en cola de envío)
	private void saveCartOrder(boolean send) {
		// While saving is true a second request is ignored.
		if (saving)
			return;
		FxProgressDialog dlg = new FxProgressDialog(stage, "Guardar pedido");
		SaveCartOrderTask task = new SaveCartOrderTask(this, send);
		// The task's result is read after show returns; anything other than TRUE leaves the cart
		// and the view unchanged.
		dlg.show(task, true);
		// La tarea ya ha vaciado el carrito; si falla, el carrito se conserva
		if (!Boolean.TRUE.equals(task.getValue()))
			return;
		// A fresh, empty cart order is loaded before the orders list is shown.
		loadOrder();
		showOrders();
	}

	// Resumen del pedido para confirmarlo y pagarlo
	private void confirmOrder() {
		// The cart view must accept moving forward before the summary opens.
		if (!currentView.canLeave(true))
			return;
		SummaryView summary = new SummaryView(defaultScale);
		summary.setTitle("Confirmación Pedido");
		summary.setParent(currentView);
		summary.setOrder(currentOrder);
		summary.setListener(closed -> {
			// Closing the summary with true saves the order and queues it for sending.
			if (closed)
				saveCartOrder(true);
		});
		// The summary opens in its own window owned by the main stage, not in the centre of root.
		summary.show(stage);
	}
}
