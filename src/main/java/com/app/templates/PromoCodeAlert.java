/*
 * A Runnable that shows a warning for a promotion code, with the pair's key in the header and its
 * value as the message text.
 */
package com.app.templates;

import javafx.scene.control.Alert;
import javafx.util.Pair;

final class PromoCodeAlert implements Runnable {

    private final Pair<String, String> entry;
	
	PromoCodeAlert(CartView cartView, Pair<String, String> entry) {
		this.entry = entry;
    }
	
    @Override
	public final void run() {
		Dialogs.showAlert(Alert.AlertType.WARNING, "ATLManager", "CÓDIGO PROMOCIÓN '" + this.entry.getKey() + "'", this.entry.getValue());
    }
}
