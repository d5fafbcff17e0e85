/*
 * Swaps the dialog pane's details button for a checkbox showing the given text, passing its
 * selected state to a callback on each toggle.
 */
package com.fx.thumbnail;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;

/**
 * Panel de diálogo cuyo botón de detalles es una casilla que notifica su estado.
 */
final class DetailsDialogPane extends DialogPane {
	private final String detailsText;
	private final Consumer<Boolean> onToggle;
	
	DetailsDialogPane(String detailsText, Consumer<Boolean> onToggle) {
		this.detailsText = detailsText;
		this.onToggle = onToggle;
	}
	
	
	@Override
	protected final Node createDetailsButton() {
		CheckBox checkbox = new CheckBox();
		
		checkbox.setText(this.detailsText);
		// The state is read inside the handler, after the click has flipped it, so the callback
		// gets the new value.
		checkbox.setOnAction(event -> {
			this.onToggle.accept(checkbox.isSelected());
		});
		
		return checkbox;
	}

}
