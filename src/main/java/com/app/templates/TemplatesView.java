package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.download.FileUtils;
import com.download.XmlDocument;
import com.fx.thumbnail.FxProgressDialog;
import com.image.ImageUtils;
import com.ralrezo.CurvedText;
import com.ralrezo.ImagePane;
import com.ralrezo.MaskTemplate;
import com.ralrezo.Product;
import com.ralrezo.ProductInfo;
import com.ralrezo.ProductOption;
import com.ralrezo.ProductOrder;
import com.ralrezo.SelectableGroup;
import com.ralrezo.TemplateElement;
import com.zenveza.tuple.FillPattern;
import com.zenveza.tuple.Triple;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import org.w3c.dom.Node;

/**
 * Editor de plantillas (editor de tipo TEMPLATES): el cliente elige una familia de plantillas,
 * una plantilla para cada hueco de la familia, pone sus fotos y edita sus textos. Al continuar,
 * las plantillas y sus hojas (vista previa y JPG) se guardan en la carpeta del pedido y se
 * asignan a la opción del producto que nombra el editor.
 * <p>
 * Uso: {@code new TemplatesView(model)}, {@link #setEditor(Product, ProductInfo, File)}, {@code getPane()},
 * {@code onEnter()} y, al pulsar SIGUIENTE, {@code canLeave(true)}.
 */
public final class TemplatesView extends AbstractView {

	// Milímetros por punto tipográfico: las plantillas se miden en mm y las fuentes en puntos
	private static final double PT_MM = 25.4D / 72D;
	// Tamaño del lienzo de edición, lado mayor de la vista previa y resolución de la hoja
	private static final double CANVAS_W = 640D, CANVAS_H = 480D, PREVIEW_PX = 800D, SHEET_DPI = 150D;

	// Controles de edición (usados por los listeners del paquete)
	Spinner<Double> marginSpinner, angleSpinner, curveRadiusSpinner;
	ComboBox<Boolean> curveWiseCombo;
	ComboBox<OptionDefinition> familyCombo;
	private Spinner<Double> sizeSpinner;
	private ComboBox<String> fontCombo;
	TextField textField;
	private ColorPicker colorPicker;
	private CheckBox curvedCheck;
	private VBox textBox, rulesBox;
	private StackPane canvasHolder, sheetPane;
	private BorderPane mainPane;

	// Estado de la carga y de la familia elegida
	volatile boolean busy = false;
	OptionDefinition currentGroup = null;
	List<OptionDefinition> groups = new ArrayList<>();

	// Carpetas, ficheros y estado del guardado
	File orderFolder = null, folder = null;
	String baseName = null;
	volatile String errorMessage = null;
	ArrayList<File> templateFiles = new ArrayList<>();
	/**
	 * Stays -1 when the editor's maxCrop attribute is missing or unparsable; a family replaces it
	 * only with a value of 0 or more.
	 */
	double maxCrop = -1D;
	volatile boolean cropAccepted = false;
	private volatile boolean saved = false;
	/**
	 * Margin of the sheet in mm, read by the save task outside the JavaFX thread.
	 */
	private volatile double margin = 0D;

	// Producto y editor que se editan
	private Product product;
	private ProductInfo editor;

	// Plantilla abierta en el lienzo y sus elementos dibujados
	int currentIndex = -1;
	MaskTemplate currentTemplate = null;
	private double scale = 1D;
	/**
	 * Insertion order follows the template layers, so openTemplate selects the first text of layer
	 * 1.
	 */
	private final Map<ImagePane, TemplateElement> images = new LinkedHashMap<>();
	private final Map<CurvedText, TemplateElement> texts = new LinkedHashMap<>();
	private SelectableGroup selectedNode = null;
	private TemplateElement selected = null;
	/**
	 * True while select() copies an element into the controls, so the refresh listeners do not
	 * write half-loaded values back.
	 */
	private boolean syncing = false;

	/**
	 * Crea una instancia de esta clase.
	 * @param model Fichero de opciones del laboratorio.
	 */
	public TemplatesView(XmlDocument model) {
		super(model);
		if (ATLmanager.debugMode) System.out.println(">>Generada Vista TemplatesView con ID " + this.getInstanceId());
	}

	@Override
	public final String getPageName() { return "TemplatesView"; }

