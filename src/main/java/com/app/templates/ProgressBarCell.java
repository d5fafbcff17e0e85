package com.app.templates;

import com.ralrezo.ProductOrder;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;

/** Se define una celda especial para la columna de estados de envío en la que aparece
 *  una barra de progreso (en modo indeterminado) para mostrar que se está trabajando
 *  en el envío del pedido en cuestión al servidor */
final class ProgressBarCell extends TableCell<ProductOrder, ProductOrder> {

    private OrdersView view;


    ProgressBarCell(OrdersView view) {
        this.view = view;
    }

    // Para esta celda tabular se redefine el comportamiento con éste método (de la clase padre)
    @Override
    public final void updateItem(ProductOrder item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item.getStatus().equals("LoadingRow")) {
            setGraphic(null);
        } else if (item.getStatus().equals("Enviando pedido...")) {
            // Orders being sent show an indeterminate bar. The view holds only one reference, so
            // with several sending rows it points at the last bar rendered.
            ProgressBar progressBar = new ProgressBar();
            setGraphic(progressBar);
            // Se asigna el recurso a una variable de la vista (se usará para otras operaciones)
            view.sendProgressBar = progressBar;
        } else {
            // Every other status is shown with the view's label for that status text.
            setGraphic(view.createStatusLabel(item.getStatus()));
        }
    }
}
