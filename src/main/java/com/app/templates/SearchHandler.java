/*
 * Event handler that, on any event, runs the editor's texture search with the field's current
 * text, a fixed keyword and a target box, passing true as the last argument.
 */
package com.app.templates;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

final class SearchHandler implements EventHandler {
	private final TextField searchField;
	private final String keyword;
	private final VBox container;

	private EditorView panel = null;
	
	SearchHandler(EditorView panel, TextField tf, String k, VBox b) {
		this.panel = panel;
		this.searchField = tf;
		this.keyword = k;
		this.container = b;
	}
	
	@Override
	public void handle(Event event) {
		panel.searchTextures(searchField.getText(), keyword, container, true);
	}
}
