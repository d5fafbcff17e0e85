/*
 * List cell factory whose call ignores its argument and returns a new FontListCell each time.
 */
package com.app.templates;

import javafx.util.Callback;

final class CellFactory implements Callback {

    CellFactory(final TemplatesView view) {
        ;
    }

    @Override
    public final Object call(final Object param) {
        return new FontListCell(this);
    }

}