	/**
	 * Establece el producto y su editor de plantillas, y la carpeta del pedido donde se guardan.
	 * Lee las familias de plantillas del producto y, si la opción del editor ya tiene plantillas
	 * (producto de la cesta), las copia a la carpeta de trabajo para seguir editándolas.
	 */
	public final void setEditor(Product product, ProductInfo editor, File cartFolder) {
		this.product = product;
		this.editor = editor;
		this.orderFolder = cartFolder;
		// A failure is only logged here; canLeave checks the folder again before saving.
		if (cartFolder != null && !cartFolder.isDirectory() && !cartFolder.mkdirs())
			System.err.println("No se puede crear la carpeta del pedido: " + cartFolder.getAbsolutePath());
		// The working folder is created once and kept across later calls.
		if (folder == null && (folder = FileUtils.createTempDirectory()) == null)
			System.err.println("No se puede crear la carpeta de trabajo del editor de plantillas");

		// Familias de plantillas del producto para este editor
		groups = new ArrayList<>();
		Node pnode = model.findNodeInPath("/LabConfig/EditorData/Products/Product", product.getId(), null);
		if (pnode != null) {
			for (Node n : model.selectNodes("/TemplateGroups/TemplateGroup", pnode)) {
				String ed = model.getAttribute(n, "editor");
				// A family without an editor attribute applies to every editor.
				if (ed == null || ed.equals(editor.getId()))
					groups.add(OptionDefinition.fromXml(model, n));
			}
		}
		maxCrop = parseDouble(editor.getAttribute("maxCrop"), -1D);

		// Plantillas ya asignadas al producto
		templateFiles = new ArrayList<>();
		ProductOption option = product.findOption(editor.getId());
		if (option != null && option.getTemplates() != null && folder != null) {
			for (Object obj : option.getTemplates()) {
				MaskTemplate t = (MaskTemplate) obj;
				// With several templates, the margin of the last one wins.
				margin = t.getMargin(); // El margen de la hoja se guarda con las plantillas
				String base = t.getBaseName();
				// The sheet JPG and the preview PNG are skipped because saving regenerates them.
				for (File f : t.getFiles())
					if (f.isFile() && !f.getName().equals(base + ".jpg") && !f.getName().endsWith("__PREVIEW.png"))
						FileUtils.copyFile(f, new File(folder, f.getName()));
				// The list points at the copies in the working folder, so editing never touches
				// the cart files.
				templateFiles.add(new File(folder, t.getTemplateFile().getName()));
			}
		}
	}

	// Método que se ejecutará cuando se navegue al fragmento de esta página.
	@Override
	public final void onEnter() {
		// familyCombo and the other controls from createPane are used below.
		getPane();
		fireTopBarUpdate(true, true, true, true, true, true);
		updateButtons();
		// Las familias se cargan una sola vez; al volver se conserva la edición
		if (familyCombo.getItems().isEmpty() && !busy)
			startLoad();
	}

	private void updateButtons() {
		// A null entry is a family rule whose template has not been prepared yet.
		boolean ready = !templateFiles.isEmpty() && !templateFiles.contains(null);
		fireBottomButtonsShow(ready, "SIGUIENTE", getParent() != null, "ATRÁS", false, "", false, "");
	}

	// Comprueba si se puede salir de la página; hacia delante guarda las plantillas.
	@Override
	public final boolean canLeave(boolean forward) {
		// Going back is always allowed; going forward is refused while a load runs.
		if (!forward) return true;
		if (busy) return false;

		if (templateFiles.isEmpty() || templateFiles.contains(null)) {
			FxProgressDialog.showAlert(AlertType.WARNING, "Plantillas", "Plantillas no elegidas",
					"Elige un tipo de plantillas para el producto.", null, dialogStyleSheet, null, ATLmanager.primaryStage);
			return false;
		}
		if (orderFolder == null || (!orderFolder.isDirectory() && !orderFolder.mkdirs())) {
			FxProgressDialog.showAlert(AlertType.ERROR, "Guardar plantillas", "Carpeta no válida.",
					"No se encuentra la carpeta del pedido donde guardar las plantillas", null, dialogStyleSheet, null, ATLmanager.primaryStage);
			return false;
		}
		// Edits on the open canvas must reach their working file before the save task reads it.
		storeCurrent();

		// Nombre final de los ficheros en la carpeta del pedido: P<n>_<EDITOR>_
		baseName = targetPrefix() + editorRest() + "_";
		errorMessage = null;
		saved = false;
		cropAccepted = false;
		FxProgressDialog dialog = new FxProgressDialog(window(), "Guardar plantillas");
		Task<?> saveTask = new SaveTemplatesTask(this, dialog);
		// errorMessage and saved are read right after this call, so it must return only once the
		// task has ended.
		dialog.show(saveTask, true);
		if (errorMessage != null) {
			System.err.println("ERROR: " + errorMessage);
			FxProgressDialog.showAlert(AlertType.ERROR, "Guardar plantillas", "Error al guardar las plantillas",
					errorMessage, null, dialogStyleSheet, null, ATLmanager.primaryStage);
			return false;
		}
		// 'saved' queda a false si el cliente rechazó un recorte o se canceló el guardado
		return saved;
	}

