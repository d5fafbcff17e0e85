/*
 * Callback receiving an order together with a text describing its new state.
 */
package com.app.templates;

import com.ralrezo.ProductOrder;

public interface OrderStateListener {
  public void onOrderStateChange (ProductOrder order, String message);
}
