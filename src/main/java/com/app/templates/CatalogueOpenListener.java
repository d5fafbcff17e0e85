package com.app.templates;

/**
 * Single callback for requests to open the catalogue.
 */
public interface CatalogueOpenListener {
    
    /**
	 * Evento de solicitud de apertura del catálogo.
	 */
	public void onCatalogueOpen();
    
}
