/*
 * Callback interface that passes the current ProductOrder when the cart opens.
 */
package com.app.templates;

import com.ralrezo.ProductOrder;

public interface CartOpenListener
{
	void onCartOpen(ProductOrder currentOrder);
}
