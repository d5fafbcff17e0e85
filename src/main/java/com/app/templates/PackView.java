package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.download.XmlDocument;
import com.ralrezo.Product;
import com.ralrezo.ProductClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Page showing the components of a pack in a grid. Each cell is either a configured product with
 * edit and remove buttons, or an empty slot with an add button. setPack must be called before
 * onEnter or createPane, since both read pack.
 */
public final class PackView extends BaseView {

    //Producto pack gestionado por la vista
	private Product pack = null;

	//Panel con los productos
	private GridPane grid = null;

    //Listeners para modificaciones sobre los productos
    private NewProductListener newProductListener;
    private ProductEditionListener editionListener;
    private ProductRemovedListener removalListener;

    /**
     * Constructor
     * @param doc Modelo con la configuración
     */
	public PackView(XmlDocument doc) {
		super(doc);

        if (ATLmanager.debugMode) {
            System.out.println(">>Generada Vista PackView con ID " + getInstanceId());
        }
	}

    /**
     * Establece el pack contenido en este plantilla
     * @param product Pack a gestionar
     */
	public final void setPack(Product product) {
        // Only pack products are stored. A null product throws NullPointerException here.
        if (!product.hasPack()) {
            throw new IllegalArgumentException("El producto no es un pack");
        }
        pack = product;
    }

    /**
     * Nombre de la página.
     * @return PackView
     */
    @Override
    public final String getPageName() {
        return "PackView";
    }

    /**
     * Se está mostrando la vista, actualizamos la barra superior y los botones inferiores.
     */
    @Override
    public final void onEnter() {
        fireTopBarUpdate(true, true, true, true, true, true);
        // SIGUIENTE shows only when the pack is complete. ATRÁS shows only when there is a parent
        // page. GUARDAR shows only when some component is valid but the pack is not complete.
        final boolean ready = pack.isPackComplete();
        fireBottomButtonsShow(ready, "SIGUIENTE",
                getParent() != null, "ATRÁS",
                (pack.isAnyPackComponentValid() && !ready), "GUARDAR",
                false, null);
    }

	@Override
	public final Pane createPane() {

        //Titulo de la página
        final Label title = new Label("PACK");
        title.setId("pack-label-title");

        //Nombre del pack
        final Label pack_info = new Label(pack.getDescription());
        pack_info.setId("pack-label-name");

        //Caja con ambos labels
        final VBox titleBox = new VBox();
        titleBox.setId("pack-top-box");
        titleBox.getChildren().addAll(title, pack_info);

        //Rejilla con los productos
        grid = new GridPane();
        grid.setId("pack-pane");

        //Calculamos la estructura de los productos
        int pos_y = 0, pos_x = 0, count = pack.packContents.size();
        int max_x = 0, max_y = 1;
        for (ProductClass key : pack.packContents.keySet()) {
            //Determina la posición que debe ocupar en la rejilla
            max_y = pos_y + 1;
            max_x = Math.max(max_x, pos_x);
            addProductPane(key, pack.getPackContent(key), pos_y, 2 * pos_x);

            //4 productos por linea
            if (pos_x + 1 < 4 && (pos_x + 1) < count) {
                //Tenemos espacio libre en esta fila para añadir un separador
                Separator separator = new Separator(Orientation.VERTICAL);
                separator.getStyleClass().add("pack-product-separator");
                grid.add(separator, 2 * pos_x + 1, pos_y);
                pos_x++;
            } else {
                //Fila completa, volvemos al principio y avanzamos una fila
                pos_x = 0;
                pos_y++;
            }
        }

        //Panel principal con los productos
        final BorderPane productBox = new BorderPane();
        productBox.setId("pack-center-pane");
        //Establecemos el tamaño mínimo
        productBox.setMinWidth((max_x + 1) * 300);
        productBox.setMinHeight(max_y * 300 + 100);
        productBox.setCenter(grid);

        //Cabecera
        Label header = new Label("Personaliza los componentes de tu pack:");
        header.setId("pack-label-info");
        productBox.setTop(header);
        BorderPane.setAlignment(header, Pos.CENTER);

        //Creamos un ScrollPane para añadir la rejilla de los productos
        //(La vista se adatará al tamaño de la rejilla)
        ScrollPane scroll = new ScrollPane(productBox);
        scroll.setId("pack-scroll");
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);

        //BorderPane principal de la página
        final BorderPane pane = new BorderPane();
        pane.setId("main-pane");

        //Añadimos
        pane.setTop(titleBox);
        pane.setCenter(scroll);

