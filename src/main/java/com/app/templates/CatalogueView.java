package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentHashMap.KeySetView;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.download.DownloadTask;
import com.download.FileUtils;
import com.download.XmlDocument;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.Product;
import com.ralrezo.ProductClass;
import com.ralrezo.ProductOption;
import com.ralrezo.ProductOrder;

/**
 * Gestión de interfaz para la búsqueda y selección de artículos en el catálogo.
 */
public final class CatalogueView extends AbstractView {

	// Objetos de la interfaz
	private TilePane			itemPane		= new TilePane(Orientation.HORIZONTAL);
	TreeView					categoryTree	= new TreeView();
	TextField					searchField		= new TextField();
	
	private Button				backButton		= null;
	
	private CatalogueItem							rootCategory	= null;
	private List									displayedItems	=  null;
	private ImageView								backArrowView	= null;
	private ImageView								searchImageView	= null;
	private ImageView								searchMintView	= null;
	private Thread									loadingThread	= null;
	boolean											loadCancelled	= false;
	boolean											skipSearchEvent	= false;
	
	/** Define si sobre que item (categoría o producto) estamos posicionados. */
	private CatalogueItem							currentItem		= null;
	
	/** Producto cargado al activar un ítem del catálogo. */
	private Product									loadedProduct	= null;
	
	Product											productContext	= null;
	private ProductClass							productFilter	= null;
	
	/** Categoria seleccionada en el árbol. */
	CatalogueItem									selectedCategory;
	
	private Thread									imagesThread	= null;
	private ConcurrentHashMap pendingImageViews = new ConcurrentHashMap();	// Item -> vista de imagen pendiente de actualizar
	

	/** Constructor.
	 * @param options Opciones.
	 */
	public CatalogueView(final XmlDocument options) {
		super(options);

		// Logs
		if (ATLmanager.debugMode) System.out.println(">>Generada Vista CatalogueView con ID "+getInstanceId());
		
		// Resources initialization
		registerImage("BACK_ARROW_XS",		"/com/digitalatl/atlmanager/img/Back-Black-XS.png");
		registerImage("SEARCH_BLACK_XS",	"/com/digitalatl/atlmanager/img/Search-Black-XS.png");
		registerImage("SEARCH_MINT_XS",		"/com/digitalatl/atlmanager/img/Search-Mint-XS.png");
	}

    /**
	 * Obtiene el nombre identificativo de la ventana.
	 * @return El id.
	 */
    @Override
	public final String getPageName() {
		return "CatalogueView";
	}

	/**
	 * Al entrar se inicializa el pane con las opciones principales del catalogo y se
	 * seleccionan los elementos del catálogo (en función de la categoría escogida).
	 */
	@Override 
	public final void onEnter() {
		// Cambiamos el icono del cursor
		setCursor(Cursor.WAIT);

		// Carga de los items del catálogo desde el XML de opciones
		if (model == null) {
			System.err.println("ERROR[loadCatalogueItems]: XML options file does not found!");
			return;
		}
		// Only the first Category node under EditorData/Categories becomes the root.
		List categoryNodes = model.selectNodes("/LabConfig/EditorData/Categories/Category", null);
		if (categoryNodes.size() > 0) {
			rootCategory = parseCatalogueNode((Node) categoryNodes.get(0));
		}
		if (rootCategory == null) {
			Dialogs.showAlert(AlertType.ERROR, "Error en catálogo", "", "Error al cargar catálogo de productos");
			setCursor(null);
			return;
		}
		
		// Categoría de favoritos, generada a partir de las carpetas de favoritos guardadas
		CatalogueItem favourites = null;
		// listFiles returns null when the favourites folder is missing or is not a directory. In
		// that case no favourites category is created.
		File[] favFolders = ATLmanager.getConfig().getFavsFolder().listFiles();
		if (favFolders != null && favFolders.length != 0) {
			CatalogueItem favCategory = new CatalogueItem(0, "FAVS", "Favoritos");
			favCategory.setAlias("FAVOURITE");
			for (File favFolder : favFolders) {
				// Folders without a "fav.lac" file are skipped without any message.
				File favFile = new File(favFolder, "fav.lac");
				if (!favFile.exists()) continue;
				
				ProductOrder order = new ProductOrder(model);
				order.setFolder(favFolder);
				if (order.loadOrderNamed(favFile) && order.getProducts().size() != 0) {
					Product favProduct = (Product) order.getProducts().get(0);
					File cartFolder = ATLmanager.getConfig().getCartFolder();
					ProductOrder defaultOrder = new ProductOrder(model);
					// Each favourite product's category id is set to the next product index of the
					// order stored in the cart folder.
					defaultOrder.loadOrder(new File(cartFolder, defaultOrder.getFileName()));
					favProduct.setCategoryId(defaultOrder.nextProductIndex());
					
					// La etiqueta del favorito es su referencia, si la tiene
					String favLabel = favProduct.getDescription();
					// A REFERENCE option, when present, replaces the description as the
					// favourite's label.
					ProductOption referenceOption = favProduct.findOption("REFERENCE");
					if (referenceOption != null) {
						favLabel = referenceOption.getValue();
					}
					
					// Favourites are type 2 items. The key is the folder name and the alias is the
					// product id.
					CatalogueItem favItem = new CatalogueItem(2, favFolder.getName(), favLabel);
					favItem.setAlias(favProduct.getId());
					favItem.markUnavailable(false);
					favCategory.addChild(favItem);
				}
				else {
					System.err.println("Error al cargar el favorito: "+favFile.getAbsolutePath());
				}
			}
			// The favourites category is added only when at least one favourite loaded.
			if (favCategory.getChildren().size() != 0) favourites = favCategory;
		}
		if (favourites != null) {
			ArrayList rootChildren = rootCategory.getChildren();
			// Inserting at index 0 makes favourites the first child of the root.
			rootChildren.add(0, favourites);
			rootCategory.setChildren(rootChildren);
		}
		if (ATLmanager.debugMode) System.out.println("Root Item loaded: "+rootCategory.toString());
		
		TreeItem rootTreeItem = new TreeItem();
		rootTreeItem.setValue(rootCategory);
		rootTreeItem.setExpanded(true);
		rootTreeItem.expandedProperty().addListener(
			new ChangeListener<Boolean>() {
			    @Override public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
			    	rootTreeItem.setExpanded(t1);
			    }
			});
		// This runs after favourites are inserted, so they are part of the tree build.
		ArrayList categoryCollection = buildCategoryTree(null);
		rootTreeItem.getChildren().addAll(categoryCollection);
				
