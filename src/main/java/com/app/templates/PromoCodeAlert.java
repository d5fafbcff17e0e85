package com.app.templates;

import javafx.scene.control.Alert;
import javafx.util.Pair;

final class PromoCodeAlert implements Runnable {

    private final Pair entry;
	
	PromoCodeAlert(CartView cartView, Pair entry) {
		this.entry = entry;
    }
	
    @Override
	public final void run() {
		Dialogs.showAlert(Alert.AlertType.WARNING, "ATLManager", "CÓDIGO PROMOCIÓN '" + (String) this.entry.getKey() + "'", (String) this.entry.getValue());
    }
}
