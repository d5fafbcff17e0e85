/*
 * Background task that walks a category's child items, filters them by type and view rules, and
 * passes each accepted item to the FX thread for display in the catalogue view. Type 0 items pass
 * if the view allows the category. Type 1 items must pass the product check, the availability rule
 * outside the full version, and the hidden-item rule. Type 2 items always pass. A wait cursor is
 * shown while the walk runs, and the finally block restores it.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Cursor;

final class CategoryItemsTask extends Task {
	
	private final CatalogueItem category;
	
	CatalogueView view = null;
	
	CategoryItemsTask(CatalogueView panel, CatalogueItem category) {
		this.view = panel;
		this.category = category;
	}
	
	@Override
	protected Object call() {
		view.setCursor(Cursor.WAIT);
		
		try {
			List items = null;
			
			// A null child list ends the task early, and the finally block still resets the
			// cursor.
			if ((items = category.getChildren()) == null) {
				System.err.println("[CatalogueView.showCategoryItems] "
						+ "No items found for catagory " + category.toString());
				return null;
			}

			boolean added = false;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				CatalogueItem item = (CatalogueItem) it.next();
				try {
					// The view's loadCancelled flag is checked before each item, so cancelling
					// stops the walk at the next item.
					if (view.loadCancelled) {
						return null;
					}
		
					// Reset for each item so that an earlier acceptance does not carry over to
					// this one.
					added = false;
					
					// CATAGORY
					if (item.getType() == 0) {
						if (!CatalogueView.isCategoryAllowed(view, item)) {
							continue;
						}
						
						added = true;
					}
					
					// PRODUCT
					if (item.getType() == 1) {

						if (!CatalogueView.isProductAllowedFor(view, item.getKey())) {
							continue;
						}

						if (!item.isAvailable()) {
							// En caso de estar en modo DEMO, Quitamos los productos no testeados
							if (!ATLmanager.getConfig().isFullVersion()) {
								continue;
							}
						}

						// Solo para productos ocultos mostrar en modo édicion
						if (item.isHidden() && view.productContext == null) {
							continue;
						}
						
						added = true;
					}
					
					// IMAGES MODEL
					if (item.getType() == 2) {
						added = true;
					}
					
					if (added) {
						// Se agrega el item al panel de categorias
						Platform.runLater(new ItemSelectRunnable(this, item));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An exception on any item ends the whole walk instead of skipping just that
					// item.
					break;
				}
			}
		} finally {
			view.setCursor(Cursor.DEFAULT);
		}

		return null;
	}
}