		categoryTree.setId("category-tree");
		categoryTree.setRoot(rootTreeItem);
		categoryTree.setShowRoot(true);
		categoryTree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		categoryTree.setCellFactory(new Callback<TreeView,TreeCell>()
		{
			@Override public TreeCell call(final TreeView p) {
				final TreeCell cell = new CategoryTreeCell(CatalogueView.this);
				
				// Se pone un listener que cambia el estilo al cambiar el TreeItem que hay asociado al cell
				try {
					cell.treeItemProperty().addListener(new ChangeListener() {
					@Override public void changed(ObservableValue observable, Object oldValue, Object newValue) {
						if (newValue == null)
							return;						
						
						// Determina si es la raíz
						boolean isRoot = (newValue == categoryTree.getRoot());
						if ( isRoot ) {
							// Cells are reused for different tree items, so each class is removed
							// before it is added. This keeps a cell from holding both the root and
							// branch styles.
							cell.getStyleClass().remove("tree-cell-branch");
							if (!cell.getStyleClass().contains("tree-cell-root"))
								cell.getStyleClass().add("tree-cell-root");
						}
						else {
							// Determina si es una categoría con subnodos o colgada de la raíz
							TreeItem treeItem = (TreeItem) newValue;
							// Leaves directly under the root are still styled as branches. Only
							// leaves nested deeper get neither class.
							boolean isBranch = !( treeItem.isLeaf() && treeItem.getParent() != categoryTree.getRoot() );

							if ( isBranch ) {
								cell.getStyleClass().remove("tree-cell-root");
								if (!cell.getStyleClass().contains("tree-cell-branch"))
									cell.getStyleClass().add("tree-cell-branch");
							}
							else {
								cell.getStyleClass().remove("tree-cell-root");
								cell.getStyleClass().remove("tree-cell-branch");
							}
						}
					}
					});
				} catch(Exception e) {
					e.printStackTrace();
				}
								
				return cell;
			}
		});
		// Seleccionado el item actual/último del catálogo (la selección de categoría del catálogo
		// afecta al elemento seleccionado de la lista!!! (ver onSelelect listener)
		if (loadedProduct != null) {
			CatalogueItem productAsItem, parentItem;
			// When restoring the selection, a loaded product wins over currentItem. With neither
			// set, a product context together with a filter selects down any single-child chain,
			// and otherwise the root is selected. The product is selected through its parent
			// category, because its own node would not be reachable while that category is
			// collapsed.
			productAsItem	= findCategoryItem(rootCategory, 1, loadedProduct.getId());
			parentItem		= productAsItem != null ? productAsItem.getParent() : null;
			if (parentItem != null)
				// Seleccionamos el producto a través del nido en que se encuentra!!! Sino, no
				// se seleccionaría por no estar desplegada el nódo que lo contiene
				selectItemInTree(categoryTree.getRoot(),parentItem);
		}
		else if (currentItem != null) {
			activateItem(currentItem);
		}
		else {
			// Selecionamos el elemento correspondiente al item actual
			if (productContext != null && productFilter != null)
				// --> Para generar onSelect listener
				selectCategoryItem(categoryTree.getRoot());
			else
				// --> Para generar onSelect listener
				selectItemInTree(categoryTree.getRoot(), (CatalogueItem) categoryTree.getRoot().getValue());
		}
		
		// Establecemos las opciones del topbar
		fireTopBarUpdate(true, true, false, true, true, true);
		
		// Establecemos las opciones del botón inferior
		fireBottomButtonsShow(false, null, false, null, false, null, false, null);
		
