/*
 * Watches an image's load progress and logs every step. Once the load is complete, it shows the
 * image in the view, or a fallback image if loading failed.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

final class ImageDownloadListener implements ChangeListener {
	private CartView app;
	
	private final String url;
	private final Image image;
	private final ImageView view;
	
	ImageDownloadListener(CartView cartView, String url, Image image, ImageView view) {
		this.app = cartView;
		
		this.url = url;
		this.image = image;
		this.view = view;
    }
	
    @Override
	public final void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
		Number progress = (Number) newValue;
		
		System.out.println("[DEBUG] Downloading image: " + this.url + " " + progress.floatValue() + "%");
		
		// Progress is compared to exactly 1, so only the finished state sets an image; earlier
		// values are only logged.
		if (progress.doubleValue() == 1) {
			if (this.image.isError()) {
				String defaultImagePath = "http://www.vendor.example/catalogue/Product-Default.png";
				// When the cart view's defaultImageUrl is set, it replaces the built-in fallback
				// address; the second Image argument, true, loads the replacement in the
				// background.
				if ( this.app.defaultImageUrl != null ) defaultImagePath = this.app.defaultImageUrl.toExternalForm();
				
				this.view.setImage(new Image(defaultImagePath, true));
			}
			else this.view.setImage(this.image);
		}	
    }
}
