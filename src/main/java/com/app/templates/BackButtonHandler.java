package com.app.templates;

import javafx.event.Event;
import javafx.event.EventHandler;

final class BackButtonHandler implements EventHandler {

    private OptionsView owner;

    BackButtonHandler(final OptionsView _owner) {
        owner = _owner;
    }

    @Override
    public final void handle(final Event event) {
        owner.fireBackEvent();
    }

}
