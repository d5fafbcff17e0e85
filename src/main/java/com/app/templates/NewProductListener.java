package com.app.templates;

import com.ralrezo.ProductClass;

/**
 * <p>Listener para gestionar acciones sobre nuevos productos
 * de un pack.</p>
 *
 */
public interface NewProductListener {

    /**
     * Notifica que se ha pedido añadir un nuevo producto
     * de la clase especificada al pack.
     * @param productClass Tipo de producto seleccionado
     */
    void onNewProduct(ProductClass productClass);
}
