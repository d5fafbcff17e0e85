/*
 * Event handler that ignores the event and, on every event, calls fireBackEvent on its OptionsView
 * owner.
 */
package com.app.templates;

import javafx.event.Event;
import javafx.event.EventHandler;

final class ActionHandler implements EventHandler {

    private OptionsView owner;

    ActionHandler(final OptionsView _owner) {
        owner = _owner;
    }

    @Override
    public final void handle(final Event event) {
        owner.fireBackEvent();
    }

}
