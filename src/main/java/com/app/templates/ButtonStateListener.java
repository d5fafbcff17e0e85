package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Controla la activación/desactivación de los
 * controles de curvatura.
 *
 */
final class ButtonStateListener implements ChangeListener<Boolean> {

    private TemplatesView owner;

    ButtonStateListener(TemplatesView owner) {
        this.owner = owner;
    }

    /**
     * newVal is the button's selection state. Selected enables both curve controls and unselected
     * disables them.
     */
    @Override
    public final void changed(final ObservableValue<? extends Boolean> ov,
                                    final Boolean oldVal,
                                    final Boolean newVal) {

        //Activa o desactiva los controles en función de si el botón está o no seleccionado
        owner.curveRadiusSpinner.setDisable(!newVal);
        owner.curveWiseCombo.setDisable(!newVal);
        // Called after both controls change state, so the text style matches their new enabled
        // state.
        owner.applyTextStyle();
    }
}
