package com.app.templates;

/** Permite informar a la vista de pedidos de que se ha solicitado eliminar el carrito de la compra */
public interface CartClearListener {
    /**
     * Called when the user asks to empty the shopping cart.
     */
    public void clearCartRequest();
}
