package es.qualavex.resources;

import java.net.URL;

import javafx.scene.image.Image;

/**
 * Imagen del class path que solo se carga cuando se pide.
 */
public final class LazyImage {

	private final String path;
	private Image image = null;
	private boolean loaded = false;

	public LazyImage(String path) {
		this.path = path;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	// Si el recurso no existe la imagen queda a 'null'
	public final void load() {
		// A path without a leading '/' is resolved relative to this class's package.
		URL url = LazyImage.class.getResource(path);
		image = url != null ? new Image(url.toExternalForm()) : null;
		// Set even when the resource is missing, so isLoaded is also true after a failed load.
		loaded = true;
	}

	public final Image getImage() {
		return image;
	}
}
