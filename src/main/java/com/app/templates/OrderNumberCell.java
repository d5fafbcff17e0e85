package com.app.templates;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import com.ralrezo.ProductOrder;

final class OrderNumberCell extends TableCell {
    OrderNumberCell (OrdersView view) {}

    @Override
    public final void updateItem (Object item, boolean empty) {
        ProductOrder itemobj = (ProductOrder)item;
      
        super.updateItem (itemobj, empty);
        if (empty)
          setGraphic (null);
        else if (itemobj != null && itemobj.getOrderNumber() > 0)
        {
          Label lbl = new Label (Integer.toString (itemobj.getOrderNumber()));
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
