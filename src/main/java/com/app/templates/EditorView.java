package com.app.templates;

import com.download.FileUtils;
import com.download.XmlDocument;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.OptionFile;
import com.ralrezo.Product;
import com.ralrezo.ProductAttribute;
import com.ralrezo.ProductInfo;
import com.ralrezo.ProductOption;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;
import org.w3c.dom.Node;

/**
 * Editor de productos MODEL3D: imágenes y textos personalizados (opciones IMAGE_&lt;id&gt; y TEXT_&lt;id&gt;
 * de CustomImages y CustomTexts) y texturas de los atributos del producto. Los ficheros se preparan
 * en {@link #tempDir} y {@link MoveFilesTask} los mueve a la carpeta de la cesta ({@link #workDir}).
 * No hay visor 3D: el modelo del atributo 'model3d' solo se nombra.
 */
public final class EditorView extends AbstractView {
	/**
	 * Prefix for the editor's lookups in the options document.
	 */
	private static final String EDITOR_DATA = "/LabConfig/EditorData/";

	// Nodos del panel principal
	private BorderPane mainPane = null;
	private VBox form = null;

	// Estado que usan MoveFilesTask y SearchHandler
	File tempDir = null, workDir = null;
	Product product = null;
	ProductInfo editor = null;
	String errorMessage = null;

	// Campos por id de imagen/texto personalizado y por id de atributo
	final Map<String, TextField> imageFields = new LinkedHashMap<>();
	final Map<String, TextField> textFields = new LinkedHashMap<>();
	final Map<String, TextField> textureFields = new LinkedHashMap<>();
	final Map<String, VBox> textureResults = new LinkedHashMap<>();
	private final Map<String, Label> textureLabels = new LinkedHashMap<>();
	private File initialDirectory = null;

	/**
	 * Crea una instancia de esta clase.
	 * @param model Documento de opciones que se pasa a la vista base.
	 */
	public EditorView(XmlDocument model) {
		super(model);
		if (ATLmanager.debugMode) System.out.println(">>Generada Vista EditorView con ID " + this.getInstanceId());
	}

	@Override
	public final String getPageName() { return "EditorView"; }

	/**
	 * Establece el producto, su editor MODEL3D y la carpeta de la cesta donde se guardan los ficheros.
	 */
	public void setEditor(Product product, ProductInfo editor, File cartFolder) {
		this.product = product;
		this.editor = editor;
		this.workDir = cartFolder;
		// A failure here is only logged; canLeave checks the folder again before saving.
		if (workDir != null && !workDir.isDirectory() && !workDir.mkdirs())
			System.err.println("[EditorView.setEditor] No se puede crear la carpeta de trabajo: " + workDir);
		// Las texturas compatibles se calculan al refrescar el atributo
		if (product != null && product.getAttributes() != null)
			for (Object o : product.getAttributes()) {
				ProductAttribute attr = (ProductAttribute) o;
				// An attribute is refreshed only when it has no textures yet.
				if (attr.getTextures().isEmpty()) attr.refresh(model, product);
			}
		// form is null until createPane, which fills the form itself.
		if (form != null) fillForm();
	}

	@Override
	public final void onEnter() {
		fireTopBarUpdate(true, true, true, true, true, true);
		try {
			// A missing or bad last directory is ignored; chooseImage only uses it if it still
			// exists.
			initialDirectory = new File(ATLmanager.getConfig().getLastDirectory());
		} catch (Exception e) { }
		// SIGUIENTE appears only with a product and an editor, and ATRÁS only when there is a view
		// to return to.
		fireBottomButtonsShow(product != null && editor != null, "SIGUIENTE", getParent() != null, "ATRÁS", false, "", false, "");
	}

	@Override
	public final Pane createPane() {
		mainPane = new BorderPane();
		mainPane.setId("editor-pane");
		ScrollPane scroll = new ScrollPane(form = new VBox(8));
		scroll.setFitToWidth(true);
		mainPane.setCenter(scroll);
		fillForm();
		return mainPane;
	}

