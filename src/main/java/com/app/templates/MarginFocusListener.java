package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Al perder el foco, fuerza la actualización del valor
 * del spinner mediante 'increment(0)'.
 *
 */
final class MarginFocusListener implements ChangeListener<Boolean> {

    private TemplatesView owner;

    MarginFocusListener(TemplatesView owner) {
        this.owner = owner;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
        // Runs only when focus is lost. A step of 0 leaves the margin value unchanged but makes
        // the spinner take its current value.
        if (!newVal) {
            owner.marginSpinner.increment(0);
        }
    }
}
