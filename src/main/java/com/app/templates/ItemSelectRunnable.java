/*
 * Runnable that adds one catalogue item to the view held by the task that created it.
 */
package com.app.templates;

final class ItemSelectRunnable implements Runnable {
	
	private final CatalogueItem item;
	private CategoryItemsTask owner = null;
	
	ItemSelectRunnable(CategoryItemsTask owner, CatalogueItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {			
			owner.view.addCatalogueItem(item);
	}
}
