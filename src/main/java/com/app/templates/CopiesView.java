package com.app.templates;

import com.ralrezo.OptionFile;
import com.pelveno.PdfUtils;

import es.qualavex.ATLmanager.ATLmanager;

import com.download.FileUtils;
import com.download.XmlDocument;
import com.fx.thumbnail.ColumnType;
import com.fx.thumbnail.FxProgressDialog;
import com.fx.thumbnail.FileType;
import com.fx.thumbnail.Thumbnail;
import com.fx.thumbnail.ZoomSlider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Dimension2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public final class CopiesView extends BaseView {
	// Nodos del panel principal
    BorderPane mainPane = null;
    StackPane thumbnailsBox = null; private ScrollPane thumbnailsScroll = null;
    TilePane thumbnailsPanel = null;
    private Button addImagesHintButton = null;
    private Spinner copiesSpinner = null; Label copiesTotalLabel = null;
    private ToggleGroup borderGroup = null, adjustGroup = null;
    private ZoomSlider zoomSlider = null;

    File workFolder = null, initialDirectory = null;
    String prefix = null;
    List<OptionFile> copiesList = null;
    Dimension2D frameSize = null;
    int minCopies = 1; private int maxCopies = 0, batchSize = 0;
    boolean totalOnly = false;
    int minFiles = 1; private int maxFiles = 0;
    boolean lockFlag = false;
    private String acceptedFormats = "JPG", borderMode = null, defaultBorder = null;
    long thumbnailIdCounter = 0;
    boolean modified = false;
    String errorMessage = null;
    BooleanProperty jpegOnly = new SimpleBooleanProperty(false);
    
    // Listeners
    private ImageEditListener imageEditListener;
    private ItemUpdateListener updateListener;
    RefreshListener refreshListener;
    
    /**
     * Crea una instancia de esta clase.
     * @param document Documento que se pasa a la vista base.
     */
	public CopiesView(XmlDocument document) {
		super(document);
		if (ATLmanager.debugMode) System.out.println(">>Generada Vista CopiesView con ID "+this.getInstanceId());

        this.registerImage("PHOTO_ICON_M", "/com/digitalatl/atlmanager/img/Photo-Icon-M.png");
        this.registerImage("ADD_IMAGE_S", "/com/digitalatl/atlmanager/img/Add-Image-S.png");
        this.registerImage("REMOVE_IMAGE_S", "/com/digitalatl/atlmanager/img/Remove-Image-S.png");
        this.registerImage("SELECT_ALL_S", "/com/digitalatl/atlmanager/img/Select-All-S.png");
        this.registerImage("UNSELECT_ALL_S", "/com/digitalatl/atlmanager/img/Unselect-All-S.png");
        
		// These properties are set before any PDF is rendered. Any failure to set them is ignored.
		try {
			// Usa KCMS como gestor de color y la conversión CMYK en Java puro de PDFBox
			System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
			System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
		} catch (Throwable t) {};
	}
	
	/**
     * Devuelve el nombre de esta página.
     */
    @Override
    public final String getPageName() { return "CopiesView"; }

    /**
     * Método que se ejecutará cuando se navegue al fragmento de esta página.
     */
    @Override
    public final void onEnter() {
    	fireTopBarUpdate(true, true, true, true, true, true);
    	
    	// Establece el nodo central, mostrando el mensaje de "Añade tus fotos", si la lista de
    	// miniaturas está vacía
        if (thumbnailsPanel.getChildren().size() == 0) this.mainPane.setCenter(createNoImagesPane());
        
    	initializeThumbnailPanel();
    	
    	// Obtiene el directorio inicial para el selector de archivos de la configuración
    	try {
    		String dir = ATLmanager.getConfig().getLastDirectory();
    		if (dir != null) this.initialDirectory = new File(dir);
    	} catch (Exception e) { }
        
    	// Muestra los botones inferiores
        this.fireBottomButtonsShow(this.thumbnailsPanel.getChildren().size() > 0,
        		"SIGUIENTE", this.getParent() != null, "ATRÁS", false, null, false, null);
    }
    
    /**
     * Carga en el panel las copias existentes del producto.
     */
    private void initializeThumbnailPanel() {
    	// The copies can only be loaded once both the work folder and the prefix are set. A null
    	// copiesList loads nothing and reports nothing.
    	if (this.workFolder != null && this.prefix != null) {
    		if (this.copiesList != null) {
    			// The dialog owner is taken from mainPane's window, so this needs createPane to
    			// have run and the pane to be in a scene.
    			FxProgressDialog dialog = new FxProgressDialog(mainPane.getScene().getWindow(), "Cargar copias");
    			dialog.show(new ImageRefreshTask(this, dialog), false);
    		}
    	} else {
    		System.err.println("[CopiesView.initializeThumbnailPanel] Carpeta de trabajo no encontrada");
    	}
    }
    
    /**
     * Comprueba si se puede salir de la página.
     * @param topAction True si se deben validar y guardar las copias antes de salir.
     */
    @Override
    public final boolean canLeave(boolean topAction) {
    	// Valida y guarda las copias cuando se solicita
		if (topAction) {
			// Asegura que estén cumplidas las condiciones mínimas
			int copiesTotal = this.countCopies(), status = 1;
			List buttons = Arrays.asList(new ButtonType("Continuar", ButtonData.YES),
					new ButtonType("Cancelar", ButtonData.NO));
			String continueQuestion = "Si continuas, el producto quedará incompleto y no podrás enviarlo al laboratorio hasta que lo completes. ¿Quieres continuar igualmente?";
			// The rules are checked in this order and only the first one broken asks for
			// confirmation. A zero minCopies, maxCopies or batchSize turns its rule off.
			if (this.minCopies > 0 && copiesTotal < this.minCopies) {
				String message = "El producto necesita al menos "+this.minCopies+" copia"+(this.minCopies > 1? "s":"");
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Copias insuficientes", message, continueQuestion, buttons,
						BaseView.dialogStyleSheet, null, ATLmanager.primaryStage);
				status = result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonData.YES? 1:0;
			} else if (this.maxCopies > 0 && copiesTotal > this.maxCopies) {
				String message = "El producto admite como máximo "+this.maxCopies+" copia"+(this.maxCopies > 1? "s":"");
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Demasiadas copias", message, continueQuestion, buttons,
						BaseView.dialogStyleSheet, null, ATLmanager.primaryStage);
				status = result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonData.YES? 1:0;
			} else if (this.batchSize > 0 && copiesTotal % this.batchSize != 0) {
				String message = "El número de copias debe ser múltiplo de "+this.batchSize;
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Lote incompleto", message, continueQuestion, buttons,
						BaseView.dialogStyleSheet, null, ATLmanager.primaryStage);
				status = result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonData.YES? 1:0;
			} else if (this.thumbnailsPanel.getChildren().size() < this.minFiles) {
				String message = "El producto necesita al menos "+this.minFiles+" archivo"+(this.minFiles > 1? "s":"");
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Archivos insuficientes", message, continueQuestion, buttons,
						BaseView.dialogStyleSheet, null, ATLmanager.primaryStage);
				status = result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonData.YES? 1:0;
			} else if (this.maxFiles > 0 && this.thumbnailsPanel.getChildren().size() > this.maxFiles) {
				String message = "El producto admite como máximo "+this.maxFiles+" archivo"+(this.maxFiles > 1? "s":"");
				Optional result = FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Demasiados archivos", message, continueQuestion, buttons,
						BaseView.dialogStyleSheet, null, ATLmanager.primaryStage);
				status = result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonData.YES? 1:0;
			}
			// Si el estado es cero, no podrá salir de la página
			if (status == 0) return false;
			
            // Guarda las imágenes en el directorio de trabajo
            if (this.workFolder != null && this.workFolder.exists()) {
                if (this.prefix == null) {
                    Dialogs.showAlert(AlertType.ERROR, "Guardar imágenes",
                        "Prefijo no válido.", "No se encuentra el prefijo que asociar a las imágenes actuales");
                    return false;
                } else {
                	this.errorMessage = null;    // Mensaje de error de guardado del fichero, si surge algún problema
                    // errorMessage is cleared first and read right after show, so any value found
                    // comes from this save.
                    FxProgressDialog dialog = new FxProgressDialog(mainPane.getScene().getWindow(), "Guardar copias");
                    Task saveTask = new SaveImagesTask(this, dialog);
                    dialog.show(saveTask, true);
                    if (this.errorMessage != null) {
                        System.err.println("ERROR: " + this.errorMessage);
                        FxProgressDialog.showAlert(AlertType.ERROR, "Guardar copias", "Error al mover fichero",
                            this.errorMessage, null, null, null, null);
                    	return false;
                    }
                }
            } else {
                Dialogs.showAlert(AlertType.ERROR, "Guardar imágenes",
                    "Carpeta no válida.", "No se encuentra la carpeta de trabajo donde guardar las imágenes");
                return false;
            }        
            // Informa al Listener de que ha habido un cambio en las miniaturas
            if (updateListener != null) this.updateListener.onUpdate(this.copiesList, this.countCopies());
		}
        
		// Guarda el directorio por defecto del selector de archivos
        if (initialDirectory != null) ATLmanager.getConfig().setLastDirectory(initialDirectory.getAbsolutePath());
		
		return true;
	}
	
    /**
     * Crea un nodo con el diseño del formulario.
     * @return Ventana de la página principal del formulario.
     */
    @Override
    @SuppressWarnings("unchecked")
	public final Pane createPane() {
        VBox rightVBox = new VBox(); rightVBox.setMaxHeight(Double.MAX_VALUE);
        rightVBox.setId("buttons-box");

        try {
            HBox imagesTitleHBox = new HBox(); imagesTitleHBox.setId("images-title-box");
            Label imageTitleLabel = new Label("IMÁGENES");
            imagesTitleHBox.getChildren().add(imageTitleLabel);
            HBox.setHgrow(imageTitleLabel, Priority.ALWAYS);
            rightVBox.getChildren().add(imagesTitleHBox);

            FlowPane topButtonsBox = new FlowPane();
            topButtonsBox.setId("top-buttons-flow-pane");

            Button addImageButton = new Button();
            addImageButton.setText("añadir imágenes");
            Image addImage = this.getImage("ADD_IMAGE_S");
            if (addImage != null) addImageButton.setGraphic(new ImageView(addImage));
            addImageButton.setId("add-button");
            addImageButton.setOnAction((ActionEvent e) -> {
                this.openFileChooser();
            });
            topButtonsBox.getChildren().add(addImageButton);

            Button rmvButton = new Button();
            rmvButton.setText("eliminar imágenes");
            Image rmvButtonImage = this.getImage("REMOVE_IMAGE_S");
            if (rmvButtonImage != null) rmvButton.setGraphic(new ImageView(rmvButtonImage));
            rmvButton.setId("rmv-button");
            rmvButton.setOnAction((ActionEvent e) -> {
				// Mira cuántas miniaturas se han seleccionado
				ArrayList selectedThumbnails = new ArrayList();
				for (Node tp : thumbnailsPanel.getChildren()) {
					if (tp instanceof Thumbnail && ((Thumbnail)tp).isSelected()) {
						selectedThumbnails.add((Thumbnail)tp);
					}
				}

				// Solicita confirmación para el borrado
				String question = "¿Seguro que desea eliminar "+
						(selectedThumbnails.size() == 0? "todas las imágenes":"las imágenes seleccionadas")+"?";
				// An empty selection means every thumbnail is removed once confirmed.
				Optional result = Dialogs.showAlert(AlertType.CONFIRMATION, "Eliminar imágenes", "", question);
				if (result.isPresent() && ((ButtonType)result.get()).getButtonData() == ButtonType.YES.getButtonData()) {
					// Si es necesario, elimina las miniaturas individualmente
					if (selectedThumbnails.size() != 0) {
						for (Thumbnail t : (ArrayList<Thumbnail>)selectedThumbnails) {
							thumbnailsPanel.getChildren().remove(t);
						}
					} else thumbnailsPanel.getChildren().clear();
	                
	            	// Actualiza los botones inferiores
	    	        fireBottomButtonsShow(thumbnailsPanel.getChildren().size() > 0,
	    	        		"SIGUIENTE", getParent() != null, "ATRÁS", false, null, false, null);
		            this.modified = true;
				}
            });
            topButtonsBox.getChildren().add(rmvButton);

            Button selAllButton = new Button();
            selAllButton.setText("seleccionar todo");
            Image selectAllButtonImage = this.getImage("SELECT_ALL_S");
            if (selectAllButtonImage != null) selAllButton.setGraphic(new ImageView(selectAllButtonImage));
            selAllButton.setId("select-all-button");
            selAllButton.setOnAction((ActionEvent e) -> {
                for (Node thumbnailNode : thumbnailsPanel.getChildren()) {
                    if (thumbnailNode instanceof Thumbnail) {
                        Thumbnail thumbnail = (Thumbnail) thumbnailNode;
                        thumbnail.setSelected(true, true);
                    }
                }
            });
            topButtonsBox.getChildren().add(selAllButton);

            Button selNoneButton = new Button();
            selNoneButton.setText("quitar selección");
            Image selectNoneButtonImage = this.getImage("UNSELECT_ALL_S");
            if (selectNoneButtonImage != null) selNoneButton.setGraphic(new ImageView(selectNoneButtonImage));
            selNoneButton.setId("select-none-button");
            selNoneButton.setOnAction((ActionEvent e) -> {
                for (Node thumbnailNode : thumbnailsPanel.getChildren()) {
                    if (thumbnailNode instanceof Thumbnail) {
                        Thumbnail thumbnail = (Thumbnail) thumbnailNode;
                        thumbnail.setSelected(false, false);
                    }
                }
            });
            topButtonsBox.getChildren().add(selNoneButton);
            rightVBox.getChildren().add(topButtonsBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        VBox copiesNumberVBox = new VBox();
        // The copies box is shown only while the thumbnails are JPEG.
        copiesNumberVBox.visibleProperty().bind(jpegOnly);
        copiesNumberVBox.setId("copies-number-box");
        HBox titleHBox = new HBox(); titleHBox.setId("copies-title-box");
        Label copiesTitleLabel = new Label(); copiesTitleLabel.setText("Número de copias");
        copiesTitleLabel.getStyleClass().add("options-title");
        this.copiesTotalLabel = new Label(); copiesTotalLabel.setId("copies-total-label");
        copiesTotalLabel.setText("Total: 0");
        titleHBox.getChildren().addAll(copiesTitleLabel, copiesTotalLabel);
        // With totalOnly set, only the total is shown and there is no per-thumbnail spinner.
        // copiesSpinner then stays null.
        if (this.totalOnly) {
        	copiesNumberVBox.getChildren().add(titleHBox);
        } else {
        	HBox spinnerHBox = new HBox(); spinnerHBox.setId("copies-spinner-box");
        	this.copiesSpinner = new Spinner();
        	// Values range from 1 to Integer.MAX_VALUE, starting at 1, with a step of 1.
        	IntegerSpinnerValueFactory factory = new IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1);
        	this.copiesSpinner.setValueFactory(factory);
        	this.copiesSpinner.setTooltip(new Tooltip("Indique el número de copias que asignar a todas las miniaturas seleccionadas"));
        	this.copiesSpinner.setEditable(true);
        	this.copiesSpinner.setId("set-copies-spinner");
        	// The formatter shares the factory's converter and is bound both ways to the value, so
        	// typed text becomes the spinner value.
        	TextFormatter<Integer> formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        	this.copiesSpinner.getEditor().setTextFormatter(formatter);
        	factory.valueProperty().bindBidirectional(formatter.valueProperty());
        	Button applyCopiesButton = new Button(); applyCopiesButton.setText("APLICAR");
        	applyCopiesButton.setId("set-copies-button");
        	applyCopiesButton.setOnAction((ActionEvent e) -> {
        		try {
        			// The chosen count goes only to the selected thumbnails. With none selected,
        			// the user is told and the modified flag stays unchanged.
        			int selCount = 0, copies = ((Integer)copiesSpinner.getValue()).intValue();
                    for (Node thumbnailNode : thumbnailsPanel.getChildren()) {
                        if (thumbnailNode instanceof Thumbnail) {
                            Thumbnail thumbnail = (Thumbnail) thumbnailNode;
                            if (thumbnail.isSelected()) {
                            	thumbnail.setCopies(copies);
                            	selCount++;
                            }
                        }
                    }
                    if (selCount == 0) {
                		Dialogs.showAlert(AlertType.INFORMATION, "Establecer copias", "", "Por favor, selecciona las miniaturas a las que deseas aplicar el número de copias");                    	
                    } else {
                    	copiesTotalLabel.setText("Total: "+ countCopies());
                        this.modified = true;
                    }
        		} catch (NumberFormatException nfe) {
        			nfe.printStackTrace();
                	Dialogs.showAlert(AlertType.ERROR, "Establecer copias", "",
                		"El valor introducido para el número de copias no es un número válido");
        		}
        	});
        	spinnerHBox.getChildren().addAll(copiesSpinner, applyCopiesButton);
        	copiesNumberVBox.getChildren().addAll(titleHBox, spinnerHBox);
        }
        rightVBox.getChildren().add(copiesNumberVBox);
        
        FlowPane radioButtonsBox = new FlowPane();
        radioButtonsBox.setId("toggle-options-flow-pane");
        radioButtonsBox.setHgap(35); radioButtonsBox.setVgap(15);

        // A frame size of 0 x 0 hides the border options. A null frame size leaves them available.
        if (this.frameSize != null && this.frameSize.getWidth() == 0 && this.frameSize.getHeight() == 0) borderMode = null;
        if (borderMode != null) {
            VBox setBordersVBox = new VBox();
            setBordersVBox.setId("set-borders-box");

            this.borderGroup = new ToggleGroup();

            Label setBordersLabel = new Label("Bordes");
            setBordersLabel.getStyleClass().add("options-title");
            setBordersVBox.getChildren().add(setBordersLabel);

            // Establece la opción SIN BORDES
            if ("DEF".matches(borderMode)) {
            	RadioButton rbNoneBorder = new RadioButton("Sin Bordes");
            	rbNoneBorder.setUserData("DEF");  
            	rbNoneBorder.getStyleClass().add("set-borders-checkbox");
            	rbNoneBorder.setId("set-border-none");
            	rbNoneBorder.setOnAction((ActionEvent e) -> {
            		this.applyBorder("DEF");
            	});
            	setBordersVBox.getChildren().add(rbNoneBorder);
            	borderGroup.getToggles().add(rbNoneBorder);
            }
            
            if ("16777215".matches(borderMode)) {
            	RadioButton rbWhiteSmallBorder = new RadioButton("Blancos");
            	rbWhiteSmallBorder.setUserData("16777215");
            	rbWhiteSmallBorder.getStyleClass().add("set-borders-checkbox");
            	rbWhiteSmallBorder.setId("set-border-white-thin");
            	rbWhiteSmallBorder.setOnAction((ActionEvent e) -> {
            		applyBorder("16777215");
            	});
            	setBordersVBox.getChildren().add(rbWhiteSmallBorder);
            	this.borderGroup.getToggles().add(rbWhiteSmallBorder);
            }
            
            if ("WHITE".matches(borderMode)) {
            	RadioButton rbWhiteBigBorder = new RadioButton("Blancos anchos");
            	rbWhiteBigBorder.setUserData("WHITE");
            	rbWhiteBigBorder.getStyleClass().add("set-borders-checkbox");
            	rbWhiteBigBorder.setId("set-border-white-wide");
            	rbWhiteBigBorder.setOnAction((ActionEvent e) -> {
            		applyBorder("WHITE");
            	});
            	setBordersVBox.getChildren().add(rbWhiteBigBorder);
            	this.borderGroup.getToggles().add(rbWhiteBigBorder);
            }
            
            if ("0".matches(borderMode)) {
            	RadioButton rbBlackSmallBorder = new RadioButton("Negros");
            	rbBlackSmallBorder.setUserData("0");
            	rbBlackSmallBorder.getStyleClass().add("set-borders-checkbox");
            	rbBlackSmallBorder.setId("set-border-black-thin");
            	rbBlackSmallBorder.setOnAction((ActionEvent e) -> {
            		applyBorder("0");
            	});
            	setBordersVBox.getChildren().add(rbBlackSmallBorder);
                this.borderGroup.getToggles().add(rbBlackSmallBorder);
            }
            
            if ("BLACK".matches(borderMode)) {
            	RadioButton rbBlackBigBorder = new RadioButton("Negros anchos");
            	rbBlackBigBorder.setUserData("BLACK");
            	rbBlackBigBorder.getStyleClass().add("set-borders-checkbox");
            	rbBlackBigBorder.setId("set-border-black-wide");
            	rbBlackBigBorder.setOnAction((ActionEvent e) -> {
            		applyBorder("BLACK");
            	});
            	setBordersVBox.getChildren().add(rbBlackBigBorder);
            	this.borderGroup.getToggles().add(rbBlackBigBorder);
            }

            // The box always holds its title label, so it is added only when at least one option
            // matched.
            if (setBordersVBox.getChildren().size() > 1) radioButtonsBox.getChildren().add(setBordersVBox);
        }

        // Framing options need a frame size with both sides non-zero, because applyFrame builds
        // the paper from it.
        if (this.frameSize != null && this.frameSize.getWidth() != 0 && this.frameSize.getHeight() != 0) {
            this.adjustGroup = new ToggleGroup();
            VBox setAdjustVBox = new VBox();
            setAdjustVBox.setId("set-adjust-box");
            setAdjustVBox.visibleProperty().bind(jpegOnly);

            Label setAdjustLabel = new Label("Encuadrar imágenes");
            setAdjustLabel.getStyleClass().add("options-title");

            HBox fitRadioBox = new HBox(); fitRadioBox.getStyleClass().add("set-adjust-radio-box");
            RadioButton fitRadio = new RadioButton("Encajar");
            fitRadio.setUserData(1); fitRadio.getStyleClass().add("set-adjust-radio-button");
            fitRadio.setOnAction((ActionEvent e) -> {
            	applyFrame(1);
            });
            fitRadioBox.getChildren().add(fitRadio);

            HBox fillRadioBox = new HBox(); fillRadioBox.getStyleClass().add("set-adjust-radio-box");
            RadioButton fillRadio = new RadioButton("Rellenar");
            fillRadio.setUserData(2); fillRadio.getStyleClass().add("set-adjust-radio-button");
            fillRadio.setOnAction((ActionEvent e) -> {
            	applyFrame(2);
            });
            fillRadioBox.getChildren().add(fillRadio);

            HBox autoRadioBox = new HBox(); autoRadioBox.getStyleClass().add("set-adjust-radio-box");
            RadioButton autoRadio = new RadioButton("Automático");
            autoRadio.setUserData(0); autoRadio.getStyleClass().add("set-adjust-radio-button");
            autoRadio.setOnAction((ActionEvent e) -> {
            	applyFrame(0);
            });
            autoRadioBox.getChildren().add(autoRadio);

            setAdjustVBox.getChildren().addAll(setAdjustLabel, fitRadioBox, fillRadioBox, autoRadioBox);
            this.adjustGroup.getToggles().addAll(fitRadio, fillRadio, autoRadio);
            radioButtonsBox.getChildren().add(setAdjustVBox);
        }
        
        rightVBox.getChildren().add(radioButtonsBox);
        
        VBox sliderBox = new VBox(); sliderBox.setId("slider-box");
        // Establece el slider para cambiar el tamaño de las miniaturas
        this.zoomSlider = new ZoomSlider("zoom", Pos.CENTER_LEFT, false);
        // The slider runs from 150 to 600, starting at 300. resizeThumbnails turns that into tiles
        // of 350 x 300, which matches the preferred tile size set below.
        this.zoomSlider.setMax(600);
        this.zoomSlider.setMin(150);
        this.zoomSlider.setValue(300);
        this.zoomSlider.configureTicks(10, 2, false, false, true);
        this.zoomSlider.setListener(() -> {
        	resizeThumbnails((int) Math.round(zoomSlider.getValue()));
        });
        sliderBox.getChildren().add(zoomSlider); sliderBox.setAlignment(Pos.BOTTOM_LEFT);
        VBox.setVgrow(sliderBox, Priority.ALWAYS);
        rightVBox.getChildren().add(sliderBox);

        ScrollPane rightScrollPane = new ScrollPane(rightVBox);
        rightScrollPane.setMaxHeight(Double.MAX_VALUE); rightScrollPane.setId("copies-right-scroll");
        
        thumbnailsPanel = new TilePane(); thumbnailsPanel.setId("thumbnails-panel");
        thumbnailsPanel.setTileAlignment(Pos.CENTER); thumbnailsPanel.setPrefTileWidth(350);
        thumbnailsPanel.setPrefTileHeight(300);

        this.thumbnailsScroll = new ScrollPane(this.thumbnailsPanel);
        this.thumbnailsScroll.setId("thumbnails-scroll"); thumbnailsScroll.setFitToWidth(true);
        thumbnailsScroll.setVbarPolicy(ScrollBarPolicy.AS_NEEDED); 
        thumbnailsScroll.setHbarPolicy(ScrollBarPolicy.NEVER);

        // Contiene el nodo de "Añade tus fotos" cuando no hay miniaturas
        this.thumbnailsBox = new StackPane();
        thumbnailsBox.setId("thumbnails-box"); thumbnailsBox.getChildren().add(thumbnailsScroll);

        mainPane = new BorderPane(); mainPane.setId("main-pane");
        mainPane.setRight(rightScrollPane); 

        thumbnailsScroll.setOnDragDetected((MouseEvent event) -> {
        });
        thumbnailsScroll.setOnDragOver((DragEvent event) -> {
            this.acceptDrag(event);
        });
        thumbnailsScroll.setOnDragEntered((DragEvent event) -> {
        });
        thumbnailsScroll.setOnDragExited((DragEvent event) -> {
        });
        thumbnailsScroll.setOnDragDropped((DragEvent event) -> {
            this.handleDrop(event);
        });
        thumbnailsScroll.setOnDragDone((DragEvent event) -> {
        });
        
        // Genera el botón "Añade tus fotos"
        addImagesHintButton = new Button("Añade tus fotos");
        addImagesHintButton.setId("add-images-hint-button");
        addImagesHintButton.setOnAction((ActionEvent e) -> {
            this.openFileChooser();
        });

        // Escucha los cambios en la lista de miniaturas
        thumbnailsPanel.getChildren().addListener(new ContentChangeListener(this));
        
    	return this.mainPane;
    }
    
    /**
     * Pantalla que se muestra si no hay miniaturas.
     * @return VBox con el botón de "Añade tus fotos".
     */
    final VBox createNoImagesPane() {
    	// Texto y botones para añadir imágenes al editor
        VBox informationBox = new VBox(); informationBox.setId("no-images-box");
        Label titleLabel = new Label("Imágenes"); titleLabel.setId("no-images-title-label");
        informationBox.getChildren().add(titleLabel);
        try {
	        ImageView hintImage = new ImageView(getImage("PHOTO_ICON_M"));
	        informationBox.getChildren().add(hintImage);        	
        } catch (Exception ex) {
        	System.err.println("No se ha podido cargar la imagen 'Photo-Icon-M.png'");
        }
        // addImagesHintButton is created in createPane, which must run first.
        informationBox.getChildren().add(this.addImagesHintButton);
        // The default minimum is 1, so the label only appears for stricter limits.
        if (this.minCopies > 1) {
	        Label minCopiesLabel = new Label("Nº Mínimo Copias: "+this.minCopies);
	        minCopiesLabel.getStyleClass().add("no-images-info-label");
	        informationBox.getChildren().add(minCopiesLabel);
        }
        if (this.maxCopies > 0) {
	        Label maxCopiesLabel = new Label("Nº Máximo Copias: "+this.maxCopies);
	        maxCopiesLabel.getStyleClass().add("no-images-info-label");
	        informationBox.getChildren().add(maxCopiesLabel);
        }
        if (this.batchSize > 0) {
	        Label minCopiesLabel = new Label("Nº Copias por lote: "+this.batchSize);
	        minCopiesLabel.getStyleClass().add("no-images-info-label");
	        informationBox.getChildren().add(minCopiesLabel);
        }
        if (this.minFiles > 1) {
	        Label minFilesLabel = new Label("Nº Mínimo Ficheros: "+this.minFiles);
	        minFilesLabel.getStyleClass().add("no-images-info-label");
	        informationBox.getChildren().add(minFilesLabel);
        }
        if (this.maxFiles > 0) {
	        Label maxFilesLabel = new Label("Nº Máximo Ficheros: "+this.maxFiles);
	        maxFilesLabel.getStyleClass().add("no-images-info-label");
	        informationBox.getChildren().add(maxFilesLabel);
        }

	    // Permite añadir imágenes arrastrándolas al panel
        informationBox.setOnDragOver((DragEvent event) -> {
        	acceptDrag(event);
        });
        informationBox.setOnDragDropped((DragEvent event) -> {
        	System.out.println("DragEvent");
	        handleDrop(event);
	    });
    	
        return informationBox;
    }
    
    /**
     * Establece la carpeta de trabajo que usará este editor para copiar las fotos de las miniaturas y el prefijo para ello.
     * @param folder Carpeta principal donde se guardarán las imágenes.
     * @param prefix Prefijo a usar para renombrar las imágenes copiadas desde la carpeta de las miniaturas.
     */
    public final void setWorkFolder(File folder, String prefix) {
        this.workFolder = folder;
        // A folder that cannot be created is only logged. The folder and prefix are kept anyway.
        if (!this.workFolder.isDirectory() && !this.workFolder.mkdirs()) {
            System.err.println("No se puede crear carpeta de trabajo del editor de plantillas: " +
                this.workFolder.getAbsolutePath());
        }
        this.prefix = prefix;        
    }

    /**
     * Establece la lista con las miniaturas existentes en el producto al acceder a la página.
     * @param copiesList Lista de miniaturas que contiene el producto en caso de haber sido cargado de la cesta.
     */
    public final void setCopiesList(List copiesList) {
    	this.copiesList = copiesList;
    }

    /**
     * Establece el tamaño a rellenar por las fotos de interior o el de corte de pantallas de cerco.
     * @param frameSize Tamaño del marco que deben rellenar las fotos, o en el que deben encajar emntero las pantallas.
     */
    public final void setFrameSize(Dimension2D frameSize) {
    	this.frameSize = frameSize;
    }
    
    /**
     * Establece el número mínimo de copias válido para el producto.
     * @param minCopies Número mínimo de copias para un producto.
     */
    public final void setMinCopies(int minCopies) {
    	// Zero is accepted and turns the minimum-copies check off.
    	if (minCopies >= 0) this.minCopies = minCopies;
    }
    
    /**
     * Establece el número máximo de copias válido para el producto.
     * @param maxCopies Número máximo de copias para un producto.
     */
    public final void setMaxCopies(int maxCopies) {
    	// Zero means there is no upper limit. Negative values are ignored.
    	if (maxCopies >= 0) this.maxCopies = maxCopies;
    }
    
    /**
     * Establece el tamaño del lote mínimo para el producto.
     * @param batchSize Número de copias por lote.
     */
    public final void setBatchSize(int batchSize) {
    	// Zero means there is no batch rule. Negative values are ignored.
    	if (batchSize >= 0) this.batchSize = batchSize;
    }
    
    /**
     * Indica si debe permitir cambiar el número de copias de cada miniatura o sólo el total.
     * @param totalOnly True si sólo se quiere indicar la cantidad total de copias, no por miniatura.
     */
    public final void setTotalOnly(boolean totalOnly) {
    	this.totalOnly = totalOnly;
    }
    
    /**
     * Establece el número mínimo de ficheros válido para el producto.
     * @param minFiles Número mínimo de ficheros para un producto.
     */
    public final void setMinFiles(int minFiles) {
    	// Zero and negative values are ignored, so at least one file is always required.
    	if (minFiles > 0) this.minFiles = minFiles;
    }
    
    /**
     * Establece el número máximo de ficheros válido para el producto.
     * @param maxFiles Número máximo de ficheros para un producto.
     */
    public final void setMaxFiles(int maxFiles) {
    	if (maxFiles >= 0) this.maxFiles = maxFiles;
    }
    
    /**
     * Establece el flag lock que se pasa a las miniaturas.
     * @param lockFlag Valor del flag lock.
     */
    public final void setLockFlag(boolean lockFlag) {
    	this.lockFlag = lockFlag;
    }
    
    /**
     * Establece el tipo de ficheros aceptado por el editor.
     * @param acceptedFormats Cadena con los formatos aceptados (JPG, PDF, IPF).
     */
    public final void setAcceptedFormats(String acceptedFormats) {
    	this.acceptedFormats = acceptedFormats;
    }
    
    /**
     * Establece el modo de uso de los botones de borde.
     * @param borderMode Expresión regular con los bordes disponibles (DEF, 16777215, WHITE, 0, BLACK).
     */
    public final void setBorderMode(String borderMode) {
    	this.borderMode = borderMode;
    }
    
    /**
     * Establece el borde por defecto.
     * @param defaultBorder Borde que se aplica a las miniaturas que no indican ninguno.
     */
    public final void setDefaultBorder(String defaultBorder) {
    	this.defaultBorder = defaultBorder;
    }
    
    /**
     * Devuelve las miniaturas añadidas al editor.
     * @return ArrayList con objetos Thumbnail añadidos al panel.
     */
    public final ArrayList getThumbnails() {
    	ArrayList tl = new ArrayList();
        // Unlike the other loops, this one casts every child, so the panel must hold only
        // Thumbnail nodes.
        for (Node thumbnailNode : thumbnailsPanel.getChildren()) {
            Thumbnail thumbnail = (Thumbnail) thumbnailNode;
            tl.add(thumbnail);
        }
        
        return tl;
    }
    
    /**
     * Indica si el usuario ha modificado las copias recibidas originalmente.
     * @return True si se han modificado las copias.
     */
    public final boolean isModified() {
    	return this.modified;
    }

    /////////////////////////////// MÉTODOS PRIVADOS //////////////////////////////// 
    /**
     * Método que valida que los ficheros arrastrados al panel sean ficheros, e indica que se
     * puede arrastrar allí (OPERACION DE COPIA), o consume el evento para que no valide.
     * @param event Evento "drag" generado por un fichero desplazado al panel.
     */
    private static void acceptDrag(DragEvent event) {
		// Si no hay ficheros, no puede validarlo
		Dragboard db = event.getDragboard();
		// Without files the event is left unconsumed and no transfer mode is accepted, so the drop
		// is refused.
		if (!db.hasFiles()) {
			System.err.println("ONLY FILES ARE ACCEPTED!");
			return;
		}
        event.acceptTransferModes(TransferMode.COPY);
        event.consume();
    }
    
    /**
     * Procesa la lista de archivos que se ha arrastrado al panel para añadirlo como miniaturas.
     * @param event Evento "drop" generado por los ficheros desplazados al panel de imágenes.
     */
    private void handleDrop(DragEvent event) {
    	// Recibe la lista de ficheros
        boolean success = false; Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
        	if (this.acceptedFormats == null) this.acceptedFormats = "JPG";
            // The drop is reported as completed whenever files were present, even if every file
            // was rejected.
            success = true;
            List<File> acceptedFiles = new ArrayList();
            for (File file : db.getFiles()) {
            	String ext = FileUtils.getExtension(file.getName()).toLowerCase();
            	// acceptedFormats is searched with contains, so a value such as "JPG,PDF" enables
            	// both. Extensions are compared in lower case, and both "jpg" and "jpeg" count.
            	if ((this.acceptedFormats.contains("JPG") && ext.matches("jpe?g"))
            			|| (this.acceptedFormats.contains("PDF") && ext.equals("pdf"))
            			|| (this.acceptedFormats.contains("IPF") && ext.equals("ipf"))) {
            		acceptedFiles.add(file);
            	} else {
            		System.err.println("NOT ACCEPTED FILE: " + file.getAbsolutePath());
            	}
            }
            // Carga como miniaturas las imágenes soportdas
            loadImages(filterAcceptedFiles(acceptedFiles));
        }
        event.setDropCompleted(success);
        event.consume();
    }
    
    /**
     * Solicita un fichero para luego añadirlo a la lista de miniaturas como foto.
     */
    private void openFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecciona uno o varios ficheros");
        if (this.initialDirectory != null &&
    		this.initialDirectory.exists() && this.initialDirectory.isDirectory()) {
        	fileChooser.setInitialDirectory(this.initialDirectory);
        }
    	if (this.acceptedFormats == null) this.acceptedFormats = "JPG";
        List<String> extensions = new ArrayList();
        if (this.acceptedFormats.contains("JPG")) {
	        List<String> jpgExtensions = Arrays.asList("*.jpg", "*.jpeg", "*.JPG", "*.JPEG");
	        fileChooser.getExtensionFilters().add(new ExtensionFilter("Imágenes JPEG", jpgExtensions));
	        extensions.addAll(jpgExtensions);
        }
        if (this.acceptedFormats.contains("PDF")) {
	        List<String> pdfExtensions = Arrays.asList("*.pdf", "*.PDF");
	        fileChooser.getExtensionFilters().add(new ExtensionFilter("Ficheros PDF", pdfExtensions));
	        extensions.addAll(pdfExtensions);
        }
        if (this.acceptedFormats.contains("IPF")) {
	        List<String> ipfExtensions = Arrays.asList("*.ipf", "*.IPF");
	        fileChooser.getExtensionFilters().add(new ExtensionFilter("Ficheros IPF", ipfExtensions));
	        extensions.addAll(ipfExtensions);
        }
        // The combined filter is inserted first, so it is the one the chooser starts with.
        fileChooser.getExtensionFilters().add(0, new ExtensionFilter("Ficheros", extensions));
        
        List fileList = fileChooser.showOpenMultipleDialog(null);
        // Cancelling the chooser returns null, and then nothing is loaded.
        if (fileList != null) this.loadImages(this.filterAcceptedFiles(fileList));
    }
    
    /**
     * Acepta o no los ficheros seleccionados y muestra errores pertinentes.
     * @param fileList Lista de ficheros seleccionados.
     * @return Lista de ficheros ya filtrados.
     */
    private List filterAcceptedFiles(List fileList) {
        // Verifica si se están intentando añadir documentos PDF/IPF cuando ya había otros
		String ext = null; List tl = this.getThumbnails();
    	if (tl.size() > 0) ext = FileUtils.getExtension(((Thumbnail)tl.get(0)).getFile().getName());
		else if (fileList.size() > 0) ext = FileUtils.getExtension(((File)fileList.get(0)).getName());
		// Sin miniaturas ni ficheros no hay nada que añadir
		if (ext == null) return new ArrayList();
        String mask = null; boolean alert = true;
    	// Anything that is neither PDF nor IPF is treated as JPEG. The jpegOnly flag drives the
    	// visibility of the copies and framing boxes.
    	if (ext.matches("(?i)pdf")) {
    		mask = ".*\\.(?i)pdf";
    		this.jpegOnly.set(false);
    	} else if (ext.matches("(?i)ipf")) {
    		mask = ".*\\.(?i)ipf";
    		this.jpegOnly.set(false);
    	} else {
    		mask = ".*\\.(?i)jpe?g";
    		this.jpegOnly.set(true);
    	}
        List<File> acceptedList = new ArrayList();
        for (Object o : fileList) {
            File file = (File)o;
            if (file.getName().matches(mask)) acceptedList.add(file);
        }
        
        // Verifica conflictos en los nombres de ficheros con los ya cargados y el resto de ficheros
        List existingNames = this.getExistingFileNames();
        List duplicateFiles = new ArrayList();
        for (File file : acceptedList) {
			// Names are compared without their path, against both the panel and earlier files in
			// the same batch. For example, a second "a.jpg" from another folder is rejected.
			if (existingNames.contains(file.getName())) {
				duplicateFiles.add(file);
				// Only the first conflict in a batch shows a dialog. Later conflicts are dropped
				// silently.
				if (alert) {
					Dialogs.showAlert(AlertType.INFORMATION, "Editor de copias", 
						"Conflicto en nombres de ficheros",
						"Ya existe un fichero con nombre \"" + file.getName()
							+ "\". \n\nEl fichero \""+file.getAbsolutePath()
							+ " no se añadirá. \n\nIntenta renombrar la imagen antes de añadirla al editor.");
					alert = false;
				}
			} else existingNames.add(file.getName());
		}
		acceptedList.removeAll(duplicateFiles);
        
        // Controla la necesidad de un único fichero cuando es PDF
        if (".pdf".matches(mask)) {
        	// A PDF can only be added to an empty panel. With thumbnails already present, all
        	// incoming files are dropped. Otherwise only the first accepted PDF is kept.
        	if (tl.size() > 0) {
	            // This notice is skipped if a duplicate-name notice was already shown, because
	            // both share the alert flag.
	            if (alert) Dialogs.showAlert(AlertType.INFORMATION,
	                "Editor de copias", "Sólo se puede añadir un fichero PDF",
	                "Agrupa todas las imágenes del mismo tamaño en un único documento PDF para imprenta,"+
	                "o bien envía directamente las imágenes en formato JPG.");
	            acceptedList.clear();    // No deja añadir más
        	} else if (acceptedList.size() > 0) {
        		acceptedList.subList(1, acceptedList.size()).clear();
        	}
        }
        return acceptedList;
    }
    
    /**
     * Carga todas las imágenes suministradas como miniaturas.
     * @param fileList Lista de ficheros arrastrados al panel o seleccionados en el diálogo.
     */
    private boolean loadImages(List fileList) {
    	// Carga los ficheros en un Task
        FxProgressDialog dialog = new FxProgressDialog(mainPane.getScene().getWindow(), "Cargando imágenes");
        Task loadTask = new ImageLoadTask(this, fileList);
        dialog.show(loadTask, true);
        // Only an explicit false result is treated as a failure. A null value counts as success.
        // The value is read right after show, so it reflects the load only if show waits for the
        // task.
        if (loadTask.getValue() != null && ((Boolean)loadTask.getValue()).booleanValue() != true) {
        	System.err.println("[CopiesView.loadImages] Error durante carga de imágenes");
        	return false;
        }
        
        return true;
    }
    
    /**
     * Recorre las imágenes en modo de impresión para aplicarles un encuadre.
     * @param mode Modo de encuadre (0 = automático, 1 = encajar, 2 = rellenar).
     */
    private void applyFrame(int mode) {    
    	if (this.frameSize == null) {
    		System.err.println("No hay tamaño para el fondo");
    		return;
    	}
    	int selCount = 0;
		for (Node tp : thumbnailsPanel.getChildren()) {
			Thumbnail thumbnail; Image image;
			// Only selected thumbnails in print mode that have a loaded image are framed.
			if (tp instanceof Thumbnail && (thumbnail = (Thumbnail)tp).isSelected() && thumbnail.isPrintMode()
					&& (image = thumbnail.getImage()) != null) {
	            Rectangle imageRect = new Rectangle(image.getWidth(), image.getHeight());
                Rectangle paperRect = new Rectangle(this.frameSize.getWidth(), this.frameSize.getHeight());
                // Gira el papel si su orientación no coincide con la de la imagen
        		if ((image.getWidth() - image.getHeight()) * (paperRect.getWidth() - paperRect.getHeight()) < 0)
	        		paperRect = new Rectangle(this.frameSize.getHeight(), this.frameSize.getWidth());
	        	Rectangle cutRect = FxProgressDialog.fitRectangle(imageRect, paperRect);
	        	int frame = -1;
	            switch (mode) {
				case 0:		// Automático (decide según el área que se recortaría)
		        	// ratioDiff is the fraction of the image area left outside cutRect. If cutRect
		        	// keeps 4000 x 2667 of a 4000 x 3000 image, about 0.111 is lost, which stays
		        	// under 0.15, so the image is filled. A loss above 0.15 makes it fit whole
		        	// instead.
		        	double ratioDiff = (imageRect.getWidth() * imageRect.getHeight()
	        			- cutRect.getWidth() * cutRect.getHeight()) / (imageRect.getWidth() * imageRect.getHeight());
					if (ratioDiff > 0.15) frame = 1;
					else if (thumbnail.getOrder() == 2) {
			        	// La imagen ya estaba rellena
						selCount++; continue;
					} else frame = 2; break;
				case 1: frame = 1; break;
				case 2: frame = 2; break;
				}
				// The crop is recomputed only when the mode changes, so a crop already chosen in
				// the same mode is kept.
				if (frame != thumbnail.getOrder()) {
					if (frame == 1) {
						// Encajar completo la imagen
						thumbnail.setCropFrame(null);
					} else if (thumbnail.getBorderSize() != null) {
						// Miniatura con borde: encuadre automático
						thumbnail.setAutoFrame(true);
					} else {
						// Aplica el encuadre centrado en coordenadas relativas a la imagen
						thumbnail.setCropFrame(new Rectangle(cutRect.getX() / image.getWidth(), cutRect.getY() / image.getHeight(),
							cutRect.getWidth() / image.getWidth(),
							cutRect.getHeight() / image.getHeight()));
					}
				}
                thumbnail.setOrder(frame); selCount++;
			}
		}
		// adjustGroup exists here because applyFrame is only reached from the radio buttons
		// created together with it.
		if (selCount == 0) {
			this.adjustGroup.selectToggle(null);
    		Dialogs.showAlert(AlertType.ERROR, "Establecer encuadre", "",
    			"Por favor, selecciona las miniaturas a las que deseas aplicar el encuadre");
    	} else this.modified = true;
    }
	
    /**
     * Recorre las imágenes seleccionadas para aplicarles el borde indicado.
     * @param border Borde a aplicar a todas las miniaturas seleccionadas.
     */
    private void applyBorder(String border) {    
    	int selCount = 0;
		for (Node tp : thumbnailsPanel.getChildren()) {
			Thumbnail thumbnail;
			if (tp instanceof Thumbnail && (thumbnail = (Thumbnail)tp).isSelected()) {
				applyBorderTo(thumbnail, border);
				selCount++;
			}
		}
    	if (selCount == 0) {
			this.borderGroup.selectToggle(null);
    		Dialogs.showAlert(AlertType.ERROR, "Establecer bordes", "",
    			"Por favor, selecciona las miniaturas a las que deseas aplicar los bordes");
    	} else this.modified = true;
    }

    /**
     * Ajusta el tamaño de todas las miniaturas en función del del panel.
     * @param resolution Resolución a asignar a las miniaturas en su cara más alta.
     */
    private void resizeThumbnails(int resolution) {
    	// Tiles are 50 wider than the given resolution. For example, 300 gives tiles of 350 x 300.
    	this.thumbnailsPanel.setPrefTileWidth(resolution + 50);
    	this.thumbnailsPanel.setPrefTileHeight(resolution);
        for (Node thumbnailNode : thumbnailsPanel.getChildren()) {
            if (thumbnailNode instanceof Thumbnail) {
            	Thumbnail thumbnail = (Thumbnail) thumbnailNode;
	            thumbnail.setBackgroundSize(thumbnailsPanel.getPrefTileWidth(), thumbnailsPanel.getPrefTileHeight());
            }
        }    	
    }

    /**
     * Elimina el prefijo de una referencia y lo devuelve.
     * @param reference Referencia de foto de producto que se desea limpiar.
     * @return Referencia pura, sin prefijos.
     */
    String stripPrefix(String reference) {
    	// The prefix is removed together with the one character after it. For example, prefix "P1"
    	// turns "P1_foto.jpg" into "foto.jpg".
    	if (reference.startsWith(this.prefix))
    		reference = reference.substring(this.prefix.length() + 1);	// Quita también el separador
    	return reference;
    }
    
    /**
     * Devuelve los nombres de los ficheros de todas las miniaturas del panel.
     * @return Lista con los nombres de los ficheros existentes.
     */
    private List getExistingFileNames() {
    	List tl = this.getThumbnails(), ml = new ArrayList();
    	for (Object t : tl) {
    		ml.add(((Thumbnail)t).getFile().getName());
    	}
        return ml;
    }


    /**
     * Añade o elimina el borde de una miniatura.
     * @param thumbnail Miniatura a la que se quiere añadir o eliminar un borde.
     * @param border Indica el tipo de borde a aplicar (null para el borde por defecto o ninguno).
     */
    private void applyBorderTo(Thumbnail thumbnail, String border) {
		// The paper size must already be set, because the border factors are divided by it.
		// Without it the call does nothing.
		if (thumbnail == null || thumbnail.getPaperSize() == null) return;
		// A null border means the default border, which is used only when it is among the modes
		// allowed by the borderMode pattern. Otherwise the border is removed.
		if (border == null) {
			if (this.defaultBorder != null && this.borderMode != null && this.defaultBorder.matches(this.borderMode)) {
				border = this.defaultBorder;
			} else {
				thumbnail.setBorder(null, null);
				return;				
			}
		}
		Color color = Color.WHITE;
		if (border.equals("0") || border.equals("BLACK")) color = Color.BLACK;
		// "DEF" clears the border size but still passes a colour. Because it never matches the
		// checks below, it does not also get a sized border.
		if (border.equals("DEF")) {
			thumbnail.setBorder(null, color);
		}
		if (border.equals("16777215") || border.equals("0")) {
			// The thin border side is 4% of the longer paper edge, and each factor is that side
			// divided by its own edge. For a 100 x 150 paper the side is 6, so xFactor = 0.06 and
			// yFactor = 0.04. The smaller factor always equals the constant itself, whatever the
			// paper size.
			double side = 0.04 * Math.max(thumbnail.getPaperSize().getWidth(),
				thumbnail.getPaperSize().getHeight());
			double xFactor = side / thumbnail.getPaperSize().getWidth(),
				yFactor = side / thumbnail.getPaperSize().getHeight();
			thumbnail.setBorder(new Dimension2D(xFactor, yFactor), color);
		}
		if (border.equals("WHITE") || border.equals("BLACK")) {
			// The wide border uses the same scheme as the thin one with its own factor. For a 100
			// x 150 paper the side is about 9.83, giving an xFactor of about 0.0983 and a yFactor
			// of about 0.0656. describeBorder compares the smaller factor against this same
			// constant, so the two values must stay identical.
			double side = 0.06555555555555556 * Math.max(thumbnail.getPaperSize().getWidth(),
				thumbnail.getPaperSize().getHeight());
			double xFactor = side / thumbnail.getPaperSize().getWidth(),
				yFactor = side / thumbnail.getPaperSize().getHeight();
			thumbnail.setBorder(new Dimension2D(xFactor, yFactor), color);
		}
    }
    
    /**
     * Identifica el borde de la imagen.
     * @param thumbnail Miniatura de la que se quiere conocer el tipo de borde.
     * @return Cadena con el código del borde aplicado.
     */
    static String describeBorder(Thumbnail thumbnail) {
		Color borderColor = thumbnail.getBorderColor(); 
		Dimension2D borderSize = thumbnail.getBorderSize();
		if (borderSize != null) {
			// A zero-size border counts as "DEF", the same as having no border. Any weight that
			// matches neither band also falls back to "DEF".
			if (borderSize.getWidth() == 0 && borderSize.getHeight() == 0) return "DEF";
			// The smaller factor is side / max(width, height), which is the constant used in
			// applyBorderTo. This lets the border code be recovered regardless of paper size. The
			// two constants are about 0.026 apart, so the 0.01 tolerance bands never overlap.
			double borderWeight = Math.min(borderSize.getWidth(), borderSize.getHeight());
			if (Math.abs(borderWeight - 0.06555555555555556) < 0.01) {
				return borderColor != null && borderColor == Color.BLACK? "BLACK":"WHITE";
			} else if (Math.abs(borderWeight - 0.04) < 0.01) {
				return borderColor != null && borderColor == Color.BLACK? "0":"16777215";
			}
		}
		return "DEF";
    }

    /**
     * Identifica el modo de encuadre de la imagen.
     * @param thumbnail Miniatura de la que se quiere conocer el modo de encuadre.
     * @return Modo de encuadre aplicado; sin modo guardado, 1 = "Encajar" si no tiene recorte o 2 = "Rellenar".
     */
    private static int getFrameMode(Thumbnail thumbnail) {
		int order = thumbnail.getOrder();
		// A thumbnail with no stored mode is treated as fit when it has no crop and as fill when
		// it does.
		if (order == -1) order = thumbnail.getCropFrame() == null? 1:2;
		return order;
    }
    
    /**
     * Localiza una miniatura a partir de su fichero.
     * @param file Objeto File que contiene el fichero de la miniatura.
     * @return Miniatura o null si no se ha encontrado allí.
     */
    Thumbnail findThumbnail(File file) {
    	for (Iterator it = thumbnailsPanel.getChildren().iterator(); it.hasNext();) {
            Node tp = (Node)it.next();
			if (tp instanceof Thumbnail && ((Thumbnail)tp).getFile().equals(file))
				return (Thumbnail)tp;
    	}
		return null;
    }

    /**
     * Localiza el índice de una miniatura a partir de su ID.
     * @param id Cadena con el identificador de la miniatura en el editor a extraer.
     * @return Posición en el panel de Miniaturas o -1 si no existe.
     */
    private int indexOfThumbnail(String id) {
        for (int i = 0; i<thumbnailsPanel.getChildren().size(); i++) {
            Node tp = thumbnailsPanel.getChildren().get(i);
            if (tp instanceof Thumbnail && tp.getId().equals(id)) return i;
        }
        return -1;
    }
    
    /**
     * Cuenta el total de copias introducido para todas las miniaturas.
     * @return Número de copias total del producto.
     */
	final int countCopies() {
		int cc = 0;		// Para contar el total de copias introducido
	    // The total is an int sum. Counts close to Integer.MAX_VALUE would wrap.
	    for (int i = 0; i<this.thumbnailsPanel.getChildren().size(); i++) {
	        Node tp = this.thumbnailsPanel.getChildren().get(i);
	        if (tp instanceof Thumbnail) {
	        	cc += ((Thumbnail)tp).getCopies();	        	
	        }
	    }
	    return cc;
	}

    /**
     * Se ejecuta cuando se destruye esta instancia.
     */
    @Override
    protected final void finalize() throws Throwable {
    	System.out.println("Vista 'CopiesView' con ID "+this.getInstanceId()+" sin referencias");
    	super.finalize();
    }

    /**
     * Añade al panel una miniatura a partir de los datos de una copia.
     * @param entry Datos de la copia a añadir.
     * @param autoFrame True para forzar el encuadre automático de la miniatura.
     */
    void addThumbnail(OptionFile entry, boolean autoFrame) {
    	File file = new File(entry.getName());
    	// Thumbnails are matched by File equality, so a second entry for the same path is ignored.
    	if (this.findThumbnail(file) != null) {
    		System.err.println("El fichero " + entry.getName() + " ya está en el panel");
    		return;
    	}
    	// En los PDF, usa el número de páginas si es válido
    	int copies = entry.getCopies(), pageCount;
    	// For PDF files the page count replaces the stored copies. A negative count keeps the
    	// entry's own copies value.
    	if (FileUtils.getExtension(file.getName()).matches("(?i)pdf") && (pageCount = PdfUtils.countPages(file)) >= 0) {
    		copies = pageCount;
    	}
    	// Opciones de la miniatura según la configuración del editor
    	int flags = 2;
    	// This assigns 6, replacing the base value 2 rather than OR-ing into it. All later steps
    	// add bits with |=.
    	if (this.minCopies > 0 && !this.totalOnly) flags = 6;
    	if (this.minFiles <= 1 && !this.totalOnly) flags |= 8;
    	if (this.lockFlag) flags |= 0x40;
    	flags |= 0x10;
    	// The name is lowercased first, so any case of ".jpg" sets this bit, but ".jpeg" does not.
    	if (file.getName().toLowerCase().endsWith(".jpg")) flags |= 0x20;
    	Thumbnail thumbnail = new Thumbnail(file, flags);
    	// The paper size must be set before applyBorderTo below, which returns early while it is
    	// null.
    	thumbnail.setPaperSize(this.frameSize);
    	// The actual current tile size is used here, not the preferred one.
    	thumbnail.setBackgroundSize(this.thumbnailsPanel.getTileWidth(), this.thumbnailsPanel.getTileHeight());
    	// The counter only ever grows and is never reset for this instance, so IDs are unique even
    	// after thumbnails are removed. swapThumbnails relies on this.
    	this.thumbnailIdCounter += 1;
    	thumbnail.setId(Long.toString(this.thumbnailIdCounter));
    	thumbnail.setName(this.stripPrefix(entry.getFileName()));
    	thumbnail.setMinCopies(1);
    	thumbnail.setCopies(copies);
    	thumbnail.setRotation(entry.getAngle());
    	// Order holds the frame mode: -1 for none, 1 for fit, 2 for fill. New thumbnails start as
    	// fill.
    	thumbnail.setOrder(2);
    	this.applyBorderTo(thumbnail, entry.getBorders());
    	// Without a stored frame, or when forced, the thumbnail frames itself automatically.
    	// Otherwise the saved crop is kept.
    	if (autoFrame || entry.getFrame() == null) thumbnail.setAutoFrame(true);
    	else thumbnail.setCropFrame(entry.getFrame());
    	thumbnail.setRemoveListener(t -> this.removeThumbnail(t));
    	thumbnail.setOpenListener(t -> this.openThumbnail(t));
    	thumbnail.setSelectListener((t, selected) -> this.onThumbnailSelected(t, selected));
    	thumbnail.setUpdateListener((t, column) -> this.onThumbnailChanged(t, column));
    	thumbnail.setDropListener((sourceId, targetId) -> this.swapThumbnails(sourceId, targetId));
    	this.thumbnailsPanel.getChildren().add(thumbnail);
    	// Avisa al añadir la primera miniatura
    	if (this.thumbnailsPanel.getChildren().size() == 1) {
    		if (this.refreshListener != null) this.refreshListener.onRefresh();
    	}
    	this.fireBottomButtonsShow(this.thumbnailsPanel.getChildren().size() > 0,
    			"SIGUIENTE", this.getParent() != null, "ATRÁS", false, null, false, null);
    }

    /**
     * Marca las copias como modificadas.
     * @param changed Valor recibido del que avisa del cambio.
     */
    void markModified(boolean changed) {
    	// The flag is always set, whatever value changed carries.
    	this.modified = true;
    }

    ////////////////////////////// LISTENERS DE EVENTOS //////////////////////////////
	/**
	 * Establece el Listener donde se envía el Objeto ImageEdit para editar la imagen.
	 * @param listener ImageEditListener que edite la imagen.
	 */
	public final void setImageEditListener(ImageEditListener listener) {
		this.imageEditListener = listener;
	}
	
	/**
	 * Establece el Listener para conocer los cambios en las imágenes.
	 * @param listener ItemUpdateListener que capture los cambios.
	 */
	public final void setUpdateListener(ItemUpdateListener listener) {
		this.updateListener = listener;
	}
	
	/**
	 * Establece el Listener al que se avisa al añadir la primera miniatura.
	 * @param listener Interfaz que refresca la vista.
	 */
	public final void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}
	
	/**
	 * Elimina la miniatura del panel.
	 * @param thumbnail Miniatura que se va a eliminar.
	 */
	private void removeThumbnail(Thumbnail thumbnail) {
		this.thumbnailsPanel.getChildren().remove(thumbnail);
	}

    /**
	 * Envía la imagen al editor si es JPEG.
	 * @param thumbnail Miniatura asociada al panel de previsualización.
	 */
	private void openThumbnail(Thumbnail thumbnail) {
		// Only JPEG thumbnails are sent to the image editor.
		if (thumbnail.getFileType() != FileType.JPEG) return;
    	if (this.imageEditListener != null) this.imageEditListener.onImageEdit(thumbnail);
	}

	/**
	 * Actualiza la selección y los botones de borde y encuadre según las miniaturas seleccionadas.
	 * @param thumbnail Miniatura asociada al panel de previsualización.
     * @param selected True para no deseleccionar el resto de miniaturas.
	 */
	private void onThumbnailSelected(Thumbnail thumbnail, boolean selected) {
		// Deselecciona el resto de miniaturas si se está seleccionando esta
		if (thumbnail.isSelected() && !selected) {
			for (Node tp : this.thumbnailsPanel.getChildren()) {
				Thumbnail t;
				if (tp instanceof Thumbnail && !(t = (Thumbnail)tp).equals(thumbnail)) {
					t.setSelected(false, false);
				}
			}
		}

		// Marca las radios según tengan o no el mismo borde y encuadre todas las imágenes seleccionadas
		String toggle = "";	boolean equalBorders = false, sameOrder = false;
		int order = -1;
        // The first selected thumbnail sets the reference border and mode. The next loop clears
        // each flag on the first mismatch. With nothing selected, both flags stay false and both
        // groups are cleared.
        for (int i = 0; i<this.thumbnailsPanel.getChildren().size(); i++) {
            Node tp = this.thumbnailsPanel.getChildren().get(i);
            Thumbnail t;
			if (tp instanceof Thumbnail && (t = (Thumbnail)tp).isSelected()) {
				toggle = describeBorder(t);
            	order = getFrameMode(t);
            	equalBorders = sameOrder = true;
            	break;
			}
        }
        for (int i = 0; i<this.thumbnailsPanel.getChildren().size(); i++) {
            Node tp = this.thumbnailsPanel.getChildren().get(i);
            Thumbnail t; 
			if (tp instanceof Thumbnail && (t = (Thumbnail)tp).isSelected()) {
				if (!describeBorder(t).equals(toggle)) equalBorders = false;
				if (order != getFrameMode(t)) sameOrder = false;
				if (!equalBorders && !sameOrder) break;
			}
        }
        if (this.borderMode != null) {
			if (equalBorders) {
	        	for (Iterator it = this.borderGroup.getToggles().iterator(); it.hasNext();) {
	        		Toggle tg = (Toggle)it.next();
	        		// If no offered option carries the shared border code, the current toggle is
	        		// left as it is.
	        		if (toggle.equals(tg.getUserData())) {
	        			tg.setSelected(true); break;
	        		}
	        	}
			} else this.borderGroup.selectToggle(null);
        }
		if (this.adjustGroup != null) {
			if (sameOrder) {
			  	for (Iterator it = this.adjustGroup.getToggles().iterator(); it.hasNext();) {
		    		Toggle tg = (Toggle)it.next();
		    		if (order == ((Integer)tg.getUserData()).intValue()) {
		    			tg.setSelected(true); break;
		    		}
		    	}
			} else this.adjustGroup.selectToggle(null);
		}
	}

    /**
     * Actualiza el total de copias cuando cambia una miniatura.
     * @param thumbnail Miniatura asociada al panel de previsualización.
     * @param column Columna que contiene el elemento que ha cambiado.
     */
    private void onThumbnailChanged(Thumbnail thumbnail, ColumnType column) {
		// Actualiza el total de copias en la línea general
		this.copiesTotalLabel.setText("Total: " + this.countCopies());
    }

	/**
	 * Intercambia las imágenes de lugar en el panel de previsualización de imágenes y sus miniaturas.
     * @param sourceId ID del componente origen del evento.
     * @param targetId ID del componente destino del evento.
	 */
    private void swapThumbnails(String sourceId, String targetId) {
		int sourceIdx;
        // Both IDs are looked up as strings. IDs come from thumbnailIdCounter, so each thumbnail
        // in this view has a distinct one.
        if ((sourceIdx = this.indexOfThumbnail(sourceId)) < 0) {
            System.err.println("Thumbnail drap source not found (ID = " + sourceId + ")");
            return;
        }
		int targetIdx;
        if ((targetIdx = this.indexOfThumbnail(targetId)) < 0) {
            System.err.println("Thumbnail drop target not found (ID = " + targetId + ")");
            return;
        }
        Node source = this.thumbnailsPanel.getChildren().get(sourceIdx);
        Node target = this.thumbnailsPanel.getChildren().get(targetIdx);
        
        System.out.println("Changed content from Thumbnail " + source.toString()
            + " to Thumbnail " + target.toString());

        // The swap is done on a copy and then written back with setAll. Swapping in place on the
        // children list would briefly hold the same node twice, and JavaFX rejects duplicate
        // children. setAll also reports a single change to the content listener.
        ObservableList nodesList = FXCollections.observableArrayList(this.thumbnailsPanel.getChildren());
        Collections.swap(nodesList, sourceIdx, targetIdx);
        this.thumbnailsPanel.getChildren().setAll(nodesList);
    }

    // Accesos estáticos usados por las tareas de carga y guardado
    static void addLoadedImage(CopiesView view, OptionFile entry, boolean autoFrame) { view.addThumbnail(entry, autoFrame); }
    static Thumbnail findThumbnailFor(CopiesView view, File file) { return view.findThumbnail(file); }
    static String getStrippedName(CopiesView view, String reference) { return view.stripPrefix(reference); }
    static String getBorderFor(CopiesView view, Thumbnail thumbnail) { return describeBorder(thumbnail); }
    static void markModifiedFor(CopiesView view, boolean changed) { view.markModified(changed); }
}
