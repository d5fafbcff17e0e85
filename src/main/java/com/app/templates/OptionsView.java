package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import com.download.XmlDocument;
import com.fx.thumbnail.LinkHandler;
import com.ralrezo.EditorKind;
import com.ralrezo.InclusionRule;
import com.ralrezo.NamedValue;
import com.ralrezo.NeededOption;
import com.ralrezo.OptionFilter;
import com.ralrezo.OptionType;
import com.ralrezo.OptionValue;
import com.ralrezo.Product;
import com.ralrezo.ProductAttribute;
import com.ralrezo.ProductClass;
import com.ralrezo.ProductClassFilter;
import com.ralrezo.ProductInfo;
import com.ralrezo.ProductOption;
import com.ralrezo.TextPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Option page for one product. The left side shows gallery, description and prices web views, and
 * the right side shows either the pack contents or the option grid. Each option uses two grid
 * rows: title box and value control, then a separator. The control's user data is its
 * ProductOption.
 */
public final class OptionsView extends AbstractView {
	
	private BorderPane rootPane = null;
	
	private ScrollPane rightScroll = null;
	private VBox packPane = null;
	
	private GridPane optionsGrid = null;
	
	private Label productTitle = null;

	private Image arrowBlackImage = null;
	private Image arrowGreyImage = null;
	private Image arrowMintImage = null;

	private Tab galleryTab = null;
	private WebView galleryView = null;
	
	private Tab infoTab = null;
	private WebView infoView = null;

	private Tab pricesTab = null;
	private WebView pricesView = null;
	
	private TabPane tabPane = null;

	private Product product = null;
	
	/**
	 * Static, so it is shared by every OptionsView and outlives each view. A TreeMap iterates in
	 * attribute id order.
	 */
	private static Map savedValues = new TreeMap(); // Valores manuales de los atributos, por id de atributo

	/**
	 * The back arrow image is registered under "BACK_ARROW_XS" for the back button built in
	 * createPane.
	 */
	public OptionsView(XmlDocument model) {
		super(model);
		if (ATLmanager.debugMode)
			System.out.println(">>Generada Vista OptionsView con ID " + getInstanceId());
		// Registramos imágenes comunes
		registerImage("BACK_ARROW_XS", "/com/digitalatl/atlmanager/img/Back-Black-XS.png");		
	}
	
	/**
	 * createPane must have run first, because productTitle and the grid are built there.
	 * setProduct must have been called before both.
	 */
	@Override
	public final void onEnter() {
		String text;
		if (product.hasPack())
			text = "Pulsa Siguiente para personalizar tu Pack:\n";
		else
			if (product.validate())
				text = "Revisa las opciones del producto:\n";
			else
				text = "Seleccciona las opciones del producto:\n";
		text += product.getCategoryPath(model);
		System.out.println(text);
		productTitle.setText(product.getDescription());
		productTitle.setManaged(true); // Incluir el título del producto en el layout
		fireTopBarUpdate(true, true, true, true, true, true);
		fireBottomButtonsShow(product.hasPack() || allOptionsSet(), "SIGUIENTE", getParent() != null, "ATRÁS", 
				false, null, false, null);
	}
	
	/**
	 * Going back never validates. Going forward happens only when saveOptions succeeds, and that
	 * also writes the values into the product.
	 */
	@Override
	public final boolean canLeave(boolean forward) {
		if (!forward)
			return true;
		if (!saveOptions())
			return false;
		return true;
	}
	
	@Override
	public final String getPageName() {
		return "OptionsView";
	}

	public final void setProduct(Product p) {
		product = p;
	}
	
