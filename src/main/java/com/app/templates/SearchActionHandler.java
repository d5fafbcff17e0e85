package com.app.templates;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Gestor de eventos para el botón de búsquedas sobre el catálogo
 */
final class SearchActionHandler implements EventHandler {
	/**
	 * Filtering uses the search field's text at the moment of the event, and the event itself is
	 * not inspected.
	 */
	private CatalogueView view = null;	// Vista del catálogo que atiende al evento
	

	/**
	 * Inicializa los datos del gestor de eventos
	 * @param view Vista que atiende al evento
	 */
	SearchActionHandler(CatalogueView view) {
		this.view = view;
	}

	
	@Override
	public final void handle(Event event) {
		// Evento: búsqueda a partir del texto del campo de búsqueda
		this.view.filterItems(this.view.searchField.getText());
	}


}// SearchActionHandler
