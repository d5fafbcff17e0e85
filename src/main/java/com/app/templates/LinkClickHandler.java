/*
 * A DOM click listener for anchors in a web page. On a click it closes the given stage and opens
 * the anchor's href in the system browser through java.awt.Desktop.
 */
package com.app.templates;

import java.awt.Desktop;
import java.net.URI;

import javafx.stage.Stage;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLAnchorElement;

final class LinkClickHandler implements EventListener {

    private final Stage stage;
    
    LinkClickHandler(Stage stage) {
        this.stage = stage;
    }
    
    //Abre en el navegador del sistema los enlaces pulsados en la página web, cerrando la ventana
    @Override
    public final void handleEvent (Event ev) {
        String domEventType = ev.getType();
        if (domEventType.equals("click")) {
            // The current target is cast to an anchor, so the handler must be registered only on a
            // elements; a null href ends handling.
            HTMLAnchorElement target = (HTMLAnchorElement) ev.getCurrentTarget();

            if ( target != null ) {
                String href = target.getHref();
                if ( href == null ) return;
                try {
                    Desktop desktop = Desktop.getDesktop();
                    if ( desktop.isSupported ( Desktop.Action.BROWSE )) {
                        final URI uri = new URI(href);
                        // The stage closes only when browsing is supported, and only after the URI
                        // has been built, so an invalid href leaves the window open. Any failure
                        // is printed, not rethrown.
                        this.stage.close();
                        desktop.browse(uri);
                    }
                    else {
                        System.out.println("Could not load URL: " + href);
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
}