	@Override
	public final Pane createPane() {
		// Determinar el número de pestañas a presentar
		int nTabs = 0;

		// Crear la vista de la galería si está definida para el producto
		galleryView = null;
		String galleryUrl = product.getGalleryUrl();
		if (galleryUrl == null)
			galleryUrl = "https://www.vendor.example/manager/product_images.php?idProduct=" + product.getId();
		if (galleryUrl != null) {
			galleryView = new WebView();
			galleryView.setId("browser-gallery");
			galleryView.getEngine().getLoadWorker().stateProperty().addListener(new LinkHandler(galleryView));
			galleryView.getEngine().load(galleryUrl);
			galleryView.setMaxWidth(Double.MAX_VALUE);
			System.out.println(">> GALLERY:\n" + galleryUrl + "\n");
			nTabs++;
		}

		// Crear la vista para la descripción si está definida
		infoView = null;
		String descriptionUrl = product.getDescriptionUrl();
		if (descriptionUrl == null)
			descriptionUrl = "https://www.vendor.example/manager/product_description.php?idProduct=" + product.getId();
		if (descriptionUrl != null) {
			infoView = new WebView();
			infoView.setId("browser-info");
			infoView.getEngine().getLoadWorker().stateProperty().addListener(new LinkHandler(infoView));
			infoView.getEngine().load(descriptionUrl);
			nTabs++;
		}
		
		// Construir la vista de los precios sólo si hay datos de usuario disponibles y el producto
		// tiene facturación asociada
		AtlConfig atlConfig = ATLmanager.getConfig();
		pricesView = null;
		if (atlConfig != null && atlConfig.hasCredentials()) {
			String pricesUrl = product.getPricesUrl();
			List billingItems = product.getBillingItems();
			// Shown when either a prices URL or billing items exist. The URL takes precedence over
			// posting the billing form.
			if (pricesUrl != null || billingItems.size() > 0) {
				pricesView = new WebView();
				pricesView.setId("browser-bill");
				pricesView.getEngine().getLoadWorker().stateProperty().addListener(new LinkHandler(pricesView));
				nTabs++;
				if (pricesUrl != null)
					pricesView.getEngine().load(pricesUrl);
				else {
					// If the form cannot be sent, the prices view is dropped and its count undone,
					// so the tab decision below sees only the views that exist.
					if (!submitBillingForm(atlConfig, pricesView.getEngine(), billingItems)) {
						System.err.println("No se puede contactar con servidor para descarga de lista "
								+ "de códigos de facturación.");
						pricesView = null;
						nTabs--;
					}
				}
			}
		}
		
		// Construir el panel izquierdo que incluirá una o varias pestañas con la información general del producto
		VBox leftBox = new VBox();
		leftBox.setId("left-box-container");
		// Two or more views go into tabs. With one view or none, they are placed directly in the
		// left box.
		if (nTabs > 1) {
			tabPane = new TabPane();
			tabPane.setId("tab-pane");
			VBox.setVgrow(tabPane, Priority.ALWAYS);
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

			// Crear la pestaña de la galería
			if (galleryView != null) {
				galleryTab = new Tab();
				galleryTab.setId("tab-gallery");
				galleryTab.setText("GALERÍA");
				galleryTab.setContent(galleryView);
				tabPane.getTabs().add(galleryTab);
			}
			
			// Crear la pestaña para la descripción
			if (infoView != null) {
				infoTab = new Tab();
				infoTab.setId("tab-info");
				infoTab.setText("DESCRIPCIÓN");
				infoTab.setContent(infoView);
				if (galleryView != null)
					infoTab.getStyleClass().add("no-left-border");
				tabPane.getTabs().add(infoTab);
			}

			// Crear la pestaña de precios si se ha definido
			if (pricesView != null) {
				pricesTab = new Tab();
				pricesTab.setId("tab-prices");
				// Every tab after the first gets the no-left-border style.
				if (galleryView != null || infoView != null)
					pricesTab.getStyleClass().add("no-left-border");
				pricesTab.setText("PRECIOS");
				pricesTab.setContent(pricesView);
				tabPane.getTabs().add(pricesTab);
			}
			
			// Asociar las pestañas al panel izquierdo
			leftBox.getChildren().add(tabPane);
		}
		else {
			// Una sola pestaña o ninguna
			if (galleryView != null)
				leftBox.getChildren().add(galleryView);
			if (infoView != null)
				leftBox.getChildren().add(infoView);
			if (pricesView != null)
				leftBox.getChildren().add(pricesView);
		}
		
		// Construir el panel derecho con las opciones del producto
		VBox rightBox = new VBox();
		rightBox.setMaxWidth(Double.MAX_VALUE);
		rightBox.setId("right-box-container");
		rightBox.getStyleClass().add("right-box-to-right");
		
		productTitle = new Label();
		productTitle.setId("product-title");

		TitledPane topPane = new TitledPane();
		topPane.setMaxHeight(Double.MAX_VALUE);
		topPane.getStyleClass().add("options-titled-pane");
		topPane.setId("top-titled-pane");
		topPane.setCollapsible(false);
		topPane.setAnimated(false);
		topPane.setAlignment(Pos.TOP_LEFT);

		VBox productBox = new VBox();
		productBox.setId("product-pane");

		// Pack products list the pack contents instead of options, and optionsGrid is never
		// created. Callers evaluate hasPack() before allOptionsSet() so the grid is not touched.
		if (product.hasPack()) {
			topPane.getStyleClass().add("content-margin-remove");
			productBox.setMinWidth(500);
			buildPackPane(productBox);
		}
		else {
			productBox.getStyleClass().add("top-margined");
			productBox.setMinWidth(300);
			Label optionsTitle = new Label();
			optionsTitle.getStyleClass().add("options-title");
			optionsTitle.setText("Opciones");
			buildOptionGrid(productBox);
			// An empty grid means no option passed bindNeededOption or produced a row.
			if (optionsGrid.getChildren().size() == 0)
				optionsTitle.setText("Producto sin opciones");
			topPane.setGraphic(optionsTitle);
		}
		topPane.setContent(productBox);
		rightBox.getChildren().addAll(new Node[] { productTitle, topPane });
		if (!product.hasPack()) {
			Separator separator = new Separator();
			rightBox.getChildren().add(separator);			
		}
		
		// Crear el panel de scroll que contendrá el panel derecho
		rightScroll = new ScrollPane(rightBox);
		rightScroll.setId("options-right-scroll");
		
		// Construir el panel principal
		rootPane = new BorderPane();

		// Construir el panel dividido si hay algún panel a la izquierda
		if (leftBox.getChildren().size() > 0) {
			SplitPane centerPane = new SplitPane();
			centerPane.setOrientation(Orientation.HORIZONTAL);
			centerPane.setId("center-split-pane");
			centerPane.getItems().addAll(new Node[] { leftBox, rightScroll });
			centerPane.setDividerPositions(new double[] { 0.5d, 0.5d });
			// Only the gallery and description views listen for an empty gallery page.
			rootPane.setCenter(centerPane);
			
			// Registrar el listener para que cambie el layout si el producto no tiene galería
			attachLoadListener(galleryView);
			attachLoadListener(infoView);
		}
		else
			rootPane.setCenter(rightScroll);
		
		Button backButton = null;
		if (getParent() != null) {
			backButton = new Button();
			backButton.setId("options-button-back");
			try {
				Image img = getImage("BACK_ARROW_XS");
				if (img != null) {
					ImageView view = new ImageView(img);
					backButton.setText("atrás");
					backButton.setGraphic(view);
				}
			} catch (Exception e) {
				e.printStackTrace();
				backButton.setText("< atrás");
			}
			backButton.setOnAction(new ActionHandler(this));
		}
		HBox topBox = new HBox();
		topBox.setId("options-top-box");
		topBox.setPadding(new Insets(10d));
		topBox.setAlignment(Pos.CENTER_LEFT);
		if (backButton != null)
			topBox.getChildren().add(backButton);
		rootPane.setTop(topBox);
		return rootPane;
	}
	
	
	private void attachLoadListener(final WebView browser) {
		if (browser != null) {
			final WebEngine engine = browser.getEngine();
			Worker<Void> worker = engine.getLoadWorker();
			worker.stateProperty().addListener((obs, oldState, newState) -> {
				System.out.println("URL Gallery Loaded: " + engine.getLocation());
				String title;
				// Acts only on a successful load whose page title contains "producto sin galería",
				// compared in lower case. The selection moves away from the gallery before its tab
				// is removed. Without a tab pane, the view falls back to the options panel alone.
				if (newState == Worker.State.SUCCEEDED &&
					(title = engine.getTitle()) != null &&
					title.toLowerCase().contains("producto sin galería")) {
					if (tabPane != null) {
						if (infoTab != null) {
							if (!tabPane.getSelectionModel().getSelectedItem().equals(infoTab))
								tabPane.getSelectionModel().select(infoTab);													
						}
						else if (pricesTab != null && !tabPane.getSelectionModel().getSelectedItem().equals(pricesTab))
							tabPane.getSelectionModel().select(pricesTab);
						// Eliminar la pestaña de la galería ya que está vacía y centrar el 
						// contenido de las pestañas
						if (browser.equals(galleryView))
							tabPane.getTabs().remove(galleryTab);
						if (tabPane.getTabs().size() > 0)
							infoTab.getStyleClass().remove("no-left-border");
						else
							rootPane.setCenter(rightScroll);
					}
					else
						rootPane.setCenter(rightScroll);
				}							
			});			
		}		
	}
	
	/**
	 * Posts a hidden form with the user code, the password and one field per billing item. Items
	 * are named item0, item1 and so on, each with the value "type_content". Returns false only
	 * when no server URL can be built.
	 */
	private boolean submitBillingForm(AtlConfig atlConfig, WebEngine engine, List<TextPair> billingItems) {
		String url = atlConfig.buildServerUrl("atl/billingcodes.php");
		if (url == null)
			return false;
		String script = "";
		script += "var form = document.createElement('form');";
		script += "form.setAttribute('method', 'post');";
		script += "form.setAttribute('action', '" + url + "');";
		// Incluir los datos de usuario en el formulario
		script += "var u = document.createElement('input');";
		script += "u.setAttribute('type', 'hidden');";
		script += "u.setAttribute('name', 'u');";
		script += "u.setAttribute('value', '" + escapeJavaScript(atlConfig.getUserCode()) + "');";
		script += "form.appendChild(u);";
		script += "var p = document.createElement('input');";
		script += "p.setAttribute('type', 'hidden');";
		script += "p.setAttribute('name', 'p');";
		script += "p.setAttribute('value', '" + escapeJavaScript(atlConfig.getUserPass()) + "');";
		script += "form.appendChild(p);";
		// Incluir los códigos de factura correspondientes al código de referencia del producto
		int idx = 0;
		for (TextPair item : billingItems) {
			script += "var hiddenField" + idx + " = document.createElement('input');";
			script += "hiddenField" + idx + ".setAttribute('type', 'hidden');";
			script += "hiddenField" + idx + ".setAttribute('name', 'item" + idx + "');";
			script += "hiddenField" + idx + ".setAttribute('value', '" + escapeJavaScript(item.getType()) + "_" +
					escapeJavaScript(item.getContent()) + "');";
			script += "form.appendChild(hiddenField" + idx + ");";
			idx++;
		}
		script += "document.body.appendChild(form);";		
		script += "form.submit();\t\t\t\t\t";
		engine.executeScript(script);
		return true;
	}

	private static String escapeJavaScript(final String s) {
		StringBuilder out = new StringBuilder(Math.max(16, s.length()));
		char c;
		for (int i = 0; i < s.length(); i++) {
			if ((c = s.charAt(i)) <= 127 && c != '"' && c != '<' && c != '>' && c != '&' && c != '\'' && c != '\\')
				out.append(c);
			else {
				out.append("\\u");
				out.append(String.format("%04x", (int) c));
			}
		}
		return out.toString();
	}