		return pane;
	}

    /**
     * Crea el panel para un producto del pack
     * @param product_class Clase a la que pertenece el producto
     * @param pack_product Producto contenido diseñado
     * @param row Fila en la rejilla
     * @param col Columna en la rejilla
     */
    private void addProductPane(final ProductClass product_class, Product pack_product, int row, int col) {

        //Contenedor principal para el producto
        final StackPane pane = new StackPane();
        pane.getStyleClass().add("pack-product-pane");
        //Guardamos en el layout la clase de producto para utilizarla posteriormente
        pane.setUserData(product_class);

        //Panel principal
        VBox box = new VBox();
        box.getStyleClass().add("pack-product-vbox");
        pane.getChildren().add(box);

        // A null product means the slot is empty, so the else branch builds the add button
        // instead.
        if (pack_product != null) {
            //Caja con botones
            HBox btn_box = new HBox();
            btn_box.getStyleClass().add("pack-product-hbox");
            box.getChildren().add(btn_box);

            //Botón para personalizar el producto
            Button edit = new Button();
            edit.getStyleClass().add("pack-product-button");

            // validate() decides both the style of the edit button and its tooltip.
            if (pack_product.validate()) {
                //El producto está listo para ir al carro, cambiamos el botón
                edit.getStyleClass().add("pack-product-ready-button");
                edit.setTooltip(new Tooltip("Producto listo"));
            } else {
                //Producto pendiente para editar
                edit.getStyleClass().add("pack-product-edit-button");
                edit.setTooltip(new Tooltip(pack_product.getReadyMessage()));
            }

            edit.setOnAction((ActionEvent event) -> {
                if (! (pane.getUserData() instanceof ProductClass)) {
                    System.err.println("[PackView.editProduct] ProductClass no definida.");
                    return;
                }
                // Row and column are read at click time from the constraints set by grid.add. Null
                // means the pane is not placed in the grid.
                final Integer r = GridPane.getRowIndex(pane);
                final Integer c = GridPane.getColumnIndex(pane);
                if (r == null || c == null) {
                    System.err.println("[PackView.editProduct] Posición del producto no encontrada: "+r+"/"+c);
                    return;
                }
                //Obtención del producto contenido en el pack para esta clase de producto
                final ProductClass productClass = (ProductClass) pane.getUserData();
                // The content is looked up again at click time instead of using pack_product, so
                // edits use the current pack content.
                final Product product = pack.getPackContent(productClass);
                if (product == null) {
                    Dialogs.showAlert(Alert.AlertType.WARNING, "ATENCIÓN",
                            "Editar producto", "Aún no se ha configurado el producto contenido en el pack.");
                    return;
                }
                notifyEdition(product);
            });

            //Botón para quitar el producto del pack
            Button remove = new Button();
            remove.setTooltip(new Tooltip("Eliminar contenido"));
            remove.getStyleClass().add("pack-product-button");
            remove.getStyleClass().add("pack-product-remove-button");

            remove.setOnAction((ActionEvent event) -> {
                if (! (pane.getUserData() instanceof ProductClass)) {
                    return;
                }
                //Posición de la celda
                final Integer r = GridPane.getRowIndex(pane);
                final Integer c = GridPane.getColumnIndex(pane);
                if (r == null || c == null) {
                    System.err.println("Posición del producto no encontrada: "+r+"/"+c);
                    return;
                }
                //Clase de producto asociada a la celda
                final ProductClass productClass = (ProductClass) pane.getUserData();

                //Pedimos confirmación antes de eliminar el contenido actual del pack.
                Product product = pack.getPackContent(productClass);
                // Confirmation is asked only when the slot has content. Closing the dialog or
                // choosing NO cancels the removal.
                if (product != null) {
                    Optional<ButtonType> result = Dialogs.showAlert(Alert.AlertType.CONFIRMATION,
                            "Eliminar producto", product.getDescription(),
                            "¿Seguro que desea eliminar el contenido del pack? Esta acción no puede deshacerse.");
                    if (!result.isPresent() || result.get().getButtonData().equals(ButtonBar.ButtonData.NO)) {
                        //No quiere eliminar el producto
                        return;
                    }
                }

                //Quitamos el producto del pack
                product = pack.getPackContent(productClass);
                // The listener is notified only when removePackContent reports success. The cell
                // is rebuilt as empty in either case.
                if (pack.removePackContent(productClass)) {
                    if (removalListener != null) {
                        removalListener.onProductRemoved(product);
                    }
                }

                //Cambiamos el panel asociado al producto para mostrar
                //el botón de añadir producto.
                grid.getChildren().remove(pane);
                addProductPane(productClass, null, r, c);

                fireBottomButtonsShow(pack.isPackComplete(), "SIGUIENTE",
                        getParent() != null, "ATRÁS",
                        (pack.isAnyPackComponentValid() && !pack.isPackComplete()), "GUARDAR",
                        false, null);
            });

            //Añadimos al panel
            btn_box.getChildren().add(edit);
            btn_box.getChildren().add(remove);

            //Etiqueta con el nombre del producto contenido
            Label product_desc = new Label(pack_product.getDescription().toUpperCase());
            product_desc.getStyleClass().add("pack-product-name-label");
            box.getChildren().add(product_desc);

        } else {
            //Botón para añadir un nuevo producto al pack
            Button add = new Button();
            add.setTooltip(new Tooltip("Producto pendiente"));
            add.getStyleClass().add("pack-product-button");
            add.getStyleClass().add("pack-product-add-button");
            add.setOnAction((ActionEvent event) -> {
                if (! (pane.getUserData() instanceof ProductClass)) {
                    //No hacemos nada, el panel no contiene un producto
                    System.err.println("[PackView.addProduct] ProductClass no definida");
                    return;
                }
                //Posición de la celda
                final Integer r = GridPane.getRowIndex(pane);
                final Integer c = GridPane.getColumnIndex(pane);
                if (r == null || c == null) {
                    System.err.println("[PackView.addProduct] Posición del producto no encontrada: "+r+"/"+c);
                    return;
                }
                //Clase de producto asociada a la celda
                final ProductClass productClass = (ProductClass) pane.getUserData();

                //El producto seleccionado depende (productos) que aún no se han configurado
                List<String> dependencies = new ArrayList<>();
                // Collects the descriptions of related classes that have no content yet. Any entry
                // blocks adding this product.
                for (ProductClass dependency : pack.getRelatedProductClasses(productClass)) {
                    Product contained_product = pack.getPackContent(dependency);
                    if (contained_product == null) {
                        dependencies.add(dependency.getDescription());
                    }
                }

                //Comprobamos que se han resuelto todas las dependencias
                if (dependencies.size() != 0) {
                    //No se pueden añadir nuevos elementos si el pack aún no ha resuelto
                    //las dependencias de todos los elementos configurados.
                    String msg = "Antes de personalizar este elemento debes completar primero la personalización de:\n\n";
                    for (String c_product : dependencies) {
                        msg += " - "+ c_product +"\n";
                    }
                    Dialogs.showAlert(Alert.AlertType.WARNING, "Añadir producto", "Completar dependencias", msg);
                    return;
                }

                //Seleccionamos el producto
                List<String> products = productClass.getProductIds(pack);
                if (products.isEmpty()) {
                    Dialogs.showAlert(Alert.AlertType.WARNING, "Añadir producto", "Producto no encontrado.",
                            "No se ha encontrado ningún producto compatible para el complemento seleccionado.");
                    return;
                }

                // With exactly one candidate, the product is created, loaded from the model, added
                // to the pack and opened for editing at once. With several, the listener chooses.
                // If there is no listener, nothing happens.
                if (products.size() == 1) {
                    //Si solo existe un producto permitido para esta clase
                    //añadimos automáticamente el complemento.
                    //Creamos un nuevo producto a partir de la configuración
                    final Product product = new Product(products.get(0));
                    product.loadXml(model);
                    //Se añade al pack
                    product.setProductClassWithDefault(productClass, pack);
                    pack.addPackContent(product, productClass);

                    //Cargamos la plantilla para personalizar el complemento
                    notifyEdition(product);

                } else if (newProductListener != null) {
                    //Más de un producto, notificamos al listener para mostrar selector
                    newProductListener.onNewProduct(productClass);
                }
            });

            //Etiqueta con el nombre del tipo de producto
            Label product_class_desc = new Label(product_class.getDescription().toUpperCase());
            product_class_desc.getStyleClass().add("pack-product-class-label");

            //Añadimos al panel
            box.getChildren().add(add);
            box.getChildren().add(product_class_desc);
        }

        //Añadimos al panel
        grid.add(pane, col, row);
    }

    @Override
    protected final void finalize() throws Throwable {
        // Runs when the view is garbage collected. The message is printed only in debug mode.
        if (ATLmanager.debugMode) {
            System.out.println("Vista 'PackView' con ID "+getInstanceId()+" sin referencias");
            super.finalize();
        }
    }

    /**
     * Listener para notificar cuando seleccionamos una
     * clase de producto vacía.
     * @param listener Listener a configurar
     */
    public final void setNewProductListener(NewProductListener listener) {
        newProductListener = listener;
    }

    /**
     * Listener para notificar cuando se selecciona un producto del pack
     * para editarlo.
     * @param listener Listener a configurar
     */
    public final void setProductEditionListener(ProductEditionListener listener) {
        editionListener = listener;
    }

    /**
     * Notifica al listener de edición
     * @param p Producto a editar
     */
    private void notifyEdition(final Product p) {
        if (editionListener != null) {
            editionListener.onProductEdition(p);
        }
    }

    /**
     * Listener para notificar cuando se elimina un producto
     * @param listener Listener a configurar
     */
    public final void setProductRemovedListener(ProductRemovedListener listener) {
        removalListener = listener;
    }
}
