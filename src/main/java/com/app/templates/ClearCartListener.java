package com.app.templates;

/**
 * Single callback for requests to empty the shopping cart.
 */
public interface ClearCartListener {
    
    /**
	 * Evento de solicitud de vaciado del carrito de compra.
	 */
	public void clearCartRequest();
    
}
