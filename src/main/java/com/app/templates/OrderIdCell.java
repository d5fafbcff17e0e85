/*
 * Shows the order description as a label in each filled row and resets the row id to an empty
 * string. Empty and loading rows get no graphic.
 */
package com.app.templates;

import com.ralrezo.ProductOrder;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/** Celda con la descripción del pedido */
final class OrderIdCell extends TableCell<ProductOrder, ProductOrder> {

    OrderIdCell(OrdersView view) {}

    @Override
    public final void updateItem(ProductOrder item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item.getStatus().equals("LoadingRow")) {
            setGraphic(null);
        } else {
            setGraphic(new Label(item.getDescription()));
            getTableRow().setId("");
        }
    }
}
