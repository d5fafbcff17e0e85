/*
 * Callback used after an order folder has been moved, with its previous location.
 */
package com.app.templates;

import java.io.File;

import com.ralrezo.ProductOrder;

public interface OrderSentListener {
  public void onOrderSent (ProductOrder order, File oldFolder);
}
