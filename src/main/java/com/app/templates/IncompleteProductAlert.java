/*
 * A Runnable that shows a warning whose header holds the product description in upper case; the
 * detailed flag picks the mandatory-complements message, otherwise the ready message. The cart
 * view argument is not kept.
 */
package com.app.templates;

import javafx.scene.control.Alert;

import com.ralrezo.Product;

final class IncompleteProductAlert implements Runnable {
    //True para un mensaje detallado, false para un mensaje corto
	private final boolean detailed;
	private final Product product;
	
	IncompleteProductAlert(CartView cartView, boolean detailed, Product p) {
		this.detailed = detailed;
		this.product = p;
    }
	
    @Override
	public final void run() {
		String message = this.detailed ? this.product.getMandatoryComplementsMessage() : this.product.getReadyMessage();
		Dialogs.showAlert(Alert.AlertType.WARNING, "ATLManager", "PRODUCTO INCOMPLETO - " + this.product.getDescription().toUpperCase(), message);
    }
}
