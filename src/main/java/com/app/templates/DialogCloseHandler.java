/*
 * Closes a dialog's stage whenever it handles an event; when the given check box is ticked, it
 * also asks the configuration to check for an advert update right after the close.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

final class DialogCloseHandler implements EventHandler {

    private final CheckBox checkBox;
    private final Stage stage;
    
    DialogCloseHandler(CheckBox checkBox, Stage stage) {
        this.checkBox = checkBox;
        this.stage = stage;
    }
    
    @Override
    public final void handle(Event e) {
        // The stage closes in both branches, and only the ticked case adds the advert check
        // afterwards.
        if (this.checkBox.isSelected()) {
            this.stage.close();

            //Comprobamos inmediatamente la descarga de la publicidad
            ATLmanager.getConfig().checkAdvertUpdate();
        }
        else this.stage.close();
    }
    
}
