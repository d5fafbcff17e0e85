/*
 * A Runnable that shows a warning saying the given promotion code was already added to the order;
 * the cart view argument is unused.
 */
package com.app.templates;

import javafx.scene.control.Alert;

final class PromoAlreadyAddedAlert implements Runnable {
	private final String code;
	
	PromoAlreadyAddedAlert(CartView cartView, String code) {
		this.code = code;
    }
	
    @Override
	public final void run() {
		Dialogs.showAlert(Alert.AlertType.WARNING, "ATLManager", "CÓDIGO PROMOCIÓN '" + this.code + "'", "El código ya ha sido añadido al previamente al pedido");
    }
}
