/*
 * Shows, in each order row, a box of action buttons picked from the order's status, number, local
 * folder and tracking data. It reuses the Button instances it was given and creates no new ones.
 * Empty and "LoadingRow" rows show nothing.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.ralrezo.ProductOrder;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Celda con los botones de acciones */
final class ActionsCell extends TableCell<ProductOrder, ProductOrder> {

    private final Button detailsButton, payButton, trackButton, editButton, copyButton, removeButton;

    ActionsCell(OrdersView view,
                Button payButton, Button detailsButton, Button trackButton,
                Button editButton, Button copyButton, Button removeButton ) {
        this.payButton    = payButton;
        this.detailsButton = detailsButton;
        this.trackButton  = trackButton;
        this.editButton   = editButton;
        this.copyButton   = copyButton;
        this.removeButton = removeButton;
    }

    @Override
    public final void updateItem(ProductOrder item, boolean empty) {
        super.updateItem(item, empty);
        getStyleClass().add("last-column-cell");
        if (empty || item.getStatus().equals("LoadingRow")) {
            setGraphic(null);
        } else {
            getTableRow().setId(null);
            List<Button> buttons = new ArrayList<>();
            // Pay, details and tracking are offered only to numbered orders (number above zero). A
            // pending-payment order gets pay only when its folder is known, and a cart order gets
            // neither pay nor details.
            if (item.getOrderNumber() > 0) {
                if (item.getStatus().equals("Pago pendiente")) {
                    if (item.getFolder() != null)
                        buttons.add(payButton);
                } else if (!item.getStatus().equals("En carrito")) {
                    buttons.add(detailsButton);
                }
                if (item.hasTracking()) {
                    buttons.add(trackButton);
                    String courier = item.getCourierName();
                    if (courier != null && courier.trim().length() > 0) {
                        // The tooltip is rebuilt on each update because the track button is
                        // shared. The courier name is added only when it is not blank.
                        trackButton.setTooltip(new Tooltip("Seguimiento del pedido (" + courier + ")"));
                    } else {
                        trackButton.setTooltip(new Tooltip("Seguimiento del pedido"));
                    }
                }
            }
            if (item.getStatus().equals("En carrito")) {
                getTableRow().setId("cart-row");
            } else if (item.getOrderNumber() <= 0) {
                // Orders numbered zero or below that are not in the cart can be edited and paid.
                // For example, number 0 with a local folder ends up with edit, pay, copy and
                // remove.
                buttons.add(editButton);
                buttons.add(payButton);	// Resumen del pedido: referencia, importe y forma de pago
            }
            // Copy and remove depend only on the config finding a local folder, whatever the
            // status.
            if (ATLmanager.getConfig().getOrderFolder(item) != null) {
                buttons.add(copyButton);
                buttons.add(removeButton);
            }
            HBox buttonBox = new HBox();
            HBox.setHgrow(buttonBox, Priority.NEVER);
            buttonBox.setId("cell-buttons-box");
            buttonBox.getChildren().addAll(buttons);
            setGraphic(buttonBox);
        }
    }
}