		// Recuperamos la apariencia original del cursor
		setCursor(null);
	}

	
	/** Selecciona el item actual si no tiene subcategorias. */
	private void selectCategoryItem(TreeItem treeItem) {
		TreeItem onlyChild;

		// The walk descends while a node has exactly one child. For root → A → B, where B has two
		// children, B is selected.
		if (treeItem.getChildren().size() == 1) {
			onlyChild = (TreeItem) treeItem.getChildren().get(0);
			selectCategoryItem(onlyChild);
		}
		else {
			selectItemInTree(categoryTree.getRoot(), (CatalogueItem) treeItem.getValue());
		}
	}

	/** Genera el panel principal del catálogo.
	 */
	@Override
	public final Pane createPane() {
		BorderPane pane;

		if (model == null) {
			throw new IllegalArgumentException("Fichero de opciones no configurado.");
		}
		
		pane = new BorderPane();
		pane.setId("catalogue-main-pane");
		
		try {
			// Generación de iconos
			Image backArrowImage = getImage("BACK_ARROW_XS");
			if (backArrowImage != null) {
				backArrowView = new ImageView(backArrowImage);
			}
			
			Image searchImage = getImage("SEARCH_BLACK_XS");
			if (searchImage != null) {
				searchImageView = new ImageView(searchImage);
			}
			
			Image searchMintImage = getImage("SEARCH_MINT_XS");
			if (searchMintImage != null) {
				searchMintView = new ImageView(searchMintImage);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Botón atrás
		backButton = new Button();
		backButton.setId("catalogue-button-back");
		if (backArrowView != null) {
			backButton.setText("atrás");
			backButton.setGraphic(backArrowView);
		}
		else {
			backButton.setText("< atrás");
		}
		backButton.setOnAction(new RefreshActionHandler(this));
		
		// Search form
		searchField.setId("text-search");
		searchField.prefWidthProperty().set(200);
		searchField.setPromptText("Buscar productos");
		searchField.setText("");
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (ATLmanager.debugMode) System.out.println("** textfield changed from '"+oldValue+"' to '"+newValue+"'");
			// The flag is consumed here, so it silences exactly one text change and then resets.
			if (skipSearchEvent) {
				skipSearchEvent = false;
				return;
			}
			filterItems(newValue);
		});
		
		Button searchButton = new Button();
		searchButton.setId("button-search");
		if (searchImageView != null) {
			searchButton.setGraphic(searchImageView);
		}
		else {
			searchButton.setText("Buscar!");
		}
		searchButton.hoverProperty().addListener((observable, oldValue, newValue) -> {
			if (searchImageView == null || searchMintView == null) return;
			
			if (newValue) {
				searchButton.setGraphic(searchMintView);
			}
			else {
				searchButton.setGraphic(searchImageView);
			}
		});
		searchButton.setOnAction(new SearchActionHandler(this));
		
		// Generamos y insertamos la caja que contiene el cuadro y el botón de búsqueda
		HBox hboxSearch = new HBox();
		hboxSearch.setId("catalogue-search-box");
		HBox.setHgrow(hboxSearch, Priority.ALWAYS);
		hboxSearch.getChildren().add(searchField);
		hboxSearch.getChildren().add(searchButton);
		hboxSearch.setAlignment(Pos.CENTER_LEFT);
		HBox.setMargin(searchField, new Insets(0,0,0,20));
		
		// Cabecera con botón "volver" y "buscar"
		HBox hboxHead = new HBox();
		hboxHead.setId("catalogue-top-box");
		hboxHead.getChildren().addAll(backButton, hboxSearch);
		
		// Definimos el panel de búsqueda como elemento superior
		pane.setTop(hboxHead);
		
		// Parte de generación del árbol de categorías, para la parte lateral izquierda
		categoryTree.prefHeightProperty().bind(pane.heightProperty().subtract(hboxHead.heightProperty().doubleValue() + 50));
		pane.setLeft(categoryTree);
		categoryTree.getSelectionModel().selectedItemProperty().addListener(new CategorySelectionListener(this));
		
		// Definimos el item-pane (elementos que dependen del filtro o categoría seleccionada
		itemPane.setId("catalogue-item-pane");
		// This is the pane height at creation time, a fixed number rather than a binding.
		itemPane.setPrefHeight(pane.getHeight());
		
		// Generación del scroll-pane para los items de la categoría seleccionada
		ScrollPane spane = new ScrollPane();
		spane.setId("catalogue-scroll-pane");
		spane.setHbarPolicy(ScrollBarPolicy.NEVER);
		spane.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
		spane.setFitToHeight(true);
		spane.setFitToWidth(true);
		spane.setContent(itemPane);
		
		pane.setCenter(spane);
		
		// Ctrl+F lleva el foco al cuadro de búsqueda
		final KeyCodeCombination keyCodeCombi = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
		// Ctrl+F moves the focus to the search field.
		pane.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
			if (keyCodeCombi.match(event))
				searchField.requestFocus();
		});
		
		return pane;
	}
	

	/** Busca un CategoryItem por su key.
	 * @param c
	 * @param type 
	 * @param key Clave de búsqueda.
	 * @return El item o NULL si no se encuentra.
	 */
	private CatalogueItem findCategoryItem(CatalogueItem c, int type, String key) {
		CatalogueItem found;

		if (c == null)				return null;
		// The search is depth-first and returns the first match in child order. A match needs both
		// the type and the key to be equal.
		if (c.getType() == type && c.getKey().equals(key))	return c;
		
		ArrayList childs = c.getChildren();
		if ( childs != null ) {
			for (Iterator it = childs.iterator(); it.hasNext();) {
				CatalogueItem child = (CatalogueItem) it.next();
				if (child.getType() == type && child.getKey().equals(key))
					return child;
				else {
					if ((found = findCategoryItem(child, type, key)) != null)
						return found;
				}
			}
		}
		// Si nos quedamos sin hojas, fracaso
		return null;
	}

	/** Indica el producto al cual pertenece el menú (para aplicar filtros) - Ayuda indispensable para interacción con
	 * selector de productos (ProductOptionsView) */
	public final void setProduct(final Product product) {
		this.productContext = product;
	}

	/** Indica el producto al cual pertenece el menú (para aplicar filtros) - Ayuda indispensable para interacción con
	 * selector de productos (ProductOptionsView) */
	public final void setFilter(final ProductClass filter) {
		this.productFilter = filter;
	}


	/** Genera árbol de categorías a partir del XML de opciones.
	 * @param cParent CatalogueItem pointing to parent. Use NULL for tree
	 * ROOT!
	 */
	private ArrayList buildCategoryTree(CatalogueItem cParent) {
		TreeItem ti;
		ArrayList tree, subTree, subCategories;

		if (model == null) {
			System.err.println("ERROR[getCategoriesTree]: XML options file does not found!");
			return null;
		}
		
		// A null parent means the root category.
		if (cParent == null)	cParent = rootCategory;
		tree			= new ArrayList();
		subCategories	= cParent.getSubcategories();
	
		for (Iterator it = subCategories.iterator(); it.hasNext();) {
			CatalogueItem category = (CatalogueItem) it.next();
			
			try {
				// Only visible categories of type 0 become tree nodes. An exception drops only
				// that category and the loop carries on.
				if (!isCategoryVisible(category))	continue;
				
				ti = new TreeItem();
				ti.setValue(category);
			
				// Realizamos el procesamiento recursivo de las sub-categorías
				subTree = null;
				if (category.getSubcategories().size() > 0) {

					if (ATLmanager.debugMode) System.out.println("Sub-Category found: "+category.toString());

					subTree = buildCategoryTree(category);
				}
				if (subTree != null) {
					ti.getChildren().addAll(subTree);
					// Categories that have subcategories start collapsed.
					ti.setExpanded(false);
				}
			
				tree.add(ti);

			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		
		return tree;
	} 


	/** Do a track through tree and selects given object.
	 * @return <b>true</b> if object was selected successfully <b>false</b>
	 * otherwise.
	 * @param collection Items to go over.
	 * @param object Object to find.
	 */
	private boolean selectItemInTree(final TreeItem collection, final CatalogueItem object) {
		// Items are matched with equals. Every tree item, the root included, must carry a non-null
		// CatalogueItem.
		if (((CatalogueItem) collection.getValue()).equals(object)) {
			this.selectedCategory = (CatalogueItem) collection.getValue();
			categoryTree.getSelectionModel().select(collection);
			return true;
		}
		else {
			boolean wasFound = false;
			for (Iterator it = collection.getChildren().iterator(); it.hasNext();) {
				wasFound = this.selectItemInTree((TreeItem) it.next(), object);
				if (wasFound)	break;
			}
			return wasFound;
		}
	}
	
	
	/** Recoge valores del XML de configuración de opciones.
	 * @param node
	 * @return 
	 */
	private CatalogueItem parseCatalogueNode(Node node) {
		
		// Rutinas de generación de item
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// Si se han configurado categorías las obtenemos
			if (node.getNodeName().equals("Category")) {
				String id = model.getAttribute(node, "id");
				String descripcion = model.getAttributeOrDefault(node, "description", "");
				
				String link = model.getAttribute(node, "link");
				String imageId= model.getAttribute(node, "imageid");		
				// A category without an id is dropped along with all of its children.
				if (id == null || id.isEmpty()) {
					System.err.println("[CatalogueView.generateCatalogueItem] Categoría sin 'id'.");
					return null;
				}
				
				CatalogueItem c = new CatalogueItem(0, id, descripcion);
				c.setImageName(link);
				c.setAlias(imageId);

				// Tenemos que obtener el id de la categoría a la cual apunta
				Node destNode = link == null ? node : model.findByTagAndId("Category", link);
				// With a link, the children come from the linked Category, while the item keeps
				// its own id. The link is stored as the image name and imageid as the alias.
				if ( destNode == null ) {
					System.err.println("[CatalogueView.generateCatalogueItem] 'link' inválido en categoría con 'id'="+id);
					return null;
				}
				
				// Procesamos las categorías hijas, explorando el subnodo correspondiente
				// OJO: recorremos todos los subnodos, no sólo los etiquetados como categorías sino también los de productos
				NodeList categories = destNode.getChildNodes();
				// All child nodes are visited, including text nodes. Those nodes, and any tag
				// other than Category or Product, return null and are skipped.
				for (int i = 0; i < categories.getLength(); i++) {
					CatalogueItem subc = parseCatalogueNode(categories.item(i));
					if ( subc != null )
						c.addChild(subc);
				}
				
				return c;
			}
			else if (node.getNodeName().equals("Product")) {
				try {
					// A Product without an id throws here, and the catch below drops it.
					String pId = node.getAttributes().getNamedItem("id").getNodeValue();
					String description = pId;
					String imageid = model.getAttribute(node, "imageid");
					Node productNode = model.findNodeInPath("/LabConfig/EditorData/Products/Product", pId, null);
					// When the product definition is missing, the id is used as the label. When it
					// exists but has no description, the item is dropped.
					if ( productNode != null ) {
						Node descriptionAtt = productNode.getAttributes().getNamedItem("description");
						if ( descriptionAtt == null ) {
							System.err.println("[CatalogueView.generateCatalogueItem] Product '"+description+"' sin descripción");
							return null;
						}
						description = descriptionAtt.getNodeValue();
					}
					CatalogueItem p = new CatalogueItem(1, pId, description); // productoId, productLabel
					p.setAlias(imageid);

					Node hidden = node.getAttributes().getNamedItem("hidden");
					// Only the exact value "true" hides a product.
					if ( hidden != null && hidden.getNodeValue().equals("true") ) {
						p.hide(true);
					}

					Node okAttribute;
					// markUnavailable(false) is called only when the product's "ok" attribute
					// contains both 'b' and 'p', in any order, for example "bp" or "pb".
					if ((productNode != null) &&
						((okAttribute = productNode.getAttributes().getNamedItem("ok")) != null) &&
						(okAttribute.getNodeValue().contains("b") && okAttribute.getNodeValue().contains("p"))) {
							p.markUnavailable(false);
					}
					
					return p;
				}
				catch (Exception e) {
					e.printStackTrace();
					System.err.println("[CatalogueView.generateCatalogueItem] Invalid product!");
					return null;
				}
			}
		}
		return null;
	}
	
	
	/** Cargamos en el catálogo filtrando por la categoría seleccionada.
	 * La carga de los datos y de las miniaturas se realiza en un thread.
	 * @param category Categoría a filtrar.
	 */
	private void showCategoryItems(CatalogueItem category) {
		if (category == null) {
			System.err.println("[CatalogueView.showCategoryItems]: Category can't be NULL!");
			return;
		}
		if (model == null) {
			System.err.println("[CatalogueView.showCategoryItems]: XML options file not found! (Category = "+category.getKey()+")");
			return;
		}
		
		CategoryItemsTask loadTask;
		
		// Generamos tarea asíncrona para recuperar los productos a través del thread
		loadTask	= new CategoryItemsTask(this, category);
		
		// Limpiamos elementos
		clearItems();
		
		// Lanzamos el hilo de carga
		loadCancelled	= false;
		// As a daemon thread, the load does not keep the JVM alive on exit.
		loadingThread	= new Thread(loadTask, "CatalogueLoad");
		loadingThread.setDaemon(true);
		loadingThread.start();
		
	} 

	
	/**
	 * Devuelve si una categoría es visible.
	 * @param category La categoría a analizar.
	 * @return <b>true</b> si la categoría es visible/válida.<br>
	 * 		   <b>false</b> si la categoría no debe mostrarse.
	 */
	private boolean isCategoryVisible(CatalogueItem category) {
		if (category == null) {
			return false;
		}
		if (category.getType() != 0) {
			return false;
		}
		
		List productList = category.getSelectableItems(true);
		// Filtering applies only when both the filter and the product context are set. Then the
		// category is visible if any selectable item key is among the filter's ids. Otherwise it
		// is visible when it has any selectable item.
		if ( productFilter != null && productContext != null ) {
			List filterList = productFilter.getProductIds(productContext);
			// La categoría es visible en cuanto uno de los items de productList esté en la lista definida en productFilter
			for (Iterator it = productList.iterator(); it.hasNext(); ) {
				CatalogueItem item = (CatalogueItem) it.next();
				for (Iterator it2 = filterList.iterator(); it2.hasNext();) {
					String productCode = (String) it2.next();
					if ( item.getKey().equals(productCode)) {
						return true;
					}
				}
			} 
			return false;
		}
		else {
			if (productList.size() > 0)		return true;
			else							return false;
		}
	}
	
	
	/**
	 * Determina si un producto se encuentra cubierto por el filtro establecido.
	 * @param itemKey La clave del producto a comprobar.
	 * @return <b>true</b> si el producto está cubierto (es válido).<br>
	 *		   <b>false</b> si el producto no es válido.
	 */
	private boolean isProductAllowed(final String itemKey) {
		// With no context or no filter, every product is allowed.
		if (productContext == null || productFilter == null) {
			return true;
		}
		
		// Generamos lista de IDs válidos según el producto activo
		final List ids = productFilter.getProductIds(productContext);
		boolean found = false;
		for (final Iterator it = ids.iterator(); it.hasNext();) {
			final String id = (String) it.next();
			if (id.equals(itemKey)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			return false;
		}
		else {
			return true;
		}
	}


	/** Añade un elemento del catalogo buscado.
	 * @param item Item.
	 */
	final void addCatalogueItem(final CatalogueItem item) {
		if (ATLmanager.debugMode) System.out.println("Adding Catalogue Item: "+item.toString());

		// The list is null until the first clearItems. Before that, duplicates are neither checked
		// nor recorded. The check relies on CatalogueItem.equals.
		if (displayedItems != null) {
			// Primero comprobamos que el item no se encuentre ya añadido
			if (displayedItems.contains(item)) {
				if (ATLmanager.debugMode) System.err.println("WARNING >> Elemento repetido: "+item.toString());
				return;
			}
		}
		
		// Generación del pane y contenidos del ítem
		final VBox 		catalogueItemPane	= new VBox();
		catalogueItemPane.setMaxWidth(Double.MAX_VALUE);
		catalogueItemPane.setMaxHeight(Double.MAX_VALUE);
		catalogueItemPane.getStyleClass().add("catalogue-item");
		final StackPane catalogueItemPicture= new StackPane();
		catalogueItemPicture.getStyleClass().add("catalogue-item-picture");
		catalogueItemPane.getChildren().add(catalogueItemPicture);
		
		// In admin mode the label is key, then the display name in parentheses when it differs,
		// then " - " and the label. With key "P1", display name "P1" and label "Mug", the result
		// is "P1 - Mug". With display name "P1b" it is "P1 (P1b) - Mug".
		final String itemName = ATLmanager.getConfig().getAdminMode() ? item.getKey()+(item.getDisplayName().equals(item.getKey())?"":" ("+item.getDisplayName()+")")+" - "+item.getLabel() : item.getLabel();
		Label catalogueItemName	= new Label(itemName);
		catalogueItemName.getStyleClass().add("catalogue-item-name");
		catalogueItemName.setWrapText(true);
		
		final HBox catalogueOrderBar = new HBox();
		catalogueOrderBar.getStyleClass().add("catalogue-item-actions");

			// Generamos los botones informativos en la barra de acciones del catalogo
			final Label catalogueItemOrderButton = new Label("PEDIR");
			catalogueItemOrderButton.getStyleClass().add("catalogue-item-order");
			final Label catalogueItemDeleteButton = new Label("ELIMINAR");
			catalogueItemDeleteButton.getStyleClass().add("catalogue-item-delete");
			catalogueOrderBar.getChildren().add(catalogueItemOrderButton);
			// Solo los favoritos se pueden eliminar
			if (item.getType() == 2) {
				catalogueOrderBar.getChildren().add(catalogueItemDeleteButton);
			}
		
		VBox itemBox = new VBox();
		itemBox.getStyleClass().add("catalogue-item-vbox");
		itemBox.getChildren().add(catalogueItemName);
		// Las categorías no tienen barra de acciones
		if (item.getType() != 0) {
			itemBox.getChildren().add(catalogueOrderBar);
		}
		
		catalogueItemPane.getChildren().add(itemBox);
		
		// HBOX que muestra la descripción del producto sobre la fotografía del mismo (al pasar el ratón por encima)
		final HBox textPicture = new HBox();
		textPicture.getStyleClass().add("catalogue-item-text-hbox");
		
		// Generamos el texto que contiene el artículo de muestra
		Label referenceLabel = new Label("-\n"+item.getLabel()+"\n-");
		
		// Labels over 40 characters are cut to 40, and "..." is added for 43 in all.
		if (item.getLabel().length() > 40) {
			String itemLabel = item.getLabel().substring(0,40) + "...";
			referenceLabel.setText("-\n"+itemLabel+"\n-");
		}
		
		referenceLabel.setWrapText(true);
		referenceLabel.setTextAlignment(TextAlignment.CENTER);
		referenceLabel.getStyleClass().add("catalogue-item-text-label");
		textPicture.getChildren().add(referenceLabel);
		catalogueItemPicture.getChildren().add(textPicture);
		
		// Generación de la imagen del producto
		ImageView	catalogueItemView = new ImageView();
		catalogueItemView.setFitWidth(180);
		catalogueItemView.setPreserveRatio(true);
		catalogueItemView.setSmooth(false);
		catalogueItemView.getStyleClass().add("catalogue-item-image-view");
		catalogueItemPicture.getChildren().add(catalogueItemView);
		
		// Barra de progreso al cargar el ítem
		final ProgressIndicator catalogueItemIndicator = new ProgressIndicator();
		catalogueItemIndicator.getStyleClass().add("catalogue-item-loader");
		catalogueItemIndicator.setOnMouseClicked((eventHandler) -> {
			if ((eventHandler.getButton() == MouseButton.SECONDARY) && ATLmanager.getConfig().getAdminMode()) {
				// Sistema de pegado de texto
				ClipboardContent content = new ClipboardContent();
				content.putString(item.getKey());
				Clipboard.getSystemClipboard().setContent(content);
			}
			else
				activateItem(item);
		});
		catalogueItemPicture.getChildren().add(catalogueItemIndicator);
		StackPane.setMargin(catalogueItemIndicator, new Insets(0, 5, 5, 0));
		
		// Carga del thumnail del item a través de su imageURL
		String catalogueItemThumbnailUrl = "file:///" + ATLmanager.catalogueDir() + "/" + item.getImagePath();
		// The second argument loads the thumbnail in the background. The listener follows its
		// progress.
		Image catalogueItemImage = new Image(catalogueItemThumbnailUrl, true);
		catalogueItemImage.progressProperty().addListener(new ThumbnailLoadListener(this, catalogueItemImage, catalogueItemView,item, catalogueItemPicture, catalogueItemIndicator));

		// --- Definición de los botones de acción contra la interfaz
		
		// Categorías y productos
		if (item.getType() == 0 || item.getType() == 1) {
			// Categories and products react to a click anywhere on the text box. Favourites react
			// only to "PEDIR".
			itemBox.setOnMouseClicked((eventHandler) -> {
				activateItem(item);
			});
		}
		else {
			// Cuando se pulsa sobre el botón "PEDIR", se carga el producto para que se modifiquen sus opciones
			// y se pueda añadir al carrito (o realizar cualquier otra acción).
			catalogueItemOrderButton.setOnMouseClicked((eventHandler) -> {
				activateItem(item);
			});
			
			// Cuando se pulse sobre el articulo para eliminarlo, se muestra una ventana de confirmación y se
			// elimina la carpeta del favorito correspondiente.
			catalogueItemDeleteButton.setOnMouseClicked((eventHandler) -> {
				Optional<ButtonType> dialogResult = Dialogs.showAlert(AlertType.CONFIRMATION, "Eliminar favorito", item.getLabel().toUpperCase(), "¿Seguro que quieres eliminar el producto de la lista de favoritos?\nEsta acción no se puede deshacer");
				if (dialogResult.isPresent() && dialogResult.get().getButtonData() == ButtonData.YES){
					Stage progressStage = Dialogs.showProgress("Eliminando favorito. Espera, por favor...");
					try {
						File favFolder = new File(ATLmanager.getConfig().getFavsFolder()+"/"+item.getKey());
						if (!favFolder.exists()) {
							System.err.println("No se encuentra la carpeta del favorito a eliminar: "+favFolder.getAbsolutePath());
							return;
						}
						if (!FileUtils.deleteFolder(favFolder, true)) {
							System.err.println("No se puede eliminar la carpeta del favorito: "+favFolder.getAbsolutePath());
							return;
						}
					
						// Mostramos la ventana de progreso
						progressStage.show();
						
						// The item is removed from its parent's list in memory. The folder was
						// already deleted above.
						item.getParent().getChildren().remove(item);
						// Recarga visual del catálogo tras el borrado
						if (item.getParent().getChildren().size() == 0){              //No quedan favoritos: se vuelve a empezar
						// When no favourites are left, onEnter rebuilds the tree from the XML and
						// disk, so the empty favourites category disappears.
						onEnter();
						showCategoryItems((CatalogueItem) categoryTree.getRoot().getValue());  //Ahora se selecciona la raiz
						}
						else{                                                         //Aun quedan favoritos mostramos los actuales
						showCategoryItems(item.getParent());
						}
						
					} catch (Exception e2) {
						e2.printStackTrace();
					} finally {
						progressStage.close();
					}

				}
			});
			
		}
		
		catalogueItemPicture.setOnMouseClicked((eventHandler) -> {
			if ( (eventHandler.getButton() == MouseButton.SECONDARY) && ATLmanager.getConfig().getAdminMode() ) {
				// Sistema de pegado de texto
				ClipboardContent content = new ClipboardContent();
				content.putString(item.getKey());
				Clipboard.getSystemClipboard().setContent(content);
			}
			else
				activateItem(item);
		});
		
		itemPane.getChildren().add(catalogueItemPane);
		
		// Se añade el item al array list de mostrados para evitar duplicados!
		if (displayedItems != null)
			displayedItems.add(item);
		
		return;
	}
	
	/**
	 * Gestiona la actualización de la imagen perteneciente a un ítem del catálogo.
	 * @param item	El ítem cuya imagen queremos actualizar.
	 * @param imageTarget La vista que queremos actualizar <b>cuando</b> termine de descargarse la imagen.
	 */
	protected final void updateItemImage(final CatalogueItem item, final ImageView imageTarget) {
		// Putting an item again replaces its earlier pending view, so only the latest view for an
		// item is updated. A single "ImagesUpdater" thread serves the map. A new one is started
		// only when none is alive. The ConcurrentHashMap key iterator is weakly consistent, so
		// items added while the thread runs may not be visited. Those items stay queued until a
		// later call starts a new thread.
		pendingImageViews.put(item, imageTarget);
		
		// Si el thread está muerto, lo levantamos.
		if (this.imagesThread == null || !this.imagesThread.isAlive()) {
			// Crea el hilo (si es necesario)
			this.imagesThread = new Thread(() -> {
				final KeySetView keys = pendingImageViews.keySet();
				for (final Iterator it = keys.iterator(); it.hasNext();) {
					final CatalogueItem itemToAdd = (CatalogueItem) it.next();
					try {
						File imageFile	= new File(ATLmanager.catalogueDir()+"/"+itemToAdd.getImagePath());
						// Comprobamos que la imagen sea correcta (y si no lo es, la volvemos a descargar)
						if (imageFile.exists()) {
							try {
								String sha1fileHash	=	OptionLine.fileSha1(imageFile);
								// Types 1 and 2 (products and favourites) are hashed under
								// "products", and every other type under "categories". Both use
								// the display name.
								String expectedHash	=	ATLmanager.hashCatalogueItem((itemToAdd.getType() == 1 || itemToAdd.getType() == 2) ? "products" : "categories", itemToAdd.getDisplayName());
								// Si la imagen actual es buena la eliminamos de la cola y pasamos con todo el resto de imágenes.
								if (sha1fileHash.equalsIgnoreCase(expectedHash)) {
									// A local file whose SHA-1 already matches is taken off the
									// queue without downloading. Its view keeps whatever the
									// thumbnail load gave it.
									pendingImageViews.remove(itemToAdd);
									continue;
								}	
							} catch (NoSuchAlgorithmException | IOException e) {
								e.printStackTrace();
							}
						}
						// Generación del archivo temporal
						File tempCatalogue = File.createTempFile((itemToAdd.getType() == 1 || itemToAdd.getType() == 2) ? "itemProduct" : "itemCategory", "_"+item.getKey());
						
						// URL remota de la imagen
						URL catalogueConnection = new URL("http://www.vendor.example/manager/catalogue/"+itemToAdd.getImagePath());
						
						// Descarga asíncrona mediante event listeners
						DownloadTask downloadTask = new DownloadTask(catalogueConnection, tempCatalogue);
						// The temporary file is deleted on a hash mismatch, after a successful
						// copy, and in the error listener.
						downloadTask.setCompletionListener(task -> {
							// Si la imagen se descarga bien, la copiamos sobre el archivo original correspondiente
							try {
								// Comprobamos que la imagen descargada corresponde con la esperada para el ítem
								String downloadedHash	=	OptionLine.fileSha1(tempCatalogue);
								String expectedHash		=	ATLmanager.hashCatalogueItem((itemToAdd.getType() == 1 || itemToAdd.getType() == 2) ? "products" : "categories", itemToAdd.getDisplayName());
								// A null hash counts as a mismatch, so an unreadable download
								// never replaces the local image.
								if (downloadedHash == null || !downloadedHash.equalsIgnoreCase(expectedHash)) {
									FileUtils.deleteFile(tempCatalogue);
									if (ATLmanager.debugMode) System.err.println("[CatalogueView.updateItemImage()] Ítem image hash mismatch ("+imageFile.getName()+")");
									return;
								}
								// Parent folders are created first so that image paths with
								// subfolders can be copied into a fresh catalogue directory.
								imageFile.getParentFile().mkdirs();
								FileUtils.copyFileOrFail(tempCatalogue, imageFile, true);
								try (InputStream imageStream = new FileInputStream(imageFile.getAbsolutePath())) {
									// Pintamos la imagen que acabamos de descargar en el hilo de JavaFX
									final ImageView targetView = (ImageView) pendingImageViews.get(itemToAdd);
									// The view is removed from the queue only when one is still
									// registered for the item. The image is then set on the JavaFX
									// thread.
									if (targetView != null) {
										pendingImageViews.remove(itemToAdd);
										FxProgressDialog.runOnFxThread(() -> {
											targetView.setImage(new Image(imageStream));
											if (ATLmanager.debugMode) System.out.println("[DEBUG] Ítem image updated ("+imageFile.getName()+")");
										});
									}
								} catch (Exception ex) {
									// Se ignoran los errores de lectura de la imagen
								}
								FileUtils.deleteFile(tempCatalogue);
							}	
							catch (Throwable t) {
								// The listener cannot declare checked exceptions, so sneakyThrow
								// rethrows any failure unchanged as an unchecked throw.
								throw sneakyThrow(t);
							}
						});
						// Si falla, eliminamos el temporal y mostramos el error en consola
						downloadTask.setErrorListener(task -> {
							FileUtils.deleteFile(tempCatalogue);
							if (ATLmanager.debugMode) System.err.println("[CatalogueView.updateItemImage()] Ítem image update fail: "+task.getError());
						});
						
						// Iniciamos la descarga del ícono en segundo plano
						downloadTask.start();
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}, "ImagesUpdater");
			this.imagesThread.setDaemon(true);
			this.imagesThread.start();
		}
	}
	
	
	/**
	 * Activa el objeto de catálogo seleccionado. La acción dependerá según el tipo
	 * de objeto de catálogo (producto, categoría, etc..)
	 * @param item El objeto del catálogo para el que queremos activar la función de la categoría principal.
	 */
	private void activateItem(CatalogueItem item) {
		// Si el item es tipo ARTICULO, entonces se muestra el diálogo para configurar las opciones del mismo
		// y el ítem pasa a ser CURRENT.
		if (item.getType() == 1) {
			// setCurrentItem also updates the back button and tells the item selection listener.
			setCurrentItem(item);
			// Lanzamos el asistente de configuración de las opciones del ítem y como se puede tardar algunos
			// segundos, lanzamos una barra de progreso para darle algo visual al usuario.
			final String productName	= item.getKey();
			Stage progressStage			= Dialogs.showProgress("Cargando información del producto. Espera, por favor...");
			progressStage.show();
			// The product is built off the JavaFX thread. loadedProduct is assigned and
			// notifyProductSelected is called from the "LoadProduct" thread, so listeners run on
			// that thread. The progress dialog is closed through Platform.runLater.
			Runnable runnableProduct	= () -> {
				try {
					// Cargamos las opciones del producto y configuramos las opciones por defecto
					loadedProduct = new Product(productName, model);
					loadedProduct.setMultiplier(1);
				
					if (productContext != null) {
						loadedProduct.setProductClassWithDefault(productFilter, productContext);
						if (productContext.hasPack()) {
							productContext.addPackContent(loadedProduct, productFilter);
						}
					}
					
					if (ATLmanager.debugMode) {
						System.out.println("Abrir Selector Opciones: "+loadedProduct.getDescription());
						if (loadedProduct != null) loadedProduct.printSummary();
					}
					notifyProductSelected(loadedProduct);
				}
				catch (IllegalArgumentException e) {
					// An unknown product id is only reported. The progress dialog below is still
					// closed.
					System.err.println("Producto no definido: "+productName);
				}
				Platform.runLater(() -> progressStage.close());
			};
			new Thread(runnableProduct, "LoadProduct").start();
		}
		
		// A favourite is loaded synchronously on the calling thread. The finally block closes the
		// progress dialog on every path, including the early returns.
		if (item.getType() == 2) {
			setCurrentItem(item);
			// Carga un pedido con un solo producto procedente de un favorito, y dispara el evento de selección de producto
			final String productName	= item.getKey();
			Stage progressStage			= Dialogs.showProgress("Cargando información del producto. Espera, por favor...");
			
			try {
				// A favourite's key is its folder name under the favourites folder. Its order is
				// stored in "fav.lac".
				File favFile = new File(ATLmanager.getConfig().getFavsFolder()+"/"+productName+"/fav.lac");
				if (!favFile.exists()) {
					System.err.println("No se encuentra el favorito: "+productName);
					return;
				}
			
				// Lanzamos la vista de opciones de producto y cargamos lo almacenado como favorito
				progressStage.show();
				
				ProductOrder order = new ProductOrder(this.model);
				if (!order.loadOrderNamed(favFile)) {
					System.err.println("Error al cargar favorito: "+favFile.getAbsolutePath());
					return;
				}
				// Comprobamos que el favorito tiene un producto
				if (order.getProducts().size() == 0) {
					System.err.println("Ningún producto guardado como favorito: "+favFile.getAbsolutePath());
					return;
				}
				// Only the first product of a favourite order is used.
				this.loadedProduct = (Product) order.getProducts().get(0);
				this.loadedProduct.setMultiplier(1);
				
				if (ATLmanager.debugMode) {
					System.out.println("Abrir Selector Opciones: "+this.loadedProduct.getDescription());
					if (loadedProduct != null) loadedProduct.printSummary();
				}
				notifyProductSelected(loadedProduct);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				progressStage.close();
			}
		}
		else {
			// Every type other than 2, including products, is then looked up in the category tree.
			selectCatalogueItem(item);
		}
	}
	
	
	/**
	 * Selecciona el objeto del catálogo que le pidamos (de cara a navegación en el árbol de categorías).
	 * @param item El objeto de catálogo que vamos a seleccionar.
	 */
	public final void selectCatalogueItem(final CatalogueItem item) {
		boolean found = selectItemInTree(categoryTree.getRoot(), item);
		if (!found) System.err.println("[CatalogueView] Aviso: Item '"+item.getKey()+"' no encontrado en árbol de categorias.");
	}


	/**
	 * Para cargar de nuevo el catalogo de items...
	 */
	private void clearItems() {
		// Cancelamos carga si la hubiera
		if (loadingThread != null && loadingThread.isAlive()) {
			loadCancelled = true;
			
			// Esperamos a que el thread muera solo y se sincronizan ambos (importante!!!)
			try {
				if (ATLmanager.debugMode) System.out.println("** Waiting for LoadingThread to die itself...");
				// join blocks the calling thread until the load thread ends. loadCancelled is the
				// only stop signal sent, because the thread is never interrupted.
				loadingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Borramos los elementos del panel de busqueda
		itemPane.getChildren().clear();
		// Reiniciamos la lista de ítems mostrados
		displayedItems = new ArrayList();
	}
	
	
	/** Display only items which contain given name.
	 * @param strFilter Texto a buscar.
	 */
	void filterItems(String strFilter) {
		ArrayList catalogueItems;
		
		// Comprobación de que no se trate de un filtro nulo
		if (strFilter == null) {
			System.err.println("\t No name filter");
			return;
		}
		
		if (ATLmanager.debugMode) System.out.println("\t Searching by: '"+strFilter+"'");
		
		if (model == null)	return;
		
		// Cambiamos el icono para indicar que está espera
		setCursor(Cursor.WAIT);
		
		try {
			// La busqueda de elementos no se debe realizar ligado a las categorías (según se camine por el árbol)
			categoryTree.getSelectionModel().clearSelection();
			
			// Si el texto de búsqueda no tiene suficiente tamaño, mostramos la categoría raíz
			if (strFilter.trim().length() <= 1) {
				showCategoryItems(rootCategory);
				return;
			}
			
			// Solo limpiamos el panel llegados a este punto
			clearItems();
			// The filter is lowercased and accent-stripped here, and collectItems treats each
			// label the same way. This makes the match ignore case and accents.
			catalogueItems = collectItems(rootCategory, OptionLine.stripAccents(strFilter.toLowerCase()));
			
			// Campo indicador de que no se han encontrado resultados para la búsqueda
			if ( catalogueItems.size() == 0 ) {
				
				Label notFound = new Label("No se han encontrado resultados para la búsqueda \""+strFilter+"\"");
				notFound.setId("catalogue-label-notfound");
				
				// El ancho máximo del Label se iguala a su contenedor, el HBox, y este se muestra dentro del catálogo
				notFound.setMaxWidth(Double.MAX_VALUE);
				HBox.setHgrow(notFound, Priority.ALWAYS);
				HBox notFoundPane = new HBox();
				notFoundPane.setId("catalogue-box-notfound");
				notFoundPane.getChildren().add(notFound);
				// The "not found" box tracks the item pane width minus 200.
				notFoundPane.prefWidthProperty().bind(itemPane.widthProperty().subtract(200));
				
				itemPane.getChildren().add(notFoundPane);
				// Recuperamos la apariencia original del cursor
				setCursor(Cursor.DEFAULT);
			}
			
			// Ordenación de resultados
			Collections.sort(catalogueItems, new ItemOrderComparator());
			
			// Añadimos los items que corresponden con la búsqueda del catalogo
			for (Iterator it = catalogueItems.iterator(); it.hasNext();) {
				CatalogueItem item = (CatalogueItem) it.next();
				
				addCatalogueItem(item);
			}
			
		}
		finally {
			// Recupearmos cursor original
			setCursor(Cursor.DEFAULT);
		}
	}


	
	/**
	 * Elimina este item
	 */
	@Override protected final void finalize() throws Throwable {
		if (ATLmanager.debugMode) {
			System.out.println("Vista 'CatalogueView' con ID "+getInstanceId()+" sin referencias");
			super.finalize();
		}
	}


	/**
	 * Recoge de forma recursiva los productos y categorías visibles que contienen el filtro indicado.
	 * @param category
	 * @param strFilter
	 */
	private ArrayList collectItems(CatalogueItem category, String strFilter) {
		ArrayList catalogueItems = new ArrayList();
		
		// Products must pass the filter and must be available unless admin mode is on. Hidden
		// products are excluded only when neither a context nor a filter is set.
		for (Iterator it = category.getChildren().iterator(); it.hasNext();) {
			CatalogueItem item = (CatalogueItem) it.next();
			
			// Productos
			if (item.getType() == 1) {
				// Sólo procedemos a generar el elemento si el producto está permitido!!
				if (!isProductAllowed(item.getKey())) continue;
				
				// Fuera del modo de administración se descartan estos productos
				if ( !item.isAvailable() && !ATLmanager.getConfig().getAdminMode() ) continue;
				
				// Sin producto ni filtro activos se descartan estos productos
				if ( ( productContext == null && productFilter == null ) && item.isHidden() ) continue;
				// Generamos palabra clave del Item
				final String itemSearch = OptionLine.stripAccents(item.getLabel().toLowerCase());
				// Se añade el producto si contiene el trozo de filtro, o si no hay filtro (i.e. lo metemos todo en la lista)
				if ((strFilter == null) || itemSearch.contains(strFilter)) {
					catalogueItems.add(item);
				}
			}
			
			// Categorías
			if ( item.getType() == 0) {
				// Recursion enters only visible categories. A matching category is listed before
				// its descendants.
				if (isCategoryVisible(item)) {
					// Se busca por el nombre de la categoría
					final String itemSearch = OptionLine.stripAccents(item.getLabel().toLowerCase());
					// Se añade el campo si contiene el trozo de filtro, o si no hay filtro (i.e. lo metemos todo en la lista)
					if ((strFilter == null) || itemSearch.contains(strFilter)) {
						catalogueItems.add(item);
					}
					// Se generan las categorías hijo de manera recursiva
					catalogueItems.addAll(collectItems(item, strFilter));
				}
			}
		}
		return catalogueItems;
	}
	
	/** Clears selection variables (or any other needed on connected actions).
	 */
	public final void clearSelection() {
		// Productos
		this.loadedProduct	= null;
		
		// Items del catálogo (categorías o artículos) - solo útil al mostrar información de item
		this.currentItem	= null;
	}
	
	public final void setCurrentItem(CatalogueItem currItem) {
		if (currItem==null) {
			System.err.println("No current item showed at Catalogue!!");
			return;
		}
		currentItem	= currItem;
		// The back button is hidden at the root, which is the only item without a parent.
		if (backButton != null) {
			if ( currItem.getParent() == null )
				// Página raíz --> no mostramos el botón atras
				backButton.setVisible(false);
			else 
				backButton.setVisible(true);
		}
		if (itemSelectionListener != null) {
			itemSelectionListener.onItemSelected(currentItem);
		}
	}
	
	/** Recupera el ITEM seleccionado en el catálogo */
	public final CatalogueItem getCurrentItem() {
		return currentItem;
	}

	/** Selecciona en el árbol la categoría padre de la seleccionada y pliega esta última. */
	void selectParentCategory() {
		TreeItem selectedItem = (TreeItem) categoryTree.getSelectionModel().getSelectedItem();
		TreeItem parent;
		if (selectedItem != null && (parent = selectedItem.getParent()) != null) {
			categoryTree.getSelectionModel().select(parent);
			// The category being left is collapsed as the parent is selected.
			selectedItem.setExpanded(false);
		}
	}

	/** Muestra los items de la categoría seleccionada en el árbol y limpia el cuadro de búsqueda. */
	void onCategorySelected(TreeItem treeItem) {
		try {
			// The flag makes the search listener ignore the change event that the next setText("")
			// raises. Without it, clearing the field would call filterItems(""), and that shows
			// the root category in place of the one just selected.
			skipSearchEvent = true;
			searchField.setText("");
			treeItem.setExpanded(true);
			// Items are loaded before the current item is set, so listeners see the new category
			// already loading.
			showCategoryItems((CatalogueItem) treeItem.getValue());
			setCurrentItem((CatalogueItem) treeItem.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Olvida la categoría seleccionada en el árbol. */
	void clearSelectedCategory(CatalogueItem item) {
		selectedCategory = null;
	}

	/* =====================================================================================
	 *							GESTIÓN DE EVENTOS
	 * =====================================================================================
	 */
	private ItemSelectListener itemSelectionListener;

	public final void setItemSelectionListener(ItemSelectListener listener) {
		itemSelectionListener = listener;
	}

	private ProductSelectListener productSelectionListener;

	public final void setProductSelectionListener(ProductSelectListener listener) {
		this.productSelectionListener = listener;
	}

	/**
	 * Without a listener, a selected product is silently ignored.
	 */
	private void notifyProductSelected(Product prod) {
		if (productSelectionListener != null) {
			productSelectionListener.onProductSelected(prod);
		}
	}

	// Accesos estáticos usados por la tarea de carga de ítems
	static boolean isCategoryAllowed(CatalogueView view, CatalogueItem category) { return view.isCategoryVisible(category); }
	/**
	 * These are static accessors used by the item load task.
	 */
	static boolean isProductAllowedFor(CatalogueView view, String itemKey) { return view.isProductAllowed(itemKey); }

	/** Relanza una excepción sin necesidad de declararla. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure, the cast to T is unchecked and throws the original throwable as it
		// is. The RuntimeException return type exists only so callers can write "throw
		// sneakyThrow(t)".
		throw (T) thrown;
	}
}