	// Construye el formulario: aviso de vista previa, imágenes, textos y texturas
	private void fillForm() {
		// The maps are cleared so ids from a previous product don't linger.
		form.getChildren().clear();
		imageFields.clear(); textFields.clear(); textureFields.clear(); textureResults.clear(); textureLabels.clear();
		if (product == null) return;
		String title = editor != null && !editor.getTitle().isEmpty() ? editor.getTitle() : product.getDescription();
		Label titleLabel = new Label(title == null ? "" : title.toUpperCase());
		titleLabel.setId("editor-title");
		String model3d = editor != null ? editor.getAttribute("model3d") : null;
		form.getChildren().addAll(titleLabel, new Label("Vista previa 3D no disponible"
				+ (model3d != null ? " (modelo: " + model3d + ")" : "") + "."));

		List<String> required = requiredIds();
		for (String id : customIds("CustomImages/CustomImage")) {
			String optionId = "IMAGE_" + id;
			TextField field = newField("Ruta de la imagen");
			ProductOption opt = product.findOption(optionId);
			// Only the name of the first file is shown.
			if (opt != null && opt.hasFiles()) field.setText(((OptionFile) opt.getFiles().get(0)).getName());
			Button choose = new Button("elegir imagen...");
			choose.setOnAction(e -> chooseImage(field));
			imageFields.put(id, field);
			form.getChildren().add(row(optionLabel(optionId, required), field, choose));
		}
		for (String id : customIds("CustomTexts/CustomText")) {
			String optionId = "TEXT_" + id;
			TextField field = newField("Texto");
			ProductOption opt = product.findOption(optionId);
			if (opt != null && opt.getTextValue() != null) field.setText(opt.getTextValue());
			textFields.put(id, field);
			form.getChildren().add(row(optionLabel(optionId, required), field));
		}
		if (product.getAttributes() != null)
			for (Object o : product.getAttributes()) {
				ProductAttribute attr = (ProductAttribute) o;
				TextField search = newField("Buscar textura (Intro)");
				VBox results = new VBox(4);
				results.setId("texture-results");
				search.setOnAction(new SearchHandler(this, search, attr.getId(), results));
				Label current = new Label();
				textureFields.put(attr.getId(), search);
				textureResults.put(attr.getId(), results);
				textureLabels.put(attr.getId(), current);
				String name = attr.getDescription() != null ? attr.getDescription() : attr.getId();
				form.getChildren().addAll(row(new Label(name + ":"), current, search), results);
				// An empty search lists every recommended texture at once.
				searchTextures("", attr.getId(), results, false);
			}
	}

	private static HBox row(javafx.scene.Node... nodes) {
		return new HBox(8, nodes);
	}

	private static TextField newField(String prompt) {
		TextField field = new TextField();
		field.setPromptText(prompt);
		HBox.setHgrow(field, Priority.ALWAYS);
		return field;
	}

	// Etiqueta con la descripción de la opción; las requeridas llevan asterisco
	private Label optionLabel(String optionId, List<String> required) {
		ProductOption def = new ProductOption(optionId);
		def.loadFrom(model);
		// The required list holds full option ids (IMAGE_x, TEXT_x), not bare ids.
		return new Label(def.getLabel() + (required.contains(optionId) ? " *" : "") + ":");
	}

	// Ids de las imágenes o textos personalizados definidos en el fichero de opciones
	private List<String> customIds(String path) {
		List<String> ids = new ArrayList<>();
		// Entries without an id are skipped.
		for (Node node : model.selectNodes(EDITOR_DATA + path, null)) {
			String id = model.getAttribute(node, "id");
			if (id != null && !id.isEmpty()) ids.add(id);
		}
		return ids;
	}

	// Opciones requeridas por el editor (atributo 'required', separadas por ';')
	private List<String> requiredIds() {
		String req = editor != null ? editor.getAttribute("required") : null;
		if (req == null) return new ArrayList<>();
		try {
			// If expansion fails or returns null, the raw string is used. split drops trailing
			// empties: "a;b;" gives [a, b], while ";a" gives ["", a].
			String expanded = ProductOrder.expandPlaceholders(req, product, model);
			if (expanded != null) req = expanded;
		} catch (Exception e) { }
		return new ArrayList<>(Arrays.asList(req.split(";")));
	}

