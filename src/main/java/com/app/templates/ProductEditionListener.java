package com.app.templates;

import com.ralrezo.Product;

/**
 * <p>Listener para gestionar acciones sobre la edición de
 * los productos contenidos en un pack.</p>
 *
 */
public interface ProductEditionListener {

    /**
     * Notifica que se ha pedido editar un producto
     * del pack.
     * @param product Producto a editar
     */
    void onProductEdition(Product product);
}
