/*
 * Table cell that shows an order's number as a label with the "order-tab-label" style class, or a
 * blank label when the order is null or has no positive number yet.
 */
package com.app.templates;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import com.ralrezo.ProductOrder;

final class OrderNumberCell extends TableCell<ProductOrder, ProductOrder> {
    OrderNumberCell (OrdersView view) {}

    @Override
    public final void updateItem (ProductOrder item, boolean empty) {
        super.updateItem (item, empty);
        // Empty rows clear the graphic, so a reused cell does not keep an earlier row's label.
        if (empty)
          setGraphic (null);
        else if (item != null && item.getOrderNumber() > 0)
        {
          Label lbl = new Label (Integer.toString (item.getOrderNumber()));
          lbl.getStyleClass().add ("order-tab-label");
          setGraphic (lbl);
        }
        else
        {
          Label lbl = new Label ("");
          setGraphic (lbl);
        }
    }
  }
