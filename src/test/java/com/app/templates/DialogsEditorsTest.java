package com.app.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.fx.thumbnail.Thumbnail;
import com.ralrezo.OptionFile;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import javafx.application.Platform;
import javafx.collections.SetChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Dimension2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Editores que abre el controlador: editor de imagen de las copias, copias, opciones y cambio de tamaño de un producto, y packs.
 */
class DialogsEditorsTest {

	@TempDir
	File dir;

	Dialogs app;
	private Stage stage;
	private BorderPane root;
	private AtlConfig config;
	private int angle;
	private Rectangle frame;

	@AfterEach
	void close() throws Exception {
		if (stage != null)
			FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(stage); stage.close(); return null; });
	}

	// Arranca la ventana principal como ATLmanager; con 'print', el carrito tiene unas copias 10x15 con una foto
	void start(boolean print) throws Exception {
		// No lab server is started for these tests; the config only needs an address.
		config = FxTestSupport.configIn(dir, "localhost:1");
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		config.setDisableFirstOrderMessage(true);
		if (print) {
			OptionFile photo = photo(new File(config.getCartFolder(), "P1_COPIES_foto.jpg"));
			// Both fields are set by a test before start(). Their defaults are 0 and null, meaning
			// no rotation and no crop.
			photo.setAngle(angle);
			photo.setFrame(frame);
			ProductOrder order = FxTestSupport.printOrder(FxTestSupport.sampleOptions(), photo);
			// The order file is written before the window starts, so the cart loads it from disk.
			order.writeOrderFile(new File(config.getCartFolder(), order.getFileName()), config.toUserData());
		}
		stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			// Assigned before app.start, inside the same FX job.
			ATLmanager.primaryStage = s;
			app = new Dialogs();
			app.start(s);
			return s;
		});
		root = (BorderPane) stage.getScene().getRoot();
		// start() returns only once the catalogue is the centre pane.
		MainWindowTest.waitFor(() -> root.getCenter() != null && "catalogue-main-pane".equals(root.getCenter().getId()));
	}

	// Foto apaisada de una copia
	static OptionFile photo(File file) throws Exception {
		// 300x200 makes the photo landscape. RGB without alpha is a type the JPEG writer accepts.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
		OptionFile label = new OptionFile();
		label.setName(file.getAbsolutePath());
		label.setCopies(1);
		return label;
	}

	// Pulsa un botón sin esperar (puede abrir una alerta modal)
	static void fire(Node button) {
		// runLater does not wait. A button that opens a modal alert would block onFx until the
		// alert is closed.
		Platform.runLater(() -> ((Button) button).fire());
	}

	Node bottomButton(String text) throws Exception {
		// Only visible buttons count, because a hidden button may carry the same text.
		MainWindowTest.waitFor(() -> root.getBottom().lookupAll(".button").stream()
				.anyMatch(n -> text.equals(((Button) n).getText()) && n.isVisible()));
		return FxTestSupport.onFx(() -> root.getBottom().lookupAll(".button").stream()
				.filter(n -> text.equals(((Button) n).getText()) && n.isVisible()).findFirst().get());
	}

	Node find(String selector) throws Exception {
		MainWindowTest.waitFor(() -> root.getCenter().lookup(selector) != null);
		return FxTestSupport.onFx(() -> root.getCenter().lookup(selector));
	}

	// Abre desde el carrito la edición del primer producto
	void editFirstProductOfTheCart() throws Exception {
		fire(FxTestSupport.onFx(() -> root.getTop().lookupAll(".button").stream()
				.filter(n -> ((Button) n).getText().startsWith("CARRITO")).findFirst().get()));
		fire(find(".edit-button"));
		find("#product-title");
	}

	// Pulsa el botón 'data' de las alertas ("Sí", "Aceptar"...) hasta que se interrumpe
	static Thread answer(ButtonData data) {
		// The window list is copied because firing a dialog button closes its window and changes
		// the list.
		Thread t = new Thread(() -> {
			while (true) {
				Platform.runLater(() -> {
					for (Window w : new ArrayList<>(Window.getWindows()))
						if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
							DialogPane pane = (DialogPane) w.getScene().getRoot();
							for (ButtonType type : pane.getButtonTypes())
								if (type.getButtonData() == data)
									((Button) pane.lookupButton(type)).fire();
						}
				});
				// An interrupt that arrives outside the sleep only sets the flag, and the next
				// sleep throws at once. Either way the thread ends.
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
		});
		// Daemon, so a thread that is never interrupted does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private String orderFile() throws Exception {
		// Read as Cp1252, the same charset CartViewTest uses for the order file.
		return new String(Files.readAllBytes(new File(config.getCartFolder(), "order.lac").toPath()), "Cp1252");
	}

	@Test
	void theImageEditorsRotationReachesTheOrderFile() throws Exception {
		start(true);
		editFirstProductOfTheCart();
		fire(bottomButton("SIGUIENTE"));
		// Se abre la foto en el editor de imagen cuando la miniatura ya tiene su encuadre
		com.fx.thumbnail.Thumbnail thumbnail = (com.fx.thumbnail.Thumbnail) find(".fx-thumbnail");
		// The editor is opened only once the thumbnail has its crop frame, so the rotation applies
		// to a loaded image.
		MainWindowTest.waitFor(() -> thumbnail.getCropFrame() != null);
		fire(thumbnail.lookup(".fx-thumbnail-bt-edit"));
		fire(find("#image-editor-button-cw"));
		fire(find("#image-editor-button-ok"));
		find(".fx-thumbnail");
		fire(bottomButton("SIGUIENTE"));
		find("#title-product");
		// One clockwise turn from angle 0 gives ROTATION=90.
		assertTrue(orderFile().contains("1_ROTATION=90"), orderFile());
	}

	@Test
	void aCropReadFromTheOrderFileIsSavedAgainWhenTheProductIsReopened() throws Exception {
		angle = 90;
		// A crop in fractions of the image. The order file must hold it back as 0.25;0.125;0.5;0.5
		// after the product is only reopened and passed through.
		frame = new Rectangle(0.25, 0.125, 0.5, 0.5);
		start(true);
		editFirstProductOfTheCart();
		fire(bottomButton("SIGUIENTE"));
		find(".fx-thumbnail");
		fire(bottomButton("SIGUIENTE"));
		find("#title-product");
		assertTrue(orderFile().contains("1_CROP=0.25;0.125;0.5;0.5"), orderFile());
		assertTrue(orderFile().contains("1_ROTATION=90"), orderFile());
	}

	@Test
	void aClickSelectsAPhotoOnTheFxThreadAndLeavesNoThreadBehind() throws Exception {
		start(true);
		editFirstProductOfTheCart();
		fire(bottomButton("SIGUIENTE"));
		Thumbnail photo = (Thumbnail) find(".fx-thumbnail");
		// Un clic selecciona la foto en el hilo de JavaFX, y el hilo que espera el doble clic no se queda
		CompletableFuture<Boolean> onFxThread = new CompletableFuture<>();
		FxTestSupport.onFx(() -> {
			photo.getPseudoClassStates().addListener((SetChangeListener<PseudoClass>) c -> {
				if (c.wasAdded() && "selected".equals(c.getElementAdded().getPseudoClassName()))
					onFxThread.complete(Platform.isFxApplicationThread());
			});
			// A single primary-button click with clickCount 1, fired on the FX thread.
			javafx.event.Event.fireEvent(photo, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		assertTrue(onFxThread.get(10, TimeUnit.SECONDS));
		assertTrue(photo.isSelected());
		// The private executor holds the thread that waits for a possible double click. A pool
		// size of 0 means that thread has ended.
		java.lang.reflect.Field executor = Thumbnail.class.getDeclaredField("executor");
		executor.setAccessible(true);
		ThreadPoolExecutor clicks = (ThreadPoolExecutor) executor.get(photo);
		MainWindowTest.waitFor(() -> clicks.getPoolSize() == 0);
	}

	@Test
	void aSizeChangeFollowedByNewPhotosLeavesTheProductComplete() throws Exception {
		start(true);
		editFirstProductOfTheCart();
		choose("SIZE", "SIZE_13x18");
		choose("SURFACE", "SURF_GLOSS");
		// Answers YES to any alert that SIGUIENTE raises after the size and surface change.
		Thread yes = answer(ButtonData.YES);
		fire(bottomButton("SIGUIENTE"));
		find("#add-images-hint-button");
		yes.interrupt();
		addPhoto("nueva.jpg");
		fire(bottomButton("SIGUIENTE"));
		find("#title-product");
		Product product = (Product) app.getCurrentOrder().getProducts().get(0);
		assertEquals("SIZE_13x18", product.getOptionValueText("SIZE"));
		assertTrue(product.validate(), product.getReadyMessage());
	}

	// Añade una foto nueva a las copias abiertas como lo hace la carga de imágenes
	private void addPhoto(String name) throws Exception {
		OptionFile photo = photo(new File(dir, name));
		CopiesView copies = (CopiesView) currentView();
		// addLoadedImage touches the view, so it runs on the FX thread.
		FxTestSupport.onFx(() -> { CopiesView.addLoadedImage(copies, photo, true); return null; });
	}

	// Termina la parte COPIAS del pack abierto con su nombre y una foto, y vuelve al pack
	private void fillCopiesPart(String name, String photoName) throws Exception {
		fire(find(".pack-product-add-button"));
		find("#product-title");
		FxTestSupport.onFx(() -> { ((TextField) root.getCenter().lookup(".option-value-field")).setText(name); return null; });
		fire(bottomButton("SIGUIENTE"));
		find("#add-images-hint-button");
		addPhoto(photoName);
		fire(bottomButton("SIGUIENTE"));
		find("#pack-pane");
	}

	// La vista que muestra la ventana principal
	AbstractView currentView() throws Exception {
		// currentView is private in Dialogs and is read by reflection.
		java.lang.reflect.Field current = Dialogs.class.getDeclaredField("currentView");
		current.setAccessible(true);
		return (AbstractView) current.get(app);
	}

	// Elige un valor de una opción como lo hace su lista desplegable
	private void choose(String optionId, String key) throws Exception {
		MainWindowTest.waitFor(() -> root.getCenter().lookupAll(".option-label").stream()
				.anyMatch(n -> optionId.equals(((com.ralrezo.ProductOption) n.getUserData()).getId())));
		FxTestSupport.onFx(() -> {
			OptionLabel label = (OptionLabel) root.getCenter().lookupAll(".option-label").stream()
					.filter(n -> optionId.equals(((com.ralrezo.ProductOption) n.getUserData()).getId())).findFirst().get();
			label.setSelectedKey(key);
			// Setting the key alone does not notify the view, so the listener is called as the
			// drop-down list would call it.
			label.valueListener.onValueSelected(key);
			return null;
		});
	}

	@Test
	void leavingAPackOrItsPartsKeepsOnlyWhatReachedTheOrder() throws Exception {
		start(false);
		Node catalogue = FxTestSupport.onFx(() -> root.getCenter());
		FxTestSupport.onFx(() -> {
			javafx.scene.control.TreeView tree = (javafx.scene.control.TreeView) catalogue.lookup(".tree-view");
			// The test relies on the third category of the catalogue tree holding "Pack copias y
			// taza".
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(2));
			return null;
		});
		Node picture = find(".catalogue-item-picture");
		FxTestSupport.onFx(() -> {
			javafx.event.Event.fireEvent(picture, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		assertEquals("Pack copias y taza", ((Label) find("#product-title")).getText());
		fire(bottomButton("SIGUIENTE"));
		find("#pack-pane");
		// Only the pack itself is in the order at this point.
		assertEquals(1, app.getCurrentOrder().getProducts().size());
		// Se abre una parte (COPIAS) y se vuelve sin terminarla: el pack sigue sin partes en el pedido
		fire(find(".pack-product-add-button"));
		assertEquals("Copias fotográficas", ((Label) find("#product-title")).getText());
		fire(bottomButton("ATRÁS"));
		find("#pack-pane");
		fire(bottomButton("ATRÁS"));
		MainWindowTest.waitFor(() -> root.getCenter().lookup("#pack-pane") == null);
		assertEquals("Pack copias y taza", ((Label) find("#product-title")).getText());
		assertTrue(app.getCurrentOrder().getProducts().isEmpty());

		// Con COPIAS terminada, ATRÁS desde el pack vuelve a las opciones del pack, no al editor de la parte
		fire(bottomButton("SIGUIENTE"));
		fillCopiesPart("Ana", "a.jpg");
		fire(bottomButton("ATRÁS"));
		assertEquals("Pack copias y taza", ((Label) find("#product-title")).getText());

		// TAZA abierta y dejada con ATRÁS sin llegar al pedido deja su hueco en el pack
		fire(bottomButton("SIGUIENTE"));
		find("#pack-pane");
		fire(find(".pack-product-add-button"));
		assertEquals("Taza personalizada", ((Label) find("#product-title")).getText());
		fire(bottomButton("ATRÁS"));
		find("#pack-pane");
		Product pack = (Product) app.getCurrentOrder().getProducts().get(0);
		// The order holds the pack and its finished COPIAS part. The mug, which was left
		// unfinished, adds nothing.
		assertEquals(2, app.getCurrentOrder().getProducts().size());
		// Only one slot of the pack is filled.
		assertEquals(1, pack.packContents.values().stream().filter(java.util.Objects::nonNull).count());

		// COPIAS quitada con el botón de su hueco sale del pedido y del carrito
		Thread yes = answer(ButtonData.YES);
		fire(find(".pack-product-remove-button"));
		MainWindowTest.waitFor(() -> app.getCurrentOrder().getProducts().size() == 1);
		yes.interrupt();
		// COPIAS was the second product of the order, so none of its P2_ files may remain in the
		// cart.
		assertEquals(0, config.getCartFolder().list((d, n) -> n.startsWith("P2_")).length);

		// TAZA antes que COPIAS: al escribirse el pedido las partes toman el orden de sus huecos y sus ficheros las siguen
		fire(FxTestSupport.onFx(() -> root.getCenter().lookupAll(".pack-product-pane").stream()
				.filter(n -> "GIFT".equals(((com.ralrezo.ProductClass) n.getUserData()).getId())).findFirst().get().lookup(".pack-product-add-button")));
		choose("COLOR", "COLOR_WHITE");
		fire(bottomButton("SIGUIENTE"));
		find("#editor-pane");
		EditorView editor = (EditorView) currentView();
		OptionFile mugPhoto = photo(new File(dir, "taza.jpg"));
		FxTestSupport.onFx(() -> {
			editor.imageFields.get("FRONT").setText(mugPhoto.getName());
			editor.textFields.get("FRONT").setText("Hola");
			return null;
		});
		fire(bottomButton("SIGUIENTE"));
		find("#pack-pane");
		fillCopiesPart("Eva", "e.jpg");
		fire(bottomButton("SIGUIENTE"));
		find("#title-product");
		java.util.regex.Matcher named = java.util.regex.Pattern.compile("\\d+_NAME=(.*)").matcher(orderFile());
		// Every file the order names must exist in the cart after the parts are renumbered.
		while (named.find())
			assertTrue(new File(config.getCartFolder(), named.group(1).trim()).isFile(), named.group(1));
		assertTrue(orderFile().contains("MAIN=2"), orderFile());
		// Exactly one text file with this prefix, so renumbering left no stale copy behind.
		assertEquals(1, config.getCartFolder().list((d, n) -> n.matches("P3_TEXT_FRONT_.*\\.txt")).length);
	}

	// Editor de imagen de 'photo' como lo abren las copias, tras 'setup'; con 'crop' nulo, una sola foto sin encuadre
	private Pane imageEditor(File photo, Rectangle crop, java.util.function.Consumer<ImageEditorView> setup) throws Exception {
		ImageEditorView editor = new ImageEditorView(FxTestSupport.sampleOptions());
		ArrayList images = new ArrayList();
		images.add(new ImageMarker(photo, crop, 0));
		// Without a crop the editor receives only the file, not an image list.
		if (crop != null)
			editor.setImages(images, 0);
		else
			editor.imageFile = photo;
		setup.accept(editor);
		return FxTestSupport.onFx(() -> { Pane pane = editor.getPane(); editor.onEnter(); return pane; });
	}

	@Test
	void theImageEditorFollowsWhatItsCallerAllows() throws Exception {
		// photo() stores the absolute path as the name.
		File photo = new File(photo(new File(dir, "foto.jpg")).getName());
		Rectangle crop = new Rectangle(0.1, 0.1, 0.5, 0.5);
		// Rotation and crop are locked while cancel is kept. The crop group then holds only the
		// frame.
		Pane locked = imageEditor(photo, crop, e -> { e.enableRotation(false); e.enableCrop(false); e.disableCancel(false); });
		Group lockedCrop = (Group) locked.lookup("#image-editor-crop-group");
		MainWindowTest.waitFor(() -> !lockedCrop.getChildren().isEmpty());
		assertTrue(locked.lookup("#image-editor-button-cw").isDisabled());
		assertTrue(locked.lookup("#image-editor-button-flip").isDisabled());
		assertEquals(1, lockedCrop.getChildren().size()); // el encuadre, sin asas
		assertNotNull(locked.lookup("#image-editor-button-cancel"));

		// Con el aspecto libre hay asas en las esquinas y en los lados
		Pane free = imageEditor(photo, crop, e -> e.lockAspect(false));
		Group freeCrop = (Group) free.lookup("#image-editor-crop-group");
		MainWindowTest.waitFor(() -> !freeCrop.getChildren().isEmpty());
		// 9 = the frame + 4 corner handles + 4 side handles.
		assertEquals(9, freeCrop.getChildren().size());

		// Una sola foto sin encuadre: "invertir encuadre" no falla
		Pane single = imageEditor(photo, null, e -> { });
		FxTestSupport.onFx(() -> { ((Button) single.lookup("#image-editor-button-flip")).fire(); return null; });
	}

	@Test
	void copiesWithoutBorderButtonsOrFrameTakeAndSelectAPhoto() throws Exception {
		// Called for its effect on the shared config; its return value is not needed.
		FxTestSupport.configIn(dir, "localhost:1");
		// Un borde por defecto sin modo de bordes, con marco de 10x15 y con marco nulo
		for (Dimension2D frame : new Dimension2D[] { new Dimension2D(152, 102), new Dimension2D(0, 0) }) {
			CopiesView copies = new CopiesView(FxTestSupport.sampleOptions());
			copies.setWorkFolder(dir, "P1_COPIES");
			copies.setCopiesList(new ArrayList());
			copies.setFrameSize(frame);
			copies.setDefaultBorder("WHITE");
			OptionFile photo = photo(new File(dir, "a.jpg"));
			com.fx.thumbnail.Thumbnail thumbnail = FxTestSupport.onFx(() -> {
				copies.getPane();
				CopiesView.addLoadedImage(copies, photo, true);
				com.fx.thumbnail.Thumbnail t = CopiesView.findThumbnailFor(copies, new File(photo.getName()));
				t.setSelected(true, false);
				return t;
			});
			assertTrue(thumbnail.isSelected());
		}
	}

	@Test
	void aChoiceLeftAloneByItsFilterOpensTheOptionsThatHangFromIt() throws Exception {
		FxTestSupport.configIn(dir, "localhost:1");
		// SURFACE, tras SIZE, sólo admite brillo en 13x18, y de él cuelga COLOR
		String xml = new String(getClass().getResourceAsStream("/com/digitalatl/atlmanager/LabConfig.xml").readAllBytes(), "UTF-8")
				.replace("<NeededOption id=\"SURFACE\" condition=\"SIZE == 'SIZE_13x18'\"/>\n          </NeededOption>",
						"</NeededOption><NeededOption id=\"SURFACE\"><OptionFilter id=\"F2\" condition=\"SIZE == 'SIZE_13x18'\" "
						+ "include=\"SURF_GLOSS\"/><NeededOption id=\"COLOR\"/></NeededOption>");
		XmlDocument options = new XmlDocument();
		options.load(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
		OptionsView view = new OptionsView(options);
		view.setProduct(new Product("PRINT", options));
		// applyCss needs the node in a scene. It also creates control skins, so lookupAll can
		// reach nodes inside controls.
		Pane pane = FxTestSupport.onFx(() -> { new javafx.scene.Scene(view.getPane()).getRoot().applyCss(); return view.getPane(); });
		FxTestSupport.onFx(() -> {
			OptionLabel size = (OptionLabel) pane.lookupAll(".option-label").stream()
					.filter(n -> "SIZE".equals(((com.ralrezo.ProductOption) n.getUserData()).getId())).findFirst().get();
			size.setSelectedKey("SIZE_13x18");
			size.valueListener.onValueSelected("SIZE_13x18");
			return null;
		});
		assertTrue(FxTestSupport.onFx(() -> pane.lookupAll(".option-label").stream()
				.anyMatch(n -> "COLOR".equals(((com.ralrezo.ProductOption) n.getUserData()).getId()))));
	}
}
