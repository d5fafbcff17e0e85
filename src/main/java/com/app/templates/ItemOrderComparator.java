/*
 * Orders catalogue items with type 0 before type 1, and every other pair by label alone. For
 * example, a type 0 item and a type 2 item are compared only by label.
 */
package com.app.templates;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator {

	ItemOrderComparator() {
		
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		CatalogueItem co1 = (CatalogueItem) o1;
		CatalogueItem co2 = (CatalogueItem) o2;

		// Las categorias van antes que los productos
		if (co1.getType() == 0 && co2.getType() == 1) {
			return -1;
		}
		
		if (co1.getType() == 1 && co2.getType() == 0) {
			return 1;
		}
		
		return co1.getLabel().compareTo(co2.getLabel());
	}

}