	private void buildPackPane(Pane targetPane) {
		packPane = new VBox();
		packPane.setId("pack-content-pane");
		Label contentTitle = new Label();
		contentTitle.setText("En el siguiente paso podrás personalizar los siguientes\ncomponentes del pack:");
		contentTitle.setWrapText(true);
		contentTitle.setPrefSize(300, 60);
		contentTitle.setMaxWidth(Double.MAX_VALUE);
		contentTitle.setMaxHeight(Double.MAX_VALUE);
		contentTitle.getStyleClass().add("content-label-title");
		packPane.getChildren().add(contentTitle);
		for (Iterator iter = product.packContents.keySet().iterator(); iter.hasNext();) {
			ProductClass pclass = (ProductClass) iter.next();
			Label contentLabel = new Label();
			contentLabel.setText(pclass.getDescription());
			contentLabel.setPrefSize(200, 30);
			contentLabel.setMaxWidth(Double.MAX_VALUE);
			contentLabel.getStyleClass().add("content-label");
			Separator separator = new Separator();
			separator.getStyleClass().add("content-separator");
			packPane.getChildren().addAll(new Node[] { contentLabel, separator });
		}
		// Each pack class was followed by a separator; this drops the one after the last class.
		packPane.getChildren().remove(packPane.getChildren().size() - 1);
		// Mostrar los complementos asociados con el pack, si hay alguno
		if (product.getComplements() != null) {
			Separator separator = new Separator();
			separator.setMaxWidth(Double.MAX_VALUE);
			separator.getStyleClass().add("complements-separator");
			packPane.getChildren().add(separator);
			Label complementsTitle = new Label();
			complementsTitle.setText("También tendrás disponibles los siguientes complementos opcionales:");
			complementsTitle.setWrapText(true);
			complementsTitle.setPrefSize(300, 60);
			complementsTitle.setMaxWidth(Double.MAX_VALUE);
			complementsTitle.setMaxHeight(Double.MAX_VALUE);
			complementsTitle.getStyleClass().add("complement-label-title");
			packPane.getChildren().add(complementsTitle);
			for (Iterator iter = product.getComplements().iterator(); iter.hasNext();) {
				ProductClass pclass = (ProductClass) iter.next();
				Label contentLabel = new Label();
				contentLabel.setText("· " + pclass.getDescription());
				contentLabel.setPrefSize(200, 30);
				contentLabel.setMaxWidth(Double.MAX_VALUE);
				contentLabel.getStyleClass().add("complement-label");
				packPane.getChildren().add(contentLabel);				
			}
		}
		targetPane.getChildren().add(packPane);		
	}
	
