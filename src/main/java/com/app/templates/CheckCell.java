/*
 * Fills the check column only for orders awaiting shipment ("Pendiente de envío" or "Pagado / No
 * enviado"). Such an order shows a selectable checkbox, or a warning button if it is incomplete.
 */
package com.app.templates;

import com.ralrezo.ProductOrder;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/** Celda para la columna de checks */
final class CheckCell extends TableCell<ProductOrder, ProductOrder> {

    private OrdersView view;


    CheckCell(OrdersView view) {
        this.view = view;
    }

    @Override
    public final void updateItem(ProductOrder item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item.getStatus().equals("LoadingRow")) {
            setGraphic(null);
        } else if (item.getStatus().equals("Pendiente de envío")
                || item.getStatus().equals("Pagado / No enviado")) {
            // An invalid order, or one with an empty client reference, gets a warning button that
            // opens the view's alert instead of a checkbox, so it cannot be selected for sending.
            if (!item.isValid() || item.getClientReference().equals("")) {
                Button warningButton = new Button();
                warningButton.getStyleClass().add("check-warning-button");
                warningButton.setOnAction(e -> view.showIncompleteOrderAlert(item));
                setGraphic(warningButton);
            } else {
                CheckBox checkBox = new CheckBox();
                checkBox.getStyleClass().add("table-check-box");
                // Podemos recuperar el pedido al que pertenece
                checkBox.setUserData(item);
                setGraphic(checkBox);
                // The checkbox is recreated on every update and starts unchecked, so it is
                // re-ticked when the running sender task already holds this order.
                if (view.orderSenderTask != null && view.orderSenderTask.containsOrder(item)) {
                    checkBox.setSelected(true);
                }
                // Inactiva los checks mientras se están enviando pedidos
                checkBox.disableProperty().bind(view.sendingProperty);
            }
        } else {
            setGraphic(null);
        }
    }
}
