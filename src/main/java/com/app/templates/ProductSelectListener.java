/*
 * Callback interface notified with the product that was selected.
 */
package com.app.templates;

import com.ralrezo.Product;

public interface ProductSelectListener {
	
	public void onProductSelected(Product product);

}
