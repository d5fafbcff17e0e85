package com.app.templates;

import com.fx.thumbnail.FxProgressDialog;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.ScrollBar;

/** Tras cargar la tabla, en segundo plano se comprueba cuándo aparece la barra de scroll
 *  para añadir el evento que provocará la carga de más elementos de ésta cuando se ha llegado
 *  al final */
final class ScrollBarLookupTask extends Task<Void> {

    private OrdersView view;


    ScrollBarLookupTask(OrdersView view) {
        this.view = view;
    }

    /** Busca la barra de scroll vertical de la tabla hasta encontrarla o hasta que se cancele la tarea */
    private Void lookupScrollBar() {
        // The lookup runs on the FX thread while its result is read on this thread. If the first
        // check still sees null, the loop just retries after the sleep.
        FxProgressDialog.runOnFxThread(() -> view.scrollBar = (ScrollBar) view.ordersTable.lookup(".scroll-bar:vertical"));
        do {
            if (view.scrollBar != null) {
                FxProgressDialog.runOnFxThread(() -> {
                    view.scrollBar.valueProperty().addListener((v, o, n) -> {
                        // Si se alcanza el final del scrollBar tras la modificación de su valor se
                        // arranca la carga de nuevos elementos
                        if (view.scrollBar.getMax() == n.doubleValue() && view.scrollLoadService.getState()
                                == Worker.State.READY) {
                            view.scrollLoadService.start();
                        }
                    });
                    view.scrollBar.setVisible(true);
                });
                return null;
            }

            // Como el scroll no se encuentra, se espera y se vuelve a comprobar hasta encontrarlo
            // (o se cancele la tarea)
            FxProgressDialog.runOnFxThread(() -> view.scrollBar = (ScrollBar) view.ordersTable.lookup(".scroll-bar:vertical"));

            try {
                // Polls every 800 ms. An interrupt only sets the flag again; the loop ends when
                // the bar is found or the task is cancelled.
                Thread.sleep(800L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (!this.isCancelled());

        return null;
    }

    /**
     * Runs once the bar has been found, so a first batch loads without the user having to scroll.
     */
    @Override
    protected final void succeeded() {
        // Arranca la carga de más elementos si el servicio está preparado
        if (view.scrollLoadService != null
                && view.scrollLoadService.getState() == Worker.State.READY) {
            view.scrollLoadService.start();
        }
    }

    @Override
    protected final Void call() {
        return lookupScrollBar();
    }
}
