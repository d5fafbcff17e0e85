package com.app.templates;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Gestor de eventos para el botón de actualización del catálogo
 */
final class RefreshActionHandler implements EventHandler {
	/**
	 * Every refresh event calls selectParentCategory on this view, and the event itself is not
	 * inspected.
	 */
	private CatalogueView view = null;	// Vista del catálogo que atiende al evento
	

	/**
	 * Inicializa los datos del gestor de eventos
	 * @param view Vista que atiende al evento
	 */
	RefreshActionHandler(CatalogueView view) {
		this.view = view;
	}

	
	@Override
	public final void handle(Event event) {
		// Evento: actualización del catálogo
		this.view.selectParentCategory();
	}


}// RefreshActionHandler
