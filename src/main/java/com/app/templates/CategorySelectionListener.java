package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

/**
 * Gestor de eventos para el elemento de la estructura de categorías del catálogo
 */
final class CategorySelectionListener implements ChangeListener {
	/**
	 * Reacts to selection changes in the category tree. A notification is acted on only when the
	 * view has no pending category, or the pending one matches the notified item.
	 */
	private CatalogueView view = null;	// Vista del catálogo que atiende al evento
	

	/**
	 * Inicializa los datos del gestor de eventos
	 * @param view Vista que atiende al evento
	 */
	CategorySelectionListener(CatalogueView view) {
		this.view = view;
	}
	
	
	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
		try {
			// Evento: se ha seleccionado en el estructura un ítem (bien una categoría, bien un artículo): recuperamos el
			//nuevo ítem seleccionao
			TreeItem selectedItem = (TreeItem) newValue;
			// A null value arrives when the selection is cleared, and it is only logged.
			if (selectedItem==null) {
				if (ATLmanager.debugMode) System.out.println(">> Selected Category: NONE!");
			} else {
				// Una notificación diferida puede traer un ítem distinto de la categoría actualmente seleccionada en la
				//vista: en ese caso se informa y se ignora la notificación
				if ((this.view.selectedCategory!=null) && (!this.view.selectedCategory.equals(selectedItem.getValue()))) {
					System.err.println("[CatalogueView.createCategoryTree] Unexpected change to selected item: "
						+ ((CatalogueItem)selectedItem.getValue()).getKey());
				}
				
				// Sólo se procesa la notificación si no hay categoría seleccionada en la vista o coincide con la notificada
				if ((this.view.selectedCategory==null) || (this.view.selectedCategory.equals(selectedItem.getValue()))) {
					this.view.onCategorySelected(selectedItem);
					// Clearing the pending category after handling lets the next notification be
					// processed whatever item it carries.
					this.view.clearSelectedCategory(null);
				}
			}
		} catch (Exception ex) {
			// Excepción no controlada produciendo un fallo inesperado
			ex.printStackTrace();
		}
	}


}// CategorySelectionListener
