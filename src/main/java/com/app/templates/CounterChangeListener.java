/*
 * Change listener for a boolean value. Each time the new value is false, it calls increment(0) on
 * the owner's curveRadiusSpinner, passing zero steps.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class CounterChangeListener implements ChangeListener {

    private TemplatesView owner;

    CounterChangeListener(final TemplatesView _owner) {
        owner = _owner;
    }

    @Override
    public final void changed(final ObservableValue observable, final Object oldValue, final Object newValue) {
        // The new value is unboxed here, so it must be a non-null Boolean; a true value does
        // nothing.
        if (!(Boolean) newValue) {
            owner.curveRadiusSpinner.increment(0);
        }
    }

}