	// Crea un nodo con el diseño del editor.
	@Override
	@SuppressWarnings("unchecked")
	public final Pane createPane() {
		// Familias y reglas
		familyCombo = new ComboBox<>();
		familyCombo.setPromptText("Elige un tipo de plantillas");
		familyCombo.setMaxWidth(Double.MAX_VALUE);
		familyCombo.valueProperty().addListener((o, a, def) -> selectGroup(def));
		rulesBox = new VBox(6);

		// Controles del texto seleccionado
		textField = new TextField();
		fontCombo = new ComboBox<>(FXCollections.observableArrayList(Font.getFamilies()));
		fontCombo.setCellFactory(new CellFactory(this));
		fontCombo.setMaxWidth(Double.MAX_VALUE);
		// Size in points; the default of 24 matches the fallback in placeText.
		sizeSpinner = newSpinner(4D, 300D, 24D, 1D);
		colorPicker = new ColorPicker(Color.BLACK);
		curvedCheck = new CheckBox("Texto curvo");
		curvedCheck.selectedProperty().addListener(new ButtonStateListener(this));
		curveRadiusSpinner = newSpinner(5D, 1000D, 100D, 5D);
		curveRadiusSpinner.focusedProperty().addListener(new CounterChangeListener(this));
		curveWiseCombo = new ComboBox<>(FXCollections.observableArrayList(true, false));
		curveWiseCombo.setConverter(new DirectionConverter(this));
		curveWiseCombo.setValue(true);
		// Curve controls stay disabled until a curved text is selected; select() sets them per
		// element.
		curveRadiusSpinner.setDisable(true);
		curveWiseCombo.setDisable(true);
		angleSpinner = newSpinner(-180D, 180D, 0D, 5D);
		angleSpinner.focusedProperty().addListener(new AngleFocusListener(this));
		// Starts at the margin read by setEditor, so setEditor must run before the pane is built.
		marginSpinner = newSpinner(0D, 50D, margin, 1D);
		marginSpinner.focusedProperty().addListener(new MarginFocusListener(this));

		// Cualquier cambio de los controles refresca la plantilla
		TemplateRefreshListener refresh = new TemplateRefreshListener(this);
		textField.textProperty().addListener(refresh);
		fontCombo.valueProperty().addListener(refresh);
		sizeSpinner.valueProperty().addListener(refresh);
		colorPicker.valueProperty().addListener(refresh);
		curveRadiusSpinner.valueProperty().addListener(refresh);
		curveWiseCombo.valueProperty().addListener(refresh);
		angleSpinner.valueProperty().addListener(refresh);
		marginSpinner.valueProperty().addListener(refresh);

		textBox = new VBox(4, new Label("Texto"), textField, new Label("Fuente"), fontCombo, new Label("Tamaño (pt)"), sizeSpinner,
				new Label("Color"), colorPicker, new Label("Giro (grados)"), angleSpinner, curvedCheck,
				new Label("Radio (mm)"), curveRadiusSpinner, new Label("Sentido"), curveWiseCombo);
		// Enabled by select() only while a text element is selected.
		textBox.setDisable(true);

		Label title = new Label("PLANTILLAS");
		VBox controls = new VBox(8, title, familyCombo, rulesBox, new Label("TEXTO SELECCIONADO"), textBox,
				new Label("Margen de la hoja (mm)"), marginSpinner);
		controls.setId("buttons-box");
		controls.setPadding(new Insets(10));
		controls.setPrefWidth(260);
		ScrollPane controlsScroll = new ScrollPane(controls);
		controlsScroll.setFitToWidth(true);

		// Lienzo de la plantilla
		canvasHolder = new StackPane(new Label("Elige un tipo de plantillas"));
		canvasHolder.setId("templates-canvas");
		canvasHolder.setAlignment(Pos.CENTER);

		mainPane = new BorderPane(canvasHolder);
		mainPane.setId("templates-main-pane");
		mainPane.setRight(controlsScroll);
		return mainPane;
	}

	private static Spinner<Double> newSpinner(double min, double max, double value, double step) {
		Spinner<Double> spinner = new Spinner<>(new DoubleSpinnerValueFactory(min, max, value, step));
		spinner.setEditable(true);
		return spinner;
	}

	// Carga de familias y reglas (LoadTemplatesTask)

