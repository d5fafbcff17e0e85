package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listener que refresca la vista de plantillas ante cualquier cambio.
 *
 */
final class TemplateRefreshListener implements ChangeListener {

    /**
     * View whose text and margin are refreshed.
     */
    private TemplatesView owner;

    TemplateRefreshListener(TemplatesView owner) {
        this.owner = owner;
    }

    /**
     * Old and new values are ignored: any change re-applies the selected text's style and the
     * sheet margin.
     */
    @Override
    public final void changed(ObservableValue ov, Object oldVal, Object newVal) {
        //Refrescamos la imagen con los cambios
        TemplatesView.refresh(owner);
    }
}
