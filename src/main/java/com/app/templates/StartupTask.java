/*
 * Runs the startup sequence as a background task. Each step is queued onto the FX thread through
 * FxProgressDialog.runOnFxThread, together with its progress message: product check, font check,
 * cart load, catalogue display and advert display. The product and font checks are skipped in
 * debug mode. If the options XML is not loaded, it closes the progress dialog, shows an error and
 * returns false.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.fx.thumbnail.FxProgressDialog;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

final class StartupTask extends Task {
	private Dialogs app;
	private final FxProgressDialog progressDialog;
	
	StartupTask(final Dialogs app, final FxProgressDialog progressDialog) {
		this.app = app;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected Object call() {
		//Comprobamos productos
		if ( !ATLmanager.debugMode ) {
			FxProgressDialog.runOnFxThread(() -> {
				this.updateMessage("Comprobando productos...");
				this.app.checkProducts();
                });
		}
		
		//Cargamos el listado de productos
		FxProgressDialog.runOnFxThread(() -> {
			this.updateMessage("Cargando productos...");
                });
		
		if ( !Dialogs.isOptionsLoaded() ) {
			FxProgressDialog.runOnFxThread(() -> {
				this.progressDialog.closeIfShowing();
				Dialogs.showAlert(Alert.AlertType.ERROR, "Asistente de pedidos", "Error al iniciar aplicaci\u00f3n", "No se ha podido cargar el fichero XML con las opciones");
                        });
			// Returning here ends the task before the cart, catalogue or advert steps are queued.
			return false;
		}
		
		//Comprobamos fuentes
		System.out.println ("Comprobando fuentes");
		if ( !ATLmanager.debugMode ) {
			FxProgressDialog.runOnFxThread(() -> {
				this.updateMessage("Comprobando fuentes...");
				this.app.checkFonts();
			});
		}
		
		//Cargamos el carrito
		FxProgressDialog.runOnFxThread(() -> {
			this.updateMessage("Cargando carrito...");
			this.app.loadOrder();
		});
		
		//Actualizamos el catálogo
		FxProgressDialog.runOnFxThread(() -> {
			this.updateMessage("Mostrando catálogo...");
			this.app.showCatalogue();
                });
		
		//Cargamos publicidad si la tiene
		if ( this.app.hasAdvert() ) {
			//Mostramos la publicidad
			FxProgressDialog.runOnFxThread(() -> {
				// hasAdvert is read on the task's own thread; only the display call is queued.
				this.updateMessage("Cargando publicidad.");
				this.app.showAdvert();
                        });
		}
		
		return true;
	}
}
