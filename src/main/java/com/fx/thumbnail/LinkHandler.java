package com.fx.thumbnail;

import java.awt.Desktop;
import java.net.URI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Clase <i>Listener</i> customizada para que los hiperenlaces en el <i>WebEngine</i> se abran en el navegador web por defecto del sistema.
 */
public final class LinkHandler implements ChangeListener, EventListener {
	
	/**
	 * Control web.
	 */
	private final WebView webView;
	
	/**
	 * Constructor.
	 * 
	 * @param webView Control web en el que buscar hiperenlaces.
	 */
	public LinkHandler(WebView webView) {
		this.webView = webView;
	}
	
	
	/**
	 * Interfaz de <code>EventListener</code>.
	 * 
	 * Este método abre el hiperenlace en el navegador web por defecto del sistema en lugar de hacerlo mediante un <i>WebEngine</i>.
	 * El método <code>preventDefault()</code> evita que el control web siga el enlace.
	 */
	@Override
	public final void handleEvent(org.w3c.dom.events.Event event) {
		// currentTarget is the anchor the listener was added to, even when the click hit a child
		// element inside it.
		HTMLAnchorElement a = (HTMLAnchorElement) event.getCurrentTarget();
        String href = a.getHref();
        
        if (Desktop.isDesktopSupported()) {
            System.out.println("Opening link '" + href + "' in default system browser.");
            
            try {
                // An href that is not a valid URI, or a failure to browse, is only logged.
                URI uri = new URI(href);
                Desktop.getDesktop().browse(uri);
            } catch (Throwable t) {
                System.err.println("Error on opening link '"+ href +"' in system browser.");
            }
            
        } else {
        	System.err.println("OS does not support desktop operations like browsing. Cannot open link '"+ href +"'.");
        }
        
        // This runs in every case, so the WebView never follows the link itself, even when the
        // system browser could not be opened.
        event.preventDefault();
	}
	
	
    /**
     * Interfaz de <code>ChangeListener</code>.
     * 
     * Este método agrega un event listener a todo hiperenlace del control web cuando termina la carga de su contenido.
     */
	@Override
    public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // Each successful load creates a new document, so the listeners are added again. Anchors
        // added after loading get none.
        if (Worker.State.SUCCEEDED.equals(newValue)) {
            Document doc = this.webView.getEngine().getDocument();
            
            NodeList lista = doc.getElementsByTagName("a");
            
            for (int i=0; i<lista.getLength(); i++) {
                Node node = lista.item(i);
                EventTarget target = (EventTarget) node;
                target.addEventListener("click", this, false);
            }
        }
    }
	
}
