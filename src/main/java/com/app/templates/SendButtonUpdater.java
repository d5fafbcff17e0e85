package com.app.templates;

/** Permite cambiar el estado del botón de envío de pedidos (activar / desactivar envío) */
final class SendButtonUpdater implements Runnable {

    private OrdersView view;


    SendButtonUpdater(OrdersView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // While sending, the button offers to stop; otherwise it offers to start. The id selects
        // the matching style.
        if (view.sendingProperty.getValue()) {
            view.sendButton.setText(OrdersView.getStopSendLabel());
            view.sendButton.setId("send-stop-button");
        } else {
            view.sendButton.setText(OrdersView.getStartSendLabel());
            view.sendButton.setId("send-start-button");
        }
    }
}
