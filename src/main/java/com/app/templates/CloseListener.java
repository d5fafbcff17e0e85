package com.app.templates;

/**
 * Listener para notificar que se ha cerrado
 * la ventana de la plantilla seleccionado.
 *
 */
public interface CloseListener {

    /**
     * Notifica el resultado del formulario a al método
     * que haya abierto la ventana, para que decida
     * la siguiente acción a realizar.
     * @param ok (!wasCanceled)
     */
    void onClose(boolean ok);
}