	private void buildOptionGrid(Pane targetPane) {
		try {
			optionsGrid = new GridPane();
			optionsGrid.setId("options-grid-pane");
			optionsGrid.setMaxHeight(Double.MAX_VALUE);
			// The same constraint object gives both columns 50% of the width.
			ColumnConstraints cons = new ColumnConstraints();
			cons.setPercentWidth(50d);
			optionsGrid.getColumnConstraints().addAll(new ColumnConstraints[] { cons, cons });
			arrowBlackImage = new Image(getClass().getResourceAsStream(//
					"/com/digitalatl/atlmanager/img/Arrow-Right-Black-XL.png"), 20d, 20d, true, true);
			arrowGreyImage = new Image(getClass().getResourceAsStream(//
					"/com/digitalatl/atlmanager/img/Arrow-Right-Grey-XL.png"), 20d, 20d, true, true);
			arrowMintImage = new Image(getClass().getResourceAsStream(//
					"/com/digitalatl/atlmanager/img/Arrow-Right-Mint-XL.png"), 20d, 20d, true, true);
			for (ProductOption option : product.getOptions()) {
				// Only options that bindNeededOption accepts get a row.
				if (product.bindNeededOption(option)) {
					boolean isVisible = true;
					if (option.isHidden()) {
						isVisible = false;
						System.out.println("Opción: " + option.getId() + " esta oculta");
					}
					addOptionRow(option, isVisible);
				}
			}
			targetPane.getChildren().add(optionsGrid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addOptionRow(final ProductOption option, boolean isVisible) {
		if (option.getType() == OptionType.COMBO) {
			// Determinar los valores permitidos para la opción en base a los definidos en el modelo
			try {
				// A combo without values gets no row at all.
				if (option.getValueCount() <= 0) {
					// No hay opciones a seleccionar
					System.err.println("Opción sin valores > " + option.toString());
					return;
				}
				// Inicializar el mapa de opciones permitidas
				Map optionChoices = getOptionChoices(option);
				// Selection precedence: the current value if it is still offered, then the
				// option's default, then the single choice when exactly one is offered.
				OptionValue selectedValue = null;
				// Buscar el valor actual
				if (option.getOptionValue() != null && optionChoices.containsKey(option.getOptionValue().getKey()))
					selectedValue = option.getOptionValue();
				else if (option.hasDefault())
					selectedValue = option.findValue(option.getDefaultKey());
				else
					if (optionChoices.size() == 1)
						selectedValue = option.findValue((String) optionChoices.keySet().iterator().next());
				final OptionValue valueFinal = selectedValue;
				// Crear el título de la sección
				final Label titleLabel = new Label(option.getLabel());
				titleLabel.setTooltip(new Tooltip(option.getLabel())); // Tooltip con el título de la opción en caso de que esté truncado
				// Crear el selector de valores de la opción
				final OptionLabel optionLabel = new OptionLabel(valueFinal != null ? valueFinal.getKey() : null, optionChoices);
				optionLabel.setUserData(option); // Asociar la opción al selector
				final ImageView arrowLabel = new ImageView(arrowGreyImage); // Imagen con la flecha al lado de los títulos
				arrowLabel.getStyleClass().add("title-option-arrow");
				titleLabel.getStyleClass().add("title-label");
				// Registrar el listener para cambiar la imagen al entrar el ratón sobre el título
				titleLabel.hoverProperty().addListener((observable, oldValue, newValue) -> 
					updateTitleArrow(titleLabel, optionLabel, arrowLabel, arrowBlackImage, arrowGreyImage, arrowMintImage));
				// Registrar el listener para mostrar la lista desplegable al hacer clic sobre el título
				titleLabel.setOnMouseClicked(event -> optionLabel.showPopup());
				// Registrar el listener para cambiar la imagen al entrar el ratón sobre el selector
				optionLabel.hoverProperty().addListener((observable, oldValue, newValue) -> 
					updateTitleArrow(titleLabel, optionLabel, arrowLabel, arrowBlackImage, arrowGreyImage, arrowMintImage));
				// Registrar el listener para cambiar la imagen cuando se muestra la lista desplegable
				optionLabel.popupListener = (showing) -> updateTitleArrow(titleLabel, optionLabel, arrowLabel, arrowBlackImage, 
						arrowGreyImage, arrowMintImage);
				// Monitorizar el cambio de selección de la opción y actualizar las opciones
				// que dependen de ella
				optionLabel.valueListener = (key) -> {
					OptionValue value;
					if ((value = option.findValue(optionLabel.getSelectedKey())) != null) {
						setOptionValue(option, value);
						updateTitleArrow(titleLabel, optionLabel, arrowLabel, arrowBlackImage, arrowGreyImage, arrowMintImage);							
					}
				};
				// Crear un contenedor para la imagen y el título
				HBox titleBox = new HBox();
				titleBox.getStyleClass().add("title-container");
				HBox arrowBox = new HBox();
				arrowBox.getStyleClass().add("arrow-container");
				arrowBox.getChildren().add(arrowLabel);
				titleBox.getChildren().addAll(new Node[] { titleLabel, arrowBox });
				HBox.setHgrow(arrowBox, Priority.ALWAYS);
				// Si la opción ya está en el panel, actualizar sus valores en pantalla
				int idx = indexOfOption(option.getId());
				// A new option takes the next free row, with its separator in the row below. An
				// option that is already shown, matched by id, only gets new choices and a new
				// selection.
				if (idx < 0) {
					int row = nextGridRow();
					optionsGrid.add(titleBox, 0, row);
					optionsGrid.add(optionLabel, 1, row);
					optionsGrid.add(new Separator(), 0, row + 1, 1, 1);
				}				
				else {
					// Ya está en pantalla la opción
					final OptionLabel existing = (OptionLabel) optionsGrid.getChildren().get(idx);
					existing.setOptions(optionChoices);
					existing.setSelectedKey(valueFinal != null ? valueFinal.getKey() : null);
				}
				// Applying the initial value runs setOptionValue. That can prune the grid and
				// append child rows, so building one row may add more rows after it.
				if (valueFinal != null) {
					setOptionValue(option, valueFinal);
					updateTitleArrow(titleLabel, optionLabel, arrowLabel, arrowBlackImage, arrowGreyImage, arrowMintImage);				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (option.getType() == OptionType.TEXT) {
			// Crear el título de la sección
			final Label titleLabel = new Label(option.getLabel());
			titleLabel.setTooltip(new Tooltip(option.getLabel())); // Tooltip con el título de la opción en caso de que esté truncado
			titleLabel.getStyleClass().add("title-label-nohover");
			final ImageView arrowLabel = new ImageView(arrowGreyImage); // Imagen con la flecha al lado de los títulos
			arrowLabel.getStyleClass().add("title-option-arrow");
			// Crear un contenedor para la imagen y el título
			HBox titleBox = new HBox();
			titleBox.getStyleClass().add("title-container");
			HBox arrowBox = new HBox();
			arrowBox.getStyleClass().add("arrow-container");
			arrowBox.getChildren().add(arrowLabel);
			titleBox.getChildren().addAll(new Node[] { titleLabel, arrowBox });
			HBox.setHgrow(arrowBox, Priority.ALWAYS);
			final TextField textField = new TextField();
			textField.getStyleClass().add("option-value-field");
			textField.setMaxWidth(Double.MAX_VALUE);
			textField.setUserData(option);
			if (option.getValue() != null)
				textField.setText(option.getValue());
			titleLabel.setOnMouseClicked(event -> {
				textField.requestFocus();
				textField.selectAll();
			});
			textField.setOnKeyTyped(event -> {
				if (option.getMask() != null) {
					// Aplicar la máscara de la opción al texto resultante de la pulsación
					boolean entirelySelected = false;
					if (textField.getSelectedText().equals(textField.getText()))
						entirelySelected = true;
					int idx = textField.getCaretPosition();
					String str = textField.getText();
					// Rebuilds the text as it would be with the typed character inserted at the
					// caret, masks it, and inserts it itself. The event is consumed so the
					// character is not inserted twice.
					String prev = str.substring(0, idx), next = str.substring(idx);
					String full = prev + event.getCharacter() + next;
					String newStr = option.applyMask(full);
					if (entirelySelected)
						newStr = option.applyMask(event.getCharacter());
					textField.setText(newStr);
					// The caret moves by however much the text grew. With the caret at 2 and the
					// text going from length 4 to 6, it lands at 4. If the whole text was
					// selected, the typed character replaces everything and the caret goes to the
					// end.
					textField.positionCaret(idx + (newStr.length() - str.length()));
					if (entirelySelected)
						textField.positionCaret(newStr.length());
					event.consume();
				}
				if (option.getMinLength() > 0) {
					String str = textField.getText();
					// Pads with underscores up to the minimum length and leaves the caret before
					// the last pad. For a minimum of 5, "ab" becomes "ab___" with the caret at 4.
					while (str.length() < option.getMinLength()) {
						str += "_";
						textField.setText(str);
						textField.positionCaret(str.length() - 1);
					}
					event.consume();
				}
				if (option.getMaxLength() > 0) {
					String str = textField.getText();
					if (str.length() > option.getMaxLength()) {
						textField.setText(str.substring(0, option.getMaxLength()));
						textField.positionCaret(str.length());
					}
					event.consume();
				}
			});
			// Añadir la opción al panel si no está ya
			int idx = indexOfOption(option.getId());
			if (idx < 0) {
				int row = nextGridRow();
				optionsGrid.add(titleBox, 0, row);
				optionsGrid.add(textField, 1, row);
				optionsGrid.add(new Separator(), 0, row + 1, 1, 1);
			}				
			return;
		}
		if (option.getType() == OptionType.SPINNER) {
			// Crear el título de la sección
			final Label titleLabel = new Label(option.getLabel());
			titleLabel.setTooltip(new Tooltip(option.getLabel())); // Tooltip con el título de la opción en caso de que esté truncado
			titleLabel.getStyleClass().add("title-label-nohover");
			final ImageView arrowLabel = new ImageView(arrowGreyImage); // Imagen con la flecha al lado de los títulos
			arrowLabel.getStyleClass().add("title-option-arrow");
			// Crear un contenedor para la imagen y el título
			HBox titleBox = new HBox();
			titleBox.getStyleClass().add("title-container");
			HBox arrowBox = new HBox();
			arrowBox.getStyleClass().add("arrow-container");
			arrowBox.getChildren().add(arrowLabel);
			titleBox.getChildren().addAll(new Node[] { titleLabel, arrowBox });
			HBox.setHgrow(arrowBox, Priority.ALWAYS);
			final Spinner<Double> spinner = new Spinner<>();
			spinner.getStyleClass().add("option-value-field");
			spinner.setPrefWidth(100d);
			spinner.setUserData(option);
			// Definición de los límites y step del spinner
			double min = 1d, max = 1d, step = 1d, default_value = 1d, digits = 0d;
			org.w3c.dom.Node node = model.findNodeInPath("/LabConfig/EditorData/ProductOptions/ProductOption", option.getId(), null);
			if (node != null) {
				String min_ = model.getAttribute(node, "min");
				String max_ = model.getAttribute(node, "max");
				String step_ = model.getAttribute(node, "step");
				String default_value_ = model.getAttribute(node, "default");
				String digits_ = model.getAttribute(node, "digits");
				try { min = Double.parseDouble(min_); } catch (Exception e) { min = 1; }
				try { max = Double.parseDouble(max_); } catch (Exception e) { max = 1; }
				try { default_value = Double.parseDouble(default_value_); } catch (Exception e) { default_value = min; }
				try { step = Double.parseDouble(step_); } catch (Exception e) { step = 1; }
				try { digits = Double.parseDouble(digits_); } catch (Exception e) { digits = 0; }
			}
			// The amount to step is step / 10^digits, so step 5 with digits 1 gives 0.5. A missing
			// model node or an unparsable attribute falls back to min 1, max 1, step 1 and digits
			// 0, with the default taken from min.
			SpinnerValueFactory vf = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, default_value, step / Math.pow(10, digits));
			spinner.setValueFactory(vf);
			spinner.setEditable(true);
			// The formatter is bound both ways to the factory value, so text typed into the editor
			// is committed as the spinner value.
			TextFormatter formater = new TextFormatter(vf.getConverter(), vf.getValue());
			spinner.getEditor().setTextFormatter(formater);
			vf.valueProperty().bindBidirectional(formater.valueProperty());
			final double max_ = max, min_ = min, step_ = step;
			spinner.valueProperty().addListener((observable, oldValue, newValue) -> { 
				System.out.println("Option Value: " + newValue);
				// Each check applies only when its bound or step is above 1. With step 5, the
				// value 12 gives 12 % 5 = 2 and a warning. The value is stored whether or not a
				// warning was shown.
				if (max_ > 1d && newValue > max_)
					Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones personalizadas", product.getDescription(),
							"El valor debe ser como MÁXIMO " + max_);
				else if (min_ > 1d && newValue < min_)
						Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones personalizadas", product.getDescription(),
								"El valor debe ser como MÍNIMO " + min_);
				else if (step_ > 1d && newValue % step_ != 0d)
							Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones personalizadas", product.getDescription(),
									"El valor debe ser MÚLTIPLO de " + step_);
				option.setValue(newValue.toString());
            });
			// Establecer el valor guardado actualmente
			ProductOption saved = product.findOption(option.getId());
			if (saved != null && saved.getValue() != null && !saved.getValue().isEmpty()) {
				// Setting the value fires the listener above, which rewrites the option's value in
				// Double.toString form, so "3" becomes "3.0".
				double value = Double.parseDouble(saved.getValue());
				spinner.getValueFactory().setValue(value);
			}
			// Añadir la opción al panel si no está ya
			int idx = indexOfOption(option.getId());
			if (idx < 0) {
				int row = nextGridRow();
				optionsGrid.add(titleBox, 0, row);
				optionsGrid.add(spinner, 1, row);
				optionsGrid.add(new Separator(), 0, row + 1, 1, 1);
			}				
			return;
		}
		System.err.println("Opción de tipo desconocido: " + option.getId());
	}	

	/**
	 * getRowCount follows the highest used row index. Rows emptied in the middle are not reused,
	 * and new options go after the last occupied row.
	 */
	private int nextGridRow() {
		return optionsGrid.getRowCount();	// Primera fila libre del grid
	}

	/**
	 * Returns key to label in model order, since it is a LinkedHashMap. The editor property may
	 * name a value that the filters exclude; that value is still used for the size check below.
	 */
	private Map getOptionChoices(ProductOption option) {
		// Determinar el valor ya seleccionado para el editor, en su caso
		String selectedKey = product.getEditorProperty(option.getId());
		// Inicializar variables y el mapa de opciones permitidas
		OptionValue selectedValue = null;
		Map optionChoices = new LinkedHashMap();
		Map optionFilters = getOptionFilters(option.getId());
		String includeRegex = (String) optionFilters.get("include");
		String excludeRegex = (String) optionFilters.get("exclude");
		// Filtrar las opciones permitidas y buscar un valor seleccionado para la opción
		List filteredOptions = new ArrayList();
		for (Iterator iter = option.getValues().iterator(); iter.hasNext();) {
			OptionValue value = (OptionValue) iter.next();
			// Controlar las opciones que deben incluirse o excluirse de la lista final
			if (selectedKey != null && value.getKey().equals(selectedKey))
				selectedValue = value;
			// String.matches needs the whole key to match, so the regex "A" does not accept the
			// key "AB".
			if (value.getKey().matches(includeRegex) &&
				(excludeRegex == null || !value.getKey().matches(excludeRegex)))
				filteredOptions.add(value);
		}
		// Si el valor actual está entre las opciones filtradas, es el único disponible
		if (filteredOptions.contains(selectedValue)) {
			// If the editor already holds a value that passes the filters, the combo is locked to
			// that single choice.
			optionChoices.put(selectedValue.getKey(), selectedValue.getLabel());
			return optionChoices;
		}
		// When the editor's value has a size, values that fit neither upright nor rotated are
		// dropped. For a selected 10x15, a 15x10 or 20x30 value stays, while 12x12 goes because 12
		// < 15 in both orientations.
		if (selectedValue != null && selectedValue.getWidth() > 0 && selectedValue.getHeight() > 0) {
			for (Iterator iter = filteredOptions.iterator(); iter.hasNext();) {
				OptionValue optionValue = (OptionValue) iter.next();
				if ((optionValue.getWidth() < selectedValue.getWidth() ||// No cabe en vertical
					optionValue.getHeight() < selectedValue.getHeight()) &&
					(optionValue.getWidth() < selectedValue.getHeight() || // Ni tampoco en horizontal
					optionValue.getHeight() < selectedValue.getWidth()))
					iter.remove();
			}
		}
		for (Iterator iter = filteredOptions.iterator(); iter.hasNext();) {
			OptionValue value = (OptionValue) iter.next();
			optionChoices.put(value.getKey(), value.getLabel());
		}
		return optionChoices;
	}
	
	/**
	 * Returns a map with "include", which always ends up non-null and is ".*" by default, and
	 * "exclude", which may be null. A filter with neither rule is skipped even if it is marked
	 * last. last only stops the search once an applied filter has been merged. A failed condition
	 * skips the filter.
	 */
	private Map getOptionFilters(String optionId) {
		// Leer la lista de filtros que se aplican a la opción actual empezando por la opción
		// superior y continuando hacia la inferior hasta que se encuentra algún filtro con el 
		// atributo last a TRUE, lo que indica que la búsqueda debe detenerse
		Map filters = new HashMap();
		filters.put("include", ".*"); // Por defecto se incluyen todos los valores
		NeededOption neededOption;
		if ((neededOption = NeededOption.findByIdRecursive(optionId, product.getNeededOptions())) == null) {
			System.err.println("[OptionsView.getOptionFilters] Opción '" + optionId + "' no encontrada.");
			return filters;				
		}
		List lst = neededOption.getFilters();
		for (Iterator iter = lst.iterator(); iter.hasNext();) {
			OptionFilter filter = (OptionFilter) iter.next();
			String includeRegex = filter.getInclude();
			String excludeRegex = filter.getExclude();
			if (includeRegex == null && excludeRegex == null)
				continue; // El filtro debe contener reglas de filtrado
			// Evaluar la condición de aplicación especificada en el filtro
			boolean condition;
			String strCond = filter.getCondition();
			if (strCond != null) {
				try {
					condition = OptionLine.evaluateCondition(buildConditionContext(), strCond);
				} catch (Exception e) {
					// Si no se puede evaluar la condición, no se aplican las reglas definidas en el filtro
					System.err.println("[OptionsView.getOptionFilters] No se puede evaluar la condición: " + strCond);
					condition = false;
				}
				
			}
			else
				condition = true;
			// Only filters whose condition holds change the result. Include takes the latest
			// non-null include seen. Excludes are joined with "|", for example "X.*" then "Y.*"
			// gives "X.*|Y.*". Whenever the include is anything but ".*", the exclude is dropped.
			// An include "A.*" therefore leaves no exclude.
			if (condition) {
				// Combinar las reglas de inclusión y exclusión definidas en el filtro con los filtros
				// previos existentes
				if (filters.get("include") != null && !((String) filters.get("include")).equals(".*"))
					// Si ya hay una expresión previa, se sustituye por la nueva si se ha definido
					filters.put("include", (includeRegex != null ? includeRegex : (String) filters.get("include")));
				else
					// Sin expresión previa, se usa la nueva o se incluyen todos los valores
					filters.put("include", (includeRegex != null ? includeRegex : ".*"));
				// Combinar la regla de exclusión con las definidas previamente por otros filtros. Al 
				// contrario que con las reglas de inclusión, todas se van agregando
				if (filters.get("exclude") == null)
					filters.put("exclude", excludeRegex);
				else
					filters.put("exclude", (excludeRegex != null ? (String) filters.get("exclude") + "|" + excludeRegex : (String) filters.get("exclude")));
				// Si hay una regla de inclusión, se descartan las reglas de exclusión
				if (filters.get("include") != null && !((String) filters.get("include")).equals(".*"))
					filters.put("exclude", null);
				if (filter.isLast())
					break;
			}
		}
		// Devuelve el mapa con las expresiones de inclusión y exclusión
		return filters;
	}

	/**
	 * Recomputes the target combo's choices under the current conditions. The previous key is kept
	 * if it is still offered; otherwise a sole choice is picked automatically. Any resulting
	 * change is pushed through setOptionValue, which may cascade further.
	 */
	private void refreshComboOption(ProductOption target) {
		try {
			// Mantener el valor seleccionado en la lista
			int idx = indexOfOption(target.getId());
			Map optionChoices = getOptionChoices(target);
			// Determinar el valor actual de la opción
			OptionValue selectedValue = null;
			if (idx >= 0) {
				Node currentNode = optionsGrid.getChildren().get(idx);
				if (currentNode.getUserData() != null &&
					currentNode.getUserData() instanceof ProductOption) {
					if (((ProductOption) currentNode.getUserData()).getType() == OptionType.COMBO) {
						OptionLabel currentCombo = (OptionLabel) currentNode;
						selectedValue = (((ProductOption) currentNode.getUserData()).findValue(currentCombo.getSelectedKey()));
					}
				}
			}
			// Si el valor actual de la opción no está disponible para la selección, descartarlo
			if (selectedValue != null)
				if (!optionChoices.keySet().contains(selectedValue.getKey()))
					selectedValue = null;
			for (Iterator iter = optionsGrid.getChildren().iterator(); iter.hasNext();) {
				Node node = (Node) iter.next();
				if (!(node instanceof OptionLabel))
					continue;
				// Matches by the very ProductOption instance stored as user data, not by id.
				if (((OptionLabel) node).getUserData() != target)
					continue;
				OptionLabel combo = (OptionLabel) node;
				String originalValue = combo.getSelectedKey();
				combo.setOptions(optionChoices);
				if (selectedValue != null)
					// Seleccionar de nuevo la opción que hubiera antes
					combo.setSelectedKey(selectedValue.getKey());
				else {
					// Si sólo hay una opción disponible, seleccionarla de forma automática
					if (optionChoices.values().size() == 1) 
						combo.setSelectedKey((String) optionChoices.keySet().iterator().next());
				}
				String newValue = combo.getSelectedKey();
				// If the selected key is no longer offered, the selection is cleared. The option's
				// value is emptied only if something was selected before.
				if (newValue != null && !optionChoices.keySet().contains(newValue)) {
					// El valor seleccionado ya no está disponible
					combo.setSelectedKey(null);
					if (originalValue != null)
						// Sincronizar el modelo con el valor actual de la opción eliminando su valor
						setOptionValue(target, null);
				} else if (newValue != null && !newValue.equals(originalValue))
					// Si ha cambiado el valor seleccionado, sincronizar el valor de la opción
					setOptionValue(target, target.findValue(newValue));
				break;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Black arrow and active style while the title or selector is hovered or the popup is open.
	 * Otherwise the arrow is mint once a value is selected and grey while nothing is.
	 */
	private static void updateTitleArrow(Label titleLabel, OptionLabel optionBox, ImageView arrowLabel, // 
			Image arrowBlackImage, Image arrowGreyImage, Image arrowMintImage) {
		boolean isActive = titleLabel.isHover() || optionBox.isHover() || optionBox.isPopupShowing();
		if (isActive) {
			if (!titleLabel.getStyleClass().contains("title-label-active"))
				titleLabel.getStyleClass().add("title-label-active");
			arrowLabel.setImage(arrowBlackImage);
		}
		else {
			if (optionBox.getSelectedKey() != null) {				
				titleLabel.getStyleClass().remove("title-label-active");
				arrowLabel.setImage(arrowMintImage);				
			}
			else {
				// No está activo el título y no hay ninguna opción seleccionada
				titleLabel.getStyleClass().remove("title-label-active");
				arrowLabel.setImage(arrowGreyImage);								
			}
		}
	}

	/**
	 * Prunes the grid to the options that are still needed, then, for a non-null value, refreshes
	 * the dependent combos below it and adds the child rows. The chosen value is not written into
	 * the option here. Conditions and saveOptions read it back from the combo's selected key, so
	 * the combo must already show the new key before this is called.
	 */
	private void setOptionValue(ProductOption option, OptionValue value) {
		if (product.getOptions().size() > 0) {
			List targetOptions = product.getNeededOptions();
			// Conservar las opciones que siguen siendo necesarias y eliminar las que ya no lo son
			List nodesToRemove = new ArrayList();
			// Needed options are re-evaluated against the current selections. Any grid node that
			// does not belong to one of them is removed, together with the nodes of its children.
			final List optionIdList = getNeededOptions(targetOptions);
			final List nodesToKeep = collectNodesFor(optionIdList);
			final ObservableList gridChildren = optionsGrid.getChildren();
			for (int i = 0; i < gridChildren.size(); i++) {
				Node node = (Node) gridChildren.get(i);
				if (!nodesToKeep.contains(node)) {
					nodesToRemove.add(node);
					if (node.getUserData() != null && node.getUserData() instanceof ProductOption) {
						ProductOption optionToRemove = (ProductOption) node.getUserData();
						// También se eliminan los nodos de los hijos de la opción a eliminar
						NeededOption child = NeededOption.findByIdRecursive(optionToRemove.getId(), optionIdList);
						if (child != null)
							nodesToRemove.addAll(collectNodesFor(getNeededOptions(child.getChildren())));
						if (ATLmanager.debugMode)
							System.out.println("Eliminada opción no necesaria: " + optionToRemove.getLabel() + " (" + optionToRemove.getId() + ")");
					}
				}
			}
			// Eliminar los nodos de las opciones que ya no son necesarias
			gridChildren.removeAll(nodesToRemove);
		}
		if (value != null) {
			if (ATLmanager.debugMode)
				System.out.println("Option Selected " + option.getLabel() + " (" + option.getId() + ") = " + value.getLabel() + " (" + value.getKey() + ")");			
			boolean isFound = false;
			final ObservableList gridChildren = optionsGrid.getChildren();
			for (int i = 0; i < gridChildren.size(); i++) {
				Node node = (Node) gridChildren.get(i);
				if (node.getUserData() != null && node.getUserData() instanceof ProductOption)
					// Controlar el autocompletado de opciones para las opciones que dependen de la opción
					// que acaba de ser seleccionada
					try {
						ProductOption loopOption = (ProductOption) node.getUserData();
						// Only COMBO options placed after the changed one in grid order are
						// refreshed. Rows above it keep their choices.
						if (isFound) {
							if (loopOption.getType() == OptionType.COMBO)
								refreshComboOption(loopOption);
						}
						else			
							isFound = option.getId().equals(loopOption.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			// Crear las opciones hijas al añadir la última opción
			NeededOption nOption;
			if ((nOption = NeededOption.findByIdRecursive(option.getId(), product.getNeededOptions())) == null) {
				System.err.println("[OptionsView.setOptionValue] Opción '" + option.getId() + 
						"' no se encuentra entre las definidas para el producto.");
			}
			else {
				List children = getNeededOptions(nOption.getChildren());
				// Agregar al grid las diferentes opciones hijas si están disponibles
				// en el modelo y si se cumple la condición de aplicación en el caso de que exista
				for (Iterator childIt = children.iterator(); childIt.hasNext();) {
					NeededOption child = (NeededOption) childIt.next();
					ProductOption newOption = new ProductOption(child.getId());
					// The child is built fresh from the model. A matching filter default
					// preselects its value. addOptionRow then calls back into setOptionValue, so
					// grandchildren are added depth-first.
					if (newOption.loadFrom(model)) {
						// Establecer el valor por defecto especificado en el criterio de filtrado de la opción
						String defaultValue = getDefaultValue(child);
						if (defaultValue != null) {
							for (Iterator valueIt = newOption.getValues().iterator(); valueIt.hasNext();) {
								OptionValue valueType = (OptionValue) valueIt.next();
								if (defaultValue.equals(valueType.getKey())) {
									newOption.setOptionValue(valueType);
									break;
								}
							}						
						}
						addOptionRow(newOption, true);							
					}
					else
						System.err.println("[OptionsView.setOptionValue] No se puede crear la opción '" + child + "'.");
				}
			}
		}
		// Mostrar el botón siguiente si todas las opciones requeridas están seleccionadas
		fireBottomButtonsShow(product.hasPack() || allOptionsSet(), "SIGUIENTE", getParent() != null, "ATRÁS", 
				false, null, false, null);
	}
	
	/**
	 * Only combos can block the Next button. Text fields and spinners never do, and an empty grid
	 * counts as complete.
	 */
	private boolean allOptionsSet() {
		final ObservableList gridChildren = optionsGrid.getChildren();
		for (int i = 0; i < gridChildren.size(); i++) {
			Node node = (Node) gridChildren.get(i);
			if (node instanceof OptionLabel) {
				OptionLabel label = (OptionLabel) node;
				if (label.getSelectedKey() == null)
					return false;
			}
		}
		return true;
	}

	private List collectNodesFor(List option) {
		List nodes = new ArrayList();
		for (Iterator iterator = option.iterator(); iterator.hasNext();) {
			NeededOption child = (NeededOption) iterator.next();
			final ObservableList gridChildren = optionsGrid.getChildren();
			for (int i = 0; i < gridChildren.size(); i++) {
				Node node = (Node) gridChildren.get(i);
				// Incluir también el título de la opción y la línea de separación
				if (node.getUserData() != null && node.getUserData() instanceof ProductOption &&
					((ProductOption) node.getUserData()).getId().equals(child.getId())) {
					nodes.add(node);
					// Relies on every option being added as title box, control, separator, in that
					// order. The neighbours at i-1 and i+1 are then that option's title and
					// separator.
					nodes.add(gridChildren.get(i - 1));
					nodes.add(gridChildren.get(i + 1));
				}
			}			
		}
		return nodes;
	}

	/**
	 * Flattens the tree depth-first, with each parent before its children. A false or failing
	 * condition drops the option together with its whole subtree. Conditions read the current grid
	 * selections, so the result changes as combos change.
	 */
	private List getNeededOptions(List options) {
		List list = new ArrayList();
		for (Iterator iterator = options.iterator(); iterator.hasNext();) {
			NeededOption neededOption = (NeededOption) iterator.next();
			boolean condition = true;
			String strCond = neededOption.getCondition();
			if (strCond != null) {
				try {
					condition = OptionLine.evaluateCondition(buildConditionContext(), strCond);
				} catch (Exception e) {
					// Si no se puede evaluar la condición, la opción no se incluye
					System.err.println("[OptionsView.getCurrentNeededOptionIds] No se puede evaluar la condition: " + strCond);
					condition = false;
				}				
			}
			if (condition) {
				list.add(neededOption);
				list.addAll(getNeededOptions(neededOption.getChildren()));
			}
		}
		return list;
	}

	/**
	 * Among the filters that have a default and whose condition holds, the last one wins, unless
	 * an earlier one is marked last. With D1 applicable, D2 applicable and last, and D3
	 * applicable, the result is D2.
	 */
	private String getDefaultValue(NeededOption child) {
		String finalValue = null;
		// Leer la lista de filtros que se aplican a la opción actual empezando por la opción
		// superior y continuando hacia la inferior hasta que se encuentra algún filtro con el 
		// atributo last a TRUE, lo que indica que la búsqueda debe detenerse
		List lst = child.getFilters();
		for (Iterator iter = lst.iterator(); iter.hasNext();) {
			OptionFilter filter = (OptionFilter) iter.next();
			String defaultValue = filter.getDefaultValue();
			if (defaultValue == null)
				continue;
			// Evaluar la condición de aplicación especificada en el filtro
			boolean condition;
			String strCond = filter.getCondition();
			if (strCond != null) {
				try {
					condition = OptionLine.evaluateCondition(buildConditionContext(), strCond);
				} catch (Exception e) {
					// Si no se puede evaluar la condición, no se aplica el filtro
					System.err.println("[OptionsView.getCurrentDefaultValue] No se puede evaluar la condition: " + strCond);
					condition = false;
				}
			}				
			else
				condition = true;
			if (!condition)
				continue;
			finalValue = defaultValue;
			if (filter.isLast())
				break;
		}
		return finalValue;
	}
	
	/**
	 * Exposes ID, TYPE, PRODUCT_CLASS when a class exists, and each COMBO's option id mapped to
	 * its selected key. Unselected combos, text fields and spinners add nothing.
	 */
	private Map buildConditionContext() {
		Map context = new HashMap();
		// Definir los valores de las variables permitidos para la regla
		context.put("ID", product.getId());
		context.put("TYPE", product.getType());
		if (product.getProductClass() != null)
			context.put("PRODUCT_CLASS", product.getProductClass().getId());
		final ObservableList gridChildren;
		gridChildren = optionsGrid.getChildren();
		for (int i = 0; i < gridChildren.size(); i++) {
			Node node = (Node) gridChildren.get(i);
			// Añadir el valor seleccionado en cada opción de tipo COMBO
			if (node.getUserData() != null && node.getUserData() instanceof ProductOption)
				try {
					ProductOption loopOption = (ProductOption) node.getUserData();						
					if (loopOption.getType() == OptionType.COMBO) {
						OptionLabel currentCombo = (OptionLabel) node;
						OptionValue selValue = loopOption.findValue(currentCombo.getSelectedKey());
						if (selValue != null)
							context.put(loopOption.getId(), selValue.getKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return context;
	}
	
	/**
	 * Finds the first node whose user data is the option, compared by id ignoring case. That node
	 * is the value control, since title boxes and separators carry no user data. Returns -1 when
	 * the option is absent.
	 */
	private int indexOfOption(final String optionId) {
		final ObservableList gridChildren = optionsGrid.getChildren();
		for (int i = 0; i < gridChildren.size(); i++) {
			Node node = (Node) gridChildren.get(i);
			if (node.getUserData() != null && node.getUserData() instanceof ProductOption)
				try {
					ProductOption loopOption = (ProductOption) node.getUserData();
					if (!loopOption.getId().equalsIgnoreCase(optionId))
						continue;
					return i;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return -1;
	}

	/**
	 * Validates and collects every change first, asks for confirmation, and only then writes to
	 * the product. A refusal or a failed check returns false with the product untouched. Pack
	 * products have no grid and pass straight through.
	 */
	private boolean saveOptions() {
		if (optionsGrid == null)
			return true;
		setCursor(Cursor.WAIT);
		try {
		// Captured before any change, so the pruning below cannot lose it. It is put back at
		// position 0 afterwards.
		ProductOption opRef = product.findOption("REFERENCE");
		final StringBuilder warnings = new StringBuilder();
		List editorTags = product.getEditorTags();
		// Reglas de los demás elementos del pack que dependen de la clase de este producto
		List<ProductClassFilter> classFilters = new ArrayList<>();
		ProductClass productClass;
		// Collects the other pack classes whose inclusion rules name this product's class as
		// sibling. Changing a matching option forces that pack element to be configured again.
		// getParent() is dereferenced here, so a product with a class must belong to a pack.
		if ((productClass = product.getProductClass()) != null) {
			Map packContents;
			if ((packContents = product.getParent().packContents) != null) {
				for (Iterator iter = packContents.keySet().iterator(); iter.hasNext();) {
					ProductClass packClass = (ProductClass) iter.next();
					if (packClass == productClass)
						continue;
					Set optionIds = new HashSet();
					for (Iterator iter_ = packClass.getInclusionRules().iterator(); iter_.hasNext();) {
						InclusionRule rule = (InclusionRule) iter_.next();
						if (productClass.getId().equals(rule.getSiblingClass()))
							optionIds.add(rule.getOptionPattern());
					}
					if (optionIds.size() > 0)
						classFilters.add(new ProductClassFilter(packClass, optionIds));
				}
			}
		}
		Map modifiedComboValues = new HashMap();
		Map modifiedTextValues = new HashMap();
		List optionsToNullify = new ArrayList();
		List productsToRemove = new ArrayList();
		// Verificar las opciones que han cambiado para eliminar las imágenes y/o plantillas específicas 
		// asociadas al producto, y desvincular los productos del pack afectados por los cambios
		for (Node node : optionsGrid.getChildren()) {
			if (!(node.getUserData() instanceof ProductOption))
				continue;
			final ProductOption option = (ProductOption) node.getUserData();
			if (option.getType() == OptionType.COMBO) {
				OptionLabel optionLabel = (OptionLabel) node;
				if (!(node instanceof OptionLabel)) {
					System.err.println("[OptionsView.saveOptions] Opción de tipo no válido (COMBO)");
					continue;
				}
				if (optionLabel.getSelectedKey() == null) {
					final String message = "Falta por seleccionar la opción '" + option.getLabel() + "'";
					Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones de producto", product.getDescription(), message);
					return false;
				}
				// Obtener el valor seleccionado para la opción
				OptionValue value;
				if ((value = option.findValue(optionLabel.getSelectedKey())) == null) {
					final String message = "El valor seleccionado para '" + option.getLabel() + "' no es válido.";
					Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones de producto", product.getDescription(), message);
					return false;
				}
				modifiedComboValues.put(option, value);
				ProductOption modOption;
				// Only a change from an existing, different value counts. The first selection of
				// an option never triggers warnings or removals.
				boolean valueChanged = ((modOption = product.findOption(option.getId())) != null &&
						modOption.getOptionValue() != null &&
						!modOption.getOptionValue().equals(value));
				// Comprobar si hay que mostrar mensajes de advertencia si cambia la opción
				if (valueChanged) {
					if (editorTags.contains(option.getId())) {
						warnings.append("Si cambias la opción '" + option.getLabel() +
								"' se eliminarán las imágenes y/o plantillas actuales del producto.\n");
						optionsToNullify.add(option);
					}
					for (ProductClassFilter filter : classFilters) {
						if (!filter.matches(option.getId()))
							continue;
						ProductClass pClassFilter = filter.getProductClass();
						Product pProductFilter;
						if ((pProductFilter = product.getParent().getPackContent(pClassFilter)) != null) {
							warnings.append("Si cambias la opción '" + option.getLabel() +
									"' tendrás que volver a configurar el elemento del pack '" +
								pClassFilter.getDescription() + "'.\n");
							productsToRemove.add(pProductFilter);								
						}
					}
				}								
			}
			else if (option.getType() == OptionType.TEXT) {
				if (!(node instanceof TextField)) {
					System.err.println("Opción de tipo no válido (TEXTO)");
					continue;
				}
				String fieldStr = ((TextField) node).getText();
				int textLength = ((TextField) node).getText().length();
				// Texts of 1 to 4 characters are padded with spaces to 5, so "AB" is stored as "AB
				// ". Texts of 5 or more characters are stored as typed, and an empty text blocks
				// saving.
				if (textLength == 4)
					fieldStr += " ";
				else if (textLength == 3)
					fieldStr += "  ";
				else if (textLength == 2)
					fieldStr += "   ";
				else if (textLength == 1)
					fieldStr += "    ";
				if (fieldStr.isEmpty()) {
					final String message = "Falta completar el texto de la opción '" + option.getLabel() + "'.";
					Dialogs.showAlert(Alert.AlertType.WARNING, "Opciones de producto", product.getDescription(), message);
					return false;
				}
				modifiedTextValues.put(option, fieldStr);
			}
			else if (option.getType() == OptionType.SPINNER) {
				if (!(node instanceof Spinner)) {
					System.err.println("Opción de tipo no válido (NÚMERO)");
					continue;
				}
				double spinnerValue = ((Double) ((Spinner) node).getValueFactory().getValue()).doubleValue();
				modifiedTextValues.put(option, ((Double) spinnerValue).toString());
			}
		}
		if (warnings.length() > 0) {
			warnings.append("¿Deseas continuar?");
			Optional<ButtonType> result = Dialogs.showAlert(Alert.AlertType.CONFIRMATION, "Opciones de producto", //
					product.getDescription(), warnings.toString());
			// A dismissed dialog or a NO answer aborts before anything is deleted or changed.
			if (!result.isPresent() || result.get().getButtonData().equals(ButtonBar.ButtonData.NO))
				return false;
			// Proceder a borrar los datos seleccionados
			if (!optionsToNullify.isEmpty()) {
				// Only editor files whose path starts with the product's option prefix are
				// cleared. A MODEL3D editor also makes the product rebuild its custom editors.
				for (Iterator iter = optionsToNullify.iterator(); iter.hasNext();) {
					ProductOption option = (ProductOption) iter.next();
					// Controlar la eliminación de archivos asociados a los editores de la opción
					for (Iterator iter_ = product.getEditorsWithTag(option.getId()).iterator(); iter_.hasNext();) {
						String nodeEditorId = (String) iter_.next();
						ProductOption editorOption = product.findOption(nodeEditorId);
						if (editorOption != null) {
							if (editorOption.getPath() != null)
								if (editorOption.getPath().startsWith(product.getOptionPrefix()))
									editorOption.clearFilePath(); // Modifica el valor del path
						}
						ProductInfo editor = product.findEditor(nodeEditorId);
						if (editor != null) {
							if (editor.getType() == EditorKind.MODEL3D) {
								// Refrescar los editores personalizados del producto
								product.refreshCustomEditors();
							}								
						}
					}
				}				
			}
			// Desvincular los productos afectados del pack
			for (Iterator iter = productsToRemove.iterator(); iter.hasNext();) {
				// The affected product's options are reset before it is unlinked from the pack.
				Product productToRemove = (Product) iter.next();
				// Restablecer las opciones del producto
				productToRemove.resetPrefixedOptions();
				productToRemove.getParent().removePackContent(productToRemove.getProductClass());
			}
		}
		for (Iterator iter = modifiedComboValues.keySet().iterator(); iter.hasNext();)	{
			ProductOption option = (ProductOption) iter.next();
			option.setOptionValue((OptionValue) modifiedComboValues.get(option));
			product.putOption(option);
		}
		for (Iterator iter = modifiedTextValues.keySet().iterator(); iter.hasNext();)	{
			ProductOption option = (ProductOption) iter.next();
			option.setValue((String) modifiedTextValues.get(option));
			product.putOption(option);
		}
		// Quitar del producto las opciones que ya no son necesarias y no corresponden a ningún editor válido
		List povisional = getNeededOptions(product.getNeededOptions()); // Opciones necesarias actualmente
		// An option survives when it is still needed, when it has an editor that passes
		// checkEditor, or when its whole id matches "(IMAGE|TEXT)_.*". "IMAGE_1" is kept;
		// "MYIMAGE_1" is not.
		Iterator optionIt = product.getOptions().iterator();
		while (optionIt.hasNext()) {
			ProductOption option_prov = (ProductOption) optionIt.next();
			//Las quito si no es una opción válida
			NeededOption compare = NeededOption.findById(option_prov.getId(), povisional);
			// Buscar si el editor está definido entre los editores de usuario
			ProductInfo editorProv = product.findEditor(option_prov.getId());
			if (editorProv != null) { 
				if (!product.checkEditor(editorProv))
					editorProv  = null;
			}
			// Las opciones IMAGE_ o TEXT_ se conservan aunque no tengan editor asociado (como en Product.pruneOptions)
			if (compare == null && editorProv == null && !option_prov.getId().matches("(IMAGE|TEXT)_.*")) 
				optionIt.remove();
		}
		// Añadir de nuevo las opciones especiales
		if (opRef != null)
			product.putOption(opRef, 0);
		} finally {
			setCursor(null);
		}
		// Actualizar los atributos con el valor guardado si procede
		List attributes;
		if ((attributes = product.getAttributes()) != null)
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				ProductAttribute attribute = (ProductAttribute) iter.next();
				// A value starting with "%" is treated as manual and remembered. Because
				// savedValues is static, a manual value saved for an attribute id in any earlier
				// OptionsView is restored onto this product.
				if (attribute.getValue().matches("%.*")) // Guardar el valor manual
					savedValues.put(attribute.getId(), new NamedValue(attribute.getId(), attribute.getValue(), attribute.getTextureDescription()));
				for (Iterator iter_ = savedValues.entrySet().iterator(); iter_.hasNext();) {
	                Map.Entry entry = (Map.Entry) iter_.next();
	                String key = (String) entry.getKey();
	                NamedValue value = (NamedValue) entry.getValue();
	                if (attribute.getId().equals(key)) 
	                    // Restaurar el valor manual en el producto
	    				product.updateAttribute(key, value.getValue(), value.getTextureDescription());
	            }
				attribute.refresh(model, product);
			}
		// Asegurarse de que la cantidad está entre la mínima y la máxima admitidas para el producto
		if (product.getMultiplier() < product.getMinUnits())
			product.setMultiplier(product.getMinUnits());
		// Together with the check above, this keeps the multiplier within [min, max]. A max of 0
		// means no upper limit, so min 10, max 0 and multiplier 3 gives 10.
		if (product.getMaxUnits() > 0 && product.getMultiplier() > product.getMaxUnits())
			product.setMultiplier(product.getMaxUnits());
		return true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		System.out.println("Vista 'OptionsView' con ID " + getInstanceId() + " sin referencias");
		super.finalize();
	}
}
