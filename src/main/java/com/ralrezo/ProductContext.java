/*
 * Pairs a product with its map of inherited options; both are required, and the map is kept by
 * reference, so later changes show through the getter.
 */
package com.ralrezo;

import java.util.Map;

public final class ProductContext {
	private Product product;
	private Map inheritedOptions;
	
	public ProductContext(Product product, Map inheritedOptions){
		if(product == null) throw new IllegalArgumentException("'product' must not be null.");
		if(inheritedOptions == null) throw new IllegalArgumentException("'inheritedOptions' must not be null.");
		this.product = product;
		this.inheritedOptions = inheritedOptions;
	}

	public final Product getProduct(){ return product; }
	public final Map getInheritedOptions(){ return inheritedOptions; }
}
