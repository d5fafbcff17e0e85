/*
 * Listens to a web engine's load state. Once a page has loaded, it registers one shared
 * LinkClickHandler on every anchor element, so clicking a link closes the stage and opens the link
 * in the system browser.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

final class WebLoadListener implements ChangeListener {

    private final WebEngine engine;
    private final Stage stage;
    
    WebLoadListener(WebEngine engine, Stage stage) {
        this.engine = engine;
        this.stage = stage;
    }
    
    @Override
    public final void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
        //Comprobamos si ya se ha realizado la carga de la página
        if (newValue == Worker.State.SUCCEEDED) {
            // Only SUCCEEDED acts, since the document is then available; other states do nothing.
            // Each successful load attaches the handler to that page's anchors, and one handler
            // instance serves all of them.
            LinkClickHandler linkHandler = new LinkClickHandler(this.stage);
            
            //Recorremos todos los enlaces del documento y les asignamos el listener
            Document document = this.engine.getDocument();
            NodeList list = document.getElementsByTagName("a");
            for (int i=0; i<list.getLength(); i++) {
                EventTarget node = (EventTarget) list.item(i);
                node.addEventListener("click", linkHandler, false);
            }
        }
    }
    
}
