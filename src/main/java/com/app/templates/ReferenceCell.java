/*
 * Shows the client reference, or a spinner for placeholder "LoadingRow" items.
 */
package com.app.templates;

import com.ralrezo.ProductOrder;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;

/** Celda con la referencia del pedido o rueda de carga para las filas que se están generando */
final class ReferenceCell extends TableCell<ProductOrder, ProductOrder> {

    ReferenceCell(OrdersView view) {}

    @Override
    public final void updateItem(ProductOrder item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
            // Empty and normal rows reset the id to an empty string, so a recycled row loses the
            // "loading-row" id.
            getTableRow().setId("");
        } else if (item.getStatus().equals("LoadingRow")) {
            ProgressIndicator loading = new ProgressIndicator();
            // The row is tagged "loading-row" so that it can be styled as a loading placeholder.
            getTableRow().setId("loading-row");
            setGraphic(loading);
        } else {
            setGraphic(new Label(item.getClientReference()));
            getTableRow().setId("");
        }
    }
}
