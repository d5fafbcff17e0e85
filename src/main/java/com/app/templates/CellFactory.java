package com.app.templates;

import javafx.util.Callback;

final class CellFactory implements Callback {

    CellFactory(final TemplatesView _owner) {
        ;
    }

    @Override
    public final Object call(final Object arg0) {
        return new FontListCell(this);
    }

}
