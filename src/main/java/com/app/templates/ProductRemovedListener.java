package com.app.templates;

import com.ralrezo.Product;

/**
 * Receives the pack content as it was looked up just before removal.
 */
public interface ProductRemovedListener {

    /**
     * Notifica que se ha borrado un producto del pack
     * @param product_removed Producto borrado
     */
    void onProductRemoved(Product product_removed);
}