	private void startLoad() {
		// Set before the dialog opens so selectGroup, chooseTemplate and canLeave ignore input
		// during the load.
		busy = true;
		FxProgressDialog dialog = new FxProgressDialog(window(), "Cargar plantillas");
		Task<?> task = new LoadTemplatesTask(this, dialog);
		// La tarea no restablece 'busy' si se cancela o falla: lo hace la vista al terminar
		task.stateProperty().addListener((o, a, state) -> {
			if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED)
				loadFinished();
		});
		dialog.show(task, false);
	}

	private void loadFinished() {
		busy = false;
		// Plantillas del producto sin familia elegida: una fila por plantilla
		if (currentGroup == null && rulesBox.getChildren().isEmpty()) {
			for (int i = 0; i < templateFiles.size(); i++)
				addRow("Plantilla " + (i + 1), null, i);
		}
		// A template is opened automatically only when none is open and the first slot is ready.
		if (currentIndex < 0 && !templateFiles.isEmpty() && templateFiles.get(0) != null)
			openTemplate(0);
		else if (groups.isEmpty() && templateFiles.isEmpty())
			canvasHolder.getChildren().setAll(new Label("No hay plantillas disponibles para este producto"));
		updateButtons();
	}

	// Entrada de una familia en el selector de familias (hilo de JavaFX)
	final void addFamily(OptionDefinition def) {
		familyCombo.getItems().add(def);
	}

	// Selector de plantilla para una regla de la familia elegida (hilo de trabajo)
	final void createNewCombo(OptionId rule) {
		// The group is captured now; a later selectGroup must not change the rule index used
		// below.
		final OptionDefinition group = currentGroup;
		final int index = group.getRules().indexOf(rule);
		// File copying for the default alternative runs here, off the JavaFX thread; index 0
		// matches the combo's initial selection.
		prepareRule(group, index, rule.getTemplates().get(0));
		FxProgressDialog.runOnFxThread(() -> {
			ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(rule.getTemplateLabels()));
			// Selected before the listener is added, so this does not trigger chooseTemplate.
			combo.getSelectionModel().select(0);
			// The selected index is used rather than the label, so duplicate labels still pick the
			// right template.
			combo.valueProperty().addListener((o, a, b) -> chooseTemplate(rule, index, combo.getSelectionModel().getSelectedIndex()));
			addRow(rule.getLabel(), combo, index);
		});
	}

	private void addRow(String label, ComboBox<String> combo, int index) {
		Button edit = new Button("editar");
		edit.setOnAction(e -> {
			// Saves the open template first so switching rows keeps its edits.
			storeCurrent();
			openTemplate(index);
		});
		HBox row = combo != null ? new HBox(4, combo, edit) : new HBox(4, edit);
		rulesBox.getChildren().add(new VBox(2, new Label(label), row));
	}

	// Elige una familia: descarta las plantillas de trabajo y carga sus reglas
	private void selectGroup(OptionDefinition def) {
		// Re-selecting the current family is ignored; otherwise it would delete the working files
		// below.
		if (busy || def == null || def == currentGroup) return;
		currentGroup = def;
		if (def.getMaxCrop() >= 0D) maxCrop = def.getMaxCrop();
		closeTemplate();
		rulesBox.getChildren().clear();
		// Only top-level files are removed; extracted packages under _packages survive.
		File[] old = folder.listFiles(File::isFile);
		for (File f : old != null ? old : new File[0])
			f.delete();
		templateFiles = new ArrayList<>();
		// One empty slot per rule; SIGUIENTE stays hidden until prepareRule has filled them all.
		for (int i = 0; i < def.getRules().size(); i++)
			templateFiles.add(null);
		startLoad();
	}

	// Cambia la plantilla de una regla por otra alternativa
	private void chooseTemplate(OptionId rule, int index, int alternative) {
		// A cleared selection gives -1.
		if (busy || alternative < 0) return;
		// The open template is saved before its files are replaced.
		storeCurrent();
		closeTemplate();
		prepareRule(currentGroup, index, rule.getTemplates().get(alternative));
		openTemplate(index);
	}

	// Copia la plantilla 'templateId' del paquete de la familia a la carpeta de trabajo como plantilla 'index'
	private void prepareRule(OptionDefinition group, int index, String templateId) {
		// The package is extracted on demand; if that fails, the copy below finds nothing to copy.
		File pkg = packageDir(group);
		if (!new File(pkg, templateId + ".template").isFile()) {
			try {
				preloadTemplateGroup(group.getPackageName(), group.getLabel(), hasProductId());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// With workPrefix PX_ and editor PX_TEMPLATES, index 1 gives PX_TEMPLATES_02.
		String base = String.format("%s_%02d", workPrefix() + editorRest(), index + 1);
		// Removes the previous alternative's files for this slot, including its copied photos.
		File[] old = folder.listFiles((File f) -> f.isFile() && f.getName().startsWith(base));
		for (File f : old != null ? old : new File[0])
			f.delete();
		// Files named after the template id are renamed to the slot name: T1.template becomes
		// PX_TEMPLATES_02.template, and T1_a.jpg becomes PX_TEMPLATES_02_a.jpg.
		File[] files = pkg.listFiles((File f) -> f.isFile() && (f.getName().startsWith(templateId + ".") || f.getName().startsWith(templateId + "_")));
		for (File f : files != null ? files : new File[0])
			FileUtils.copyFile(f, new File(folder, base + f.getName().substring(templateId.length())));
		templateFiles.set(index, new File(folder, base + ".template"));
	}

	/**
	 * Precarga el paquete de plantillas de una familia en la carpeta de trabajo: lo descomprime si
	 * existe en {@code <catálogo>/templates/[<producto>/]} y, si no trae plantillas, las genera
	 * desde su definición en el fichero de opciones.
	 */
	final void preloadTemplateGroup(String zipName, String label, boolean productSpecific) throws IOException {
		OptionDefinition def = null;
		// If several families share a package name, the last one wins.
		for (OptionDefinition g : groups)
			if (g.getPackageName().equals(zipName)) def = g;
		if (def == null) return;
		File dir = packageDir(def);
		File[] present = dir.listFiles((File f) -> f.getName().endsWith(".template"));
		// Templates already extracted are reused.
		if (present != null && present.length > 0) return; // ya precargado
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("No se puede crear la carpeta de plantillas " + dir.getAbsolutePath());

		File templatesDir = new File(ATLmanager.catalogueDir(), "templates");
		// A product-specific package is preferred; the general one is the fallback.
		File zip = new File(productSpecific ? new File(templatesDir, product.getId()) : templatesDir, zipName);
		if (!zip.isFile()) zip = new File(templatesDir, zipName);
		if (zip.isFile()) {
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
					// Folders inside the zip are dropped, so a later entry with the same file name
					// replaces an earlier one.
					if (!entry.isDirectory())
						Files.copy(in, new File(dir, new File(entry.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		present = dir.listFiles((File f) -> f.getName().endsWith(".template"));
		// Without .template files in the package, templates are generated from the family
		// definition.
		if (present == null || present.length == 0) {
			int count = def.writeTemplates(dir);
			if (ATLmanager.debugMode) System.out.println(">> DEBUG >> Plantillas generadas para '" + label + "': " + count);
		}
	}

	// El editor está ligado a un producto: sus paquetes pueden ser propios del producto
	final boolean hasProductId() {
		return product != null && product.getId() != null && !product.getId().isEmpty();
	}

	private File packageDir(OptionDefinition def) {
		// Packages live in a subfolder so the top-level cleanups in selectGroup and prepareRule
		// leave them alone.
		return new File(new File(folder, "_packages"), def.getKey());
	}

	// Lienzo de edición

	// Abre la plantilla 'index' en el lienzo
	private void openTemplate(int index) {
		closeTemplate();
		MaskTemplate t = new MaskTemplate(templateFiles.get(index));
		if (!t.load()) {
			canvasHolder.getChildren().setAll(new Label("No se puede cargar la plantilla " + (index + 1)));
			return;
		}
		currentIndex = index;
		currentTemplate = t;
		// Pixels per mm that fit the mask into 640x480: a 200x100 mm mask gives min(3.2, 4.8) =
		// 3.2, drawn at 640x320.
		scale = Math.min(CANVAS_W / t.getMaskWidth(), CANVAS_H / t.getMaskHeight());
		Group layer = new Group(new Rectangle(t.getMaskWidth() * scale, t.getMaskHeight() * scale, Color.WHITE));
		Group guides = new Group();

		// Drawing order is photos, then the mask over them, then the texts on top.
		for (TemplateElement e : (List<TemplateElement>) t.getLayer(0)) {
			ImagePane pane = new ImagePane(e.getWidth() * scale, e.getHeight() * scale);
			pane.setPosition(e.getPosX() * scale, e.getPosY() * scale);
			if (e.getSource() != null && new File(e.getSource()).isFile() && pane.loadImage(new File(e.getSource()), false)) {
				if (e.getRotation() != 0) pane.setRotation(e.getRotation());
				pane.setViewport(e.getCropRectangle());
			}
			// Each newly chosen photo is copied next to the working template.
			pane.setImageChangeListener(file -> copyImage(e, file));
			pane.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> select(pane, e));
			images.put(pane, e);
			layer.getChildren().add(pane);
			// The guides group is added after the layer, so it is drawn above the mask and texts.
			guides.getChildren().add(pane.getContent());
		}
		addMask(layer, t, scale);
		for (TemplateElement e : (List<TemplateElement>) t.getLayer(1)) {
			e.setRotation((float) e.getOpacity()); // al cargar, el giro del texto queda en 'opacity'
			// MaskTemplate.save() necesita fuente y color en todos los textos
			if (e.getFillStyle() == null) e.setFillStyle(new FillPattern("Arial", 24, 0));
			if (e.getColor() == null) e.setColor(new Triple(0, 0, 0));
			CurvedText text = new CurvedText();
			placeText(text, e, scale);
			text.addEnterHandler(ev -> select(text, e));
			texts.put(text, e);
			layer.getChildren().add(text);
			guides.getChildren().add(text.getContent());
		}
		sheetPane = new StackPane(new Group(layer, guides));
		sheetPane.setStyle("-fx-background-color: white; -fx-effect: dropshadow(gaussian, gray, 8, 0, 0, 0);");
		// Sized to its content, so the margin padding appears as a white border around the sheet.
		sheetPane.setMaxSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);
		applyMargin();
		canvasHolder.getChildren().setAll(sheetPane);
		if (!texts.isEmpty()) {
			CurvedText first = texts.keySet().iterator().next();
			select(first, texts.get(first));
		}
	}

	private void closeTemplate() {
		currentIndex = -1;
		currentTemplate = null;
		images.clear();
		texts.clear();
		selectedNode = null;
		selected = null;
		if (textBox != null) textBox.setDisable(true);
		// Both controls exist only after createPane.
		if (canvasHolder != null) canvasHolder.getChildren().clear();
	}

	// Selecciona un elemento del lienzo y pasa sus valores a los controles
	private void select(SelectableGroup node, TemplateElement e) {
		if (selectedNode != null) selectedNode.setSelected(false);
		selectedNode = node;
		selected = e;
		node.setSelected(true);
		boolean isText = node instanceof CurvedText;
		textBox.setDisable(!isText);
		if (!isText) return;
		// The setters below fire the refresh listeners, which return early while this flag is set.
		syncing = true;
		try {
			FillPattern fp = e.getFillStyle();
			textField.setText(e.getText());
			fontCombo.setValue(fp != null ? fp.getName() : "Arial");
			sizeSpinner.getValueFactory().setValue(fp != null ? (double) fp.getSize() : 24D);
			colorPicker.setValue(colorOf(e));
			angleSpinner.getValueFactory().setValue((double) e.getRotation());
			// The element's spacing holds the curve radius in mm; 0 or less falls back to 100.
			curveRadiusSpinner.getValueFactory().setValue(e.getSpacing() > 0 ? e.getSpacing() : 100D);
			// isVisible holds the clockwise direction and isTransparent holds the curved flag.
			curveWiseCombo.setValue(e.isVisible());
			curvedCheck.setSelected(e.isTransparent());
			curveRadiusSpinner.setDisable(!e.isTransparent());
			curveWiseCombo.setDisable(!e.isTransparent());
		} finally {
			syncing = false;
		}
	}

	// Aplica los controles de estilo al texto seleccionado y lo vuelve a dibujar.
	final void applyTextStyle() {
		if (busy || syncing || !(selectedNode instanceof CurvedText) || selected == null) return;
		TemplateElement e = selected;
		FillPattern fp = e.getFillStyle();
		String font = fontCombo.getValue() != null ? fontCombo.getValue() : "Arial";
		// Stored as whole points.
		int size = (int) Math.round(sizeSpinner.getValue());
		e.setFillStyle(new FillPattern(font, size, fp != null ? fp.getStyle() : 0));
		e.setFontDetails(font, Integer.toString(size), Integer.toString(fp != null ? fp.getStyle() : 0));
		e.setText(textField.getText() != null ? textField.getText() : "");
		Color c = colorPicker.getValue() != null ? colorPicker.getValue() : Color.BLACK;
		// Channels are scaled from 0..1 to 0..255, so 0.5 becomes 128.
		e.setColor(new Triple((int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255), (int) Math.round(c.getBlue() * 255)));
		e.setRotation(angleSpinner.getValue().floatValue());
		// The angle is also kept in opacity, which load-time code copies back into the rotation.
		e.setOpacity(angleSpinner.getValue());
		e.setTransparent(curvedCheck.isSelected());
		e.setSpacing(curveRadiusSpinner.getValue());
		// No direction chosen counts as clockwise.
		e.setVisible(curveWiseCombo.getValue() == null || curveWiseCombo.getValue());
		placeText((CurvedText) selectedNode, e, scale);
	}

	// Refresca la plantilla con los valores actuales de los controles.
	static void refresh(TemplatesView v) {
		v.applyTextStyle();
		v.applyMargin();
	}

	private void applyMargin() {
		margin = marginSpinner != null && marginSpinner.getValue() != null ? marginSpinner.getValue() : 0D;
		// The padding is the margin in pixels: 5 mm at scale 3.2 gives 16 px.
		if (sheetPane != null) sheetPane.setPadding(new Insets(margin * scale));
	}

	// Copia la foto elegida junto a la plantilla de trabajo como <plantilla>_<elemento>.<ext>
	private void copyImage(TemplateElement e, File file) {
		// Template PX_TEMPLATES_01.template with element foto1 gives the base
		// PX_TEMPLATES_01_foto1.
		String base = FileUtils.stripExtension(templateFiles.get(currentIndex).getName()) + "_" + e.getName();
		// The element's earlier photo is deleted in any of the three extensions, matched
		// case-insensitively; the base name is matched literally.
		File[] old = folder.listFiles((File f) -> f.getName().matches("\\Q" + base + "\\E\\.(?i)(jpg|jpeg|png)"));
		for (File f : old != null ? old : new File[0])
			f.delete();
		File dest = new File(folder, base + "." + FileUtils.getExtension(file.getName()).toLowerCase());
		// The source changes only if the copy succeeds.
		if (FileUtils.copyFile(file, dest)) e.setSource(dest.getAbsolutePath());
	}

	// Guarda la plantilla abierta (recortes de las fotos y textos) en su fichero de trabajo
	private void storeCurrent() {
		if (currentTemplate == null || currentIndex < 0) return;
		for (Map.Entry<ImagePane, TemplateElement> entry : images.entrySet()) {
			ImagePane pane = entry.getKey();
			// Empty holes keep whatever crop they already had.
			if (pane.getFile() == null) continue;
			Rectangle2D r = pane.getOriginalViewport();
			// The crop is stored in pixels of the original photo, rounded to integers.
			entry.getValue().setCropRotation(pane.getRotation(), (int) Math.round(r.getMinX()), (int) Math.round(r.getMinY()),
					(int) Math.round(r.getWidth()), (int) Math.round(r.getHeight()));
		}
		// The margin travels with every template; setEditor reads it back.
		currentTemplate.setMargin((float) margin);
		if (!currentTemplate.save(templateFiles.get(currentIndex)))
			System.err.println("No se puede guardar la plantilla " + templateFiles.get(currentIndex).getAbsolutePath());
	}

	// Guardado (SaveTemplatesTask)

	final void setMaxCrop(double maxCrop) {
		this.maxCrop = maxCrop;
	}

	// El cliente no acepta el recorte: se vuelve a la edición de la plantilla.
	final void attemptRefresh(boolean reopen) {
		// Called from the save task, so the reopen runs on the JavaFX thread.
		saved = false;
		FxProgressDialog.runOnFxThread(() -> {
			int index = currentIndex;
			if (reopen && index >= 0) {
				storeCurrent();
				openTemplate(index);
			}
		});
	}

	/**
	 * Genera la vista previa ({@code <nombre>__PREVIEW.png}) y la hoja ({@code <nombre>.jpg}) de cada
	 * plantilla guardada en la carpeta del pedido, y asigna las plantillas a la opción del editor.
	 */
	final void generateSheets(ArrayList<File> files) {
		for (File file : files) {
			MaskTemplate t = new MaskTemplate(file);
			if (!t.load()) {
				// The first failure stops the loop; nothing is assigned and saved stays false.
				errorMessage = "No se puede cargar la plantilla " + file.getAbsolutePath();
				return;
			}
			// Sheet size in mm, with the margin on both sides.
			double w = t.getMaskWidth() + 2 * margin, h = t.getMaskHeight() + 2 * margin;
			BufferedImage[] sheets = new BufferedImage[2];
			// Snapshots need the JavaFX thread; the sheets are read right after, so both must be
			// rendered when this call returns.
			FxProgressDialog.runOnFxThread(() -> {
				// Longest side of 800 px: 210x110 mm gives 800/210 ≈ 3.81 px/mm, or about 800x419
				// px.
				sheets[0] = renderTemplate(t, PREVIEW_PX / Math.max(w, h), margin);
				// 150 dpi is about 5.906 px/mm, so 210 mm becomes about 1240 px.
				sheets[1] = renderTemplate(t, SHEET_DPI / 25.4D, margin);
			});
			try {
				ImageIO.write(sheets[0], "png", new File(t.getPreviewPngPath()));
			} catch (IOException | RuntimeException e) {
				errorMessage = "No se puede guardar la vista previa " + t.getPreviewPngPath();
				return;
			}
			if (!ImageUtils.saveAsJpeg(sheets[1], t.getJpgPath(), 0.9F, (int) SHEET_DPI)) {
				errorMessage = "No se puede guardar la hoja " + t.getJpgPath();
				return;
			}
		}
		// Valor de la opción: el grupo de ficheros P<n>_<EDITOR>
		String group = baseName.substring(0, baseName.length() - 1);
		// The value is baseName without its trailing underscore: P3_TEMPLATES_ gives P3_TEMPLATES.
		product.setOptionValue(editor.getId(), group, model);
		if (!product.setOptionTemplates(editor.getId(), files)) {
			errorMessage = "No se pueden asignar las plantillas al producto";
			return;
		}
		// Set only after every sheet is written and the templates are assigned.
		saved = true;
	}

	// Dibujo de plantillas

	/**
	 * Dibuja la plantilla a 's' píxeles por mm con un margen blanco, y devuelve la imagen.
	 * Debe llamarse en el hilo de JavaFX.
	 */
	static BufferedImage renderTemplate(MaskTemplate t, double s, double margin) {
		// The white background covers the whole sheet, margins included.
		Group root = new Group(new Rectangle((t.getMaskWidth() + 2 * margin) * s, (t.getMaskHeight() + 2 * margin) * s, Color.WHITE));
		Group layer = new Group();
		// Content is shifted by the margin so it sits inside the white border.
		layer.setTranslateX(margin * s);
		layer.setTranslateY(margin * s);
		for (TemplateElement e : (List<TemplateElement>) t.getLayer(0))
			layer.getChildren().add(drawImage(e, s));
		addMask(layer, t, s);
		for (TemplateElement e : (List<TemplateElement>) t.getLayer(1)) {
			// Changes the elements of t, copying the stored angle into the rotation.
			e.setRotation((float) e.getOpacity());
			CurvedText text = new CurvedText();
			placeText(text, e, s);
			layer.getChildren().add(text);
		}
		root.getChildren().add(layer);
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.WHITE);
		// The viewport clips the snapshot to the sheet; anything outside it is cut off.
		params.setViewport(new Rectangle2D(0, 0, (t.getMaskWidth() + 2 * margin) * s, (t.getMaskHeight() + 2 * margin) * s));
		WritableImage snap = root.snapshot(params, null);
		int width = (int) snap.getWidth(), height = (int) snap.getHeight();
		int[] pixels = new int[width * height];
		snap.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	// Foto de un elemento con su recorte y giro; sin foto, un hueco en blanco
	private static javafx.scene.Node drawImage(TemplateElement e, double s) {
		double w = e.getWidth() * s, h = e.getHeight() * s;
		// Unreadable photos, and a reported width of 0, give a blank hole.
		int[] size = e.getSource() != null ? ImageUtils.getImageSize(e.getSource()) : null;
		if (size == null || size[0] == 0) {
			Rectangle blank = new Rectangle(w, h, Color.web("#f2f2f2"));
			blank.relocate(e.getPosX() * s, e.getPosY() * s);
			return blank;
		}
		// Loaded at most 2000x2000 with its ratio kept; k converts the crop from original to
		// loaded pixels (4000 px wide gives k = 0.5).
		Image img = new Image(new File(e.getSource()).toURI().toString(), 2000, 2000, true, true);
		double k = img.getWidth() / size[0];
		// At 90 or 270 degrees the fit width and height are swapped so the rotated view fills the
		// hole.
		boolean turned = Math.round(e.getRotation()) % 180 != 0;
		double fw = turned ? h : w, fh = turned ? w : h;
		Rectangle2D crop = e.getCropRectangle();
		// Without a stored crop, fitRectangle2D picks the viewport from the whole image and the
		// frame.
		Rectangle2D viewport = crop.getWidth() > 0 && crop.getHeight() > 0
				? new Rectangle2D(crop.getMinX() * k, crop.getMinY() * k, crop.getWidth() * k, crop.getHeight() * k)
				: FxProgressDialog.fitRectangle2D(new Rectangle2D(0, 0, img.getWidth(), img.getHeight()), new Rectangle2D(0, 0, fw, fh));
		ImageView view = new ImageView(img);
		view.setViewport(viewport);
		view.setFitWidth(fw);
		view.setFitHeight(fh);
		view.setRotate(e.getRotation());
		// Rotation is about the center, so the view is offset: a 100x60 hole gives a 60x100 view
		// moved by +20 and -20, which turns back onto the hole.
		view.setLayoutX(e.getPosX() * s + (turned ? (fh - fw) / 2 : 0));
		view.setLayoutY(e.getPosY() * s - (turned ? (fh - fw) / 2 : 0));
		return view;
	}

	// Máscara de la plantilla (<plantilla>.png), encima de las fotos
	private static void addMask(Group layer, MaskTemplate t, double s) {
		File mask = t.getMaskFile();
		if (mask != null && mask.isFile()) {
			// The mask ignores the mouse so clicks reach the photo panes beneath it.
			ImageView view = new ImageView(new Image(mask.toURI().toString()));
			view.setFitWidth(t.getMaskWidth() * s);
			view.setFitHeight(t.getMaskHeight() * s);
			view.setMouseTransparent(true);
			layer.getChildren().add(view);
		}
	}

	// Dibuja un texto en su caja, centrado, con su fuente, color, giro y curvatura
	private static void placeText(CurvedText text, TemplateElement e, double s) {
		FillPattern fp = e.getFillStyle();
		String name = fp != null ? fp.getName() : "Arial";
		// A size of 0 or less falls back to 24 pt.
		double size = fp != null && fp.getSize() > 0 ? fp.getSize() : 24D;
		int style = fp != null ? fp.getStyle() : 0;
		// Style bit 1 means bold and bit 2 italic. Points become pixels: 24 pt is 8.47 mm, or
		// about 27 px at scale 3.2.
		text.setFont(Font.font(name, (style & 1) != 0 ? FontWeight.BOLD : FontWeight.NORMAL,
				(style & 2) != 0 ? FontPosture.ITALIC : FontPosture.REGULAR, size * PT_MM * s));
		text.setFill(colorOf(e));
		text.setText(e.getText() != null ? e.getText() : "");
		text.setTextAlignment(e.getTextAlignment());
		// Radius in pixels, never below 1.
		text.setRadius(Math.max(1D, e.getSpacing() * s));
		text.setClockwise(e.isVisible());
		text.setCurved(e.isTransparent());
		// Se centra lo visible: el texto recto o los caracteres sobre el arco
		javafx.geometry.Bounds b = text.getBoundsInLocal();
		// The bounds are taken before the angle is applied, so centering uses the unrotated text.
		text.setPosition(e.getPosX() * s + (e.getWidth() * s - b.getWidth()) / 2 - b.getMinX(),
				e.getPosY() * s + (e.getHeight() * s - b.getHeight()) / 2 - b.getMinY());
		text.setAngle(e.getRotation());
	}

	private static Color colorOf(TemplateElement e) {
		Triple c = e.getColor();
		// Channels are clamped because Color.rgb rejects values outside 0..255.
		return c != null ? Color.rgb(Math.max(0, Math.min(255, c.first)), Math.max(0, Math.min(255, c.second)),
				Math.max(0, Math.min(255, c.third))) : Color.BLACK;
	}

	// Utilidades

	// Parte del id del editor tras su prefijo: PX_TEMPLATES -> TEMPLATES
	private String editorRest() {
		String id = editor.getId();
		// An id without an underscore is returned whole.
		return id.substring(id.indexOf('_') + 1);
	}

	// Prefijo de los ficheros de trabajo: el del producto si ya está en la cesta, si no PX_
	private String workPrefix() {
		return product.getCategoryId() > 0 ? product.getOptionPrefix() : "PX_";
	}

	// Prefijo final en la carpeta del pedido: el del producto o el siguiente libre del pedido
	private String targetPrefix() {
		if (product.getCategoryId() > 0) return product.getOptionPrefix();
		ProductOrder order = new ProductOrder(model);
		// The next free product index is read from the cart order file.
		order.loadOrder(new File(ATLmanager.getConfig().getCartFolder(), order.getFileName()));
		return "P" + order.nextProductIndex() + "_";
	}

	private Window window() {
		// Null until the pane is shown in a window.
		return mainPane != null && mainPane.getScene() != null ? mainPane.getScene().getWindow() : null;
	}

	private static double parseDouble(String s, double def) {
		try {
			return s != null ? Double.parseDouble(s) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
