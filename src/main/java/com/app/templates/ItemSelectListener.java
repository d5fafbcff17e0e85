/*
 * Callback interface notified with the catalogue item that was selected.
 */
package com.app.templates;

public interface ItemSelectListener {
	
	public void onItemSelected(CatalogueItem item);

}