	private void chooseImage(TextField field) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Elegir imagen");
		chooser.getExtensionFilters().add(new ExtensionFilter("Imágenes", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG"));
		if (initialDirectory != null && initialDirectory.isDirectory()) chooser.setInitialDirectory(initialDirectory);
		File file = chooser.showOpenDialog(mainPane.getScene() != null ? mainPane.getScene().getWindow() : null);
		if (file != null) {
			field.setText(file.getAbsolutePath());
			initialDirectory = file.getParentFile();
		}
	}

	// Descripción de una textura en TextureGroups (o su id sin el prefijo del grupo)
	private String textureDescription(String textureId) {
		// For example, "WOOD_OAK" looks in group "WOOD" and falls back to "OAK". Without '_', pos
		// is -1, so the whole id is used for both the lookup and the fallback.
		int pos = textureId.indexOf('_');
		Node group = model.findNodeInPath(EDITOR_DATA + "TextureGroups/Group", pos > 0 ? textureId.substring(0, pos) : textureId, null);
		Node node = group != null ? model.findNodeInPath("/Textures/Texture", textureId, group) : null;
		String desc = node != null ? model.getAttribute(node, "description") : null;
		return desc != null ? desc : textureId.substring(pos + 1);
	}

	/**
	 * Rellena 'container' con las texturas del atributo 'attributeId' cuya descripción contiene 'text'.
	 * Pulsar una de ellas la asigna como valor del atributo.
	 * @param all true para buscar entre todas las texturas compatibles; false, entre las recomendadas.
	 * @return Número de texturas encontradas.
	 */
	int searchTextures(String text, String attributeId, VBox container, boolean all) {
		container.getChildren().clear();
		ProductAttribute attr = product != null ? product.findAttribute(attributeId) : null;
		if (attr == null) return 0;
		// Falls back to all textures when the attribute has no recommended ones.
		List source = all || attr.getFilteredTextures().isEmpty() ? attr.getTextures() : attr.getFilteredTextures();
		String needle = text == null ? "" : text.trim().toLowerCase();
		for (Object o : source) {
			String textureId = (String) o, desc = textureDescription(textureId);
			// Case-insensitive substring match on the description, not the id.
			if (!needle.isEmpty() && !desc.toLowerCase().contains(needle)) continue;
			Button b = new Button(desc);
			// The id is stored as userData so a click can re-mark every button; the placeholder
			// label never matches.
			b.setUserData(textureId);
			b.setMaxWidth(Double.MAX_VALUE);
			b.setId(textureId.equals(attr.getValue()) ? "texture-selected" : "texture");
			b.setOnAction(e -> {
				product.updateAttribute(attributeId, textureId, desc);
				for (javafx.scene.Node n : container.getChildren())
					n.setId(textureId.equals(n.getUserData()) ? "texture-selected" : "texture");
				updateTextureLabel(attributeId);
			});
			container.getChildren().add(b);
		}
		if (container.getChildren().isEmpty()) container.getChildren().add(new Label("No hay texturas que coincidan."));
		updateTextureLabel(attributeId);
		// Only buttons are counted, so the "no match" label gives 0.
		return (int) container.getChildren().stream().filter(n -> n instanceof Button).count();
	}

	private void updateTextureLabel(String attrId) {
		ProductAttribute attr = product.findAttribute(attrId);
		Label label = textureLabels.get(attrId);
		if (label != null && attr != null && attr.getValue() != null) label.setText(textureDescription(attr.getValue()));
	}

	// Prefijo de los ficheros en la carpeta temporal, el mismo que busca MoveFilesTask
	private String tempPrefix() {
		// Must match the prefix MoveFilesTask looks for. It is the product prefix when the global
		// label is empty or the product is a pack part, otherwise "PX_".
		return Product.getGlobalLabel() == "" || product.isPackComponent() ? product.getOptionPrefix() : "PX_";
	}

	/**
	 * Al avanzar guarda las imágenes y textos: los prepara en la carpeta temporal, los mueve a la cesta con
	 * MoveFilesTask y actualiza las opciones IMAGE_/TEXT_ del producto.
	 */
	@Override
	public final boolean canLeave(boolean forward) {
		// Going back never saves anything.
		if (!forward || product == null) return true;
		this.errorMessage = null;
		// Comprueba las imágenes elegidas
		for (Map.Entry<String, TextField> e : imageFields.entrySet()) {
			String path = e.getValue().getText();
			// An empty path means no image, not an error.
			if (path != null && !path.trim().isEmpty() && !new File(path.trim()).isFile())
				return showError("Imagen no encontrada", path);
		}
		// Avisa si faltan opciones requeridas
		for (String req : requiredIds()) {
			// 6 and 5 are the lengths of "IMAGE_" and "TEXT_". Other required ids are not checked
			// here. Only the first missing one prompts, and Continuar skips the rest.
			TextField f = req.startsWith("IMAGE_") ? imageFields.get(req.substring(6))
					: req.startsWith("TEXT_") ? textFields.get(req.substring(5)) : null;
			if (f != null && (f.getText() == null || f.getText().trim().isEmpty())) {
				List buttons = Arrays.asList(new ButtonType("Continuar", ButtonData.YES), new ButtonType("Cancelar", ButtonData.NO));
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Diseño incompleto",
						"Faltan imágenes o textos obligatorios",
						"Si continuas, el producto quedará incompleto y no podrás enviarlo al laboratorio hasta que lo completes. ¿Quieres continuar igualmente?",
						buttons, AbstractView.dialogStyleSheet, null, ATLmanager.primaryStage);
				if (!(result.isPresent() && ((ButtonType) result.get()).getButtonData() == ButtonData.YES)) return false;
				break;
			}
		}
		if (workDir == null || (!workDir.isDirectory() && !workDir.mkdirs()))
			return showError("Carpeta no válida.", "No se encuentra la carpeta de trabajo donde guardar las imágenes");
		// Prepara los ficheros en la carpeta temporal con un sufijo único
		Map<String, String> images = new LinkedHashMap<>();
		try {
			// The temp folder is reused between attempts and emptied each time, so MoveFilesTask
			// only sees this attempt's files.
			if (tempDir == null || !tempDir.isDirectory()) {
				tempDir = FileUtils.createTempDirectory();
				if (tempDir == null) tempDir = Files.createTempDirectory("atl3d").toFile();
				tempDir.deleteOnExit();
			}
			for (File old : tempDir.listFiles()) Files.deleteIfExists(old.toPath());
			// Eight characters of a random UUID make each save's names unique, so new files don't
			// collide with earlier ones in the cart.
			String pfx = tempPrefix(), token = UUID.randomUUID().toString().substring(0, 8);
			for (Map.Entry<String, TextField> e : imageFields.entrySet()) {
				String path = e.getValue().getText();
				if (path == null || path.trim().isEmpty()) continue;
				File src = new File(path.trim());
				// For example, "Foto.JPG" with key "front" and token "1a2b3c4d" gives
				// "IMAGE_front_1a2b3c4d.jpg", written as pfx + that name.
				String ext = src.getName().contains(".") ? src.getName().substring(src.getName().lastIndexOf('.')) : "";
				String rest = "IMAGE_" + e.getKey() + "_" + token + ext.toLowerCase();
				Files.copy(src.toPath(), new File(tempDir, pfx + rest).toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Only the part after the prefix is kept, because the moved file may carry a
				// different P prefix.
				images.put(e.getKey(), rest);
			}
			for (Map.Entry<String, TextField> e : textFields.entrySet()) {
				String text = e.getValue().getText();
				if (text != null && !text.trim().isEmpty())
					Files.write(new File(tempDir, pfx + "TEXT_" + e.getKey() + "_" + token + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception ex) {
			// Any error here skips the move and all option updates.
			this.errorMessage = "Error al preparar los ficheros: " + ex.getMessage();
		}
		// Mueve los ficheros a la cesta (el diálogo se cierra al terminar la tarea)
		if (errorMessage == null) {
			Window owner = mainPane != null && mainPane.getScene() != null ? mainPane.getScene().getWindow() : ATLmanager.primaryStage;
			FxProgressDialog dialog = new FxProgressDialog(owner, "Guardar diseño");
			// The loop below reads workDir, so it relies on the task having finished when show
			// returns.
			dialog.show(new MoveFilesTask(this, dialog), true);
		}
		// Asigna las opciones de imagen con el fichero ya movido
		for (String id : imageFields.keySet()) {
			String rest = images.get(id);
			// Also stops on an error set during the move.
			if (errorMessage != null) break;
			// A cleared field removes the option.
			if (rest == null) { product.removeOption("IMAGE_" + id); continue; }
			// The name starts with 'P', then word characters, '_' and the quoted rest. For
			// example, "P3_IMAGE_front_1a2b3c4d.jpg" matches rest "IMAGE_front_1a2b3c4d.jpg", and
			// so does "PX_…". Pattern.quote keeps the dot literal.
			File[] moved = workDir.listFiles(f -> f.getName().matches("P\\w*?_" + java.util.regex.Pattern.quote(rest)));
			if (moved == null || moved.length == 0) {
				this.errorMessage = "No se ha podido mover la imagen " + id + " a la carpeta de la cesta";
				break;
			}
			String name = moved[0].getName(), optionId = "IMAGE_" + id;
			// The prefix is cut off and the option id appended: "P3_IMAGE_front_1a2b3c4d.jpg"
			// gives "P3_IMAGE_front".
			product.setOptionValue(optionId, name.substring(0, name.length() - rest.length()) + optionId, model);
			OptionFile label = new OptionFile();
			label.setName(moved[0].getAbsolutePath());
			label.setCopies(1);
			product.setOptionFiles(optionId, new ArrayList(Arrays.asList(label)));
		}
		// Images assigned before the failing one keep their new values.
		if (errorMessage != null) {
			System.err.println("ERROR: " + errorMessage);
			return showError("Error al guardar el diseño", errorMessage);
		}
		// Asigna los textos
		for (Map.Entry<String, TextField> e : textFields.entrySet()) {
			String text = e.getValue().getText();
			// Texts are stored trimmed; blank removes the option.
			if (text == null || text.trim().isEmpty()) product.removeOption("TEXT_" + e.getKey());
			else product.setOptionValue("TEXT_" + e.getKey(), text.trim(), model);
		}
		// The last directory is saved only after a successful forward leave.
		if (initialDirectory != null && ATLmanager.getConfig() != null) ATLmanager.getConfig().setLastDirectory(initialDirectory.getAbsolutePath());
		return true;
	}

	// Muestra un error de guardado; siempre devuelve false
	private boolean showError(String head, String content) {
		FxProgressDialog.showAlert(AlertType.ERROR, "Guardar diseño", head, content, null, AbstractView.dialogStyleSheet, null, null);
		return false;
	}
}
