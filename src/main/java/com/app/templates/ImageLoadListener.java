/*
 * Completes a background image load shown in a stack pane. When the load finishes it shows the
 * image, or on error hands the key and view to the cart view's loadProductImage, and then removes
 * the spinner.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

final class ImageLoadListener implements ChangeListener {
	private CartView app;
	
	private final Image image;
	private final String key;
	private final ImageView view;
	private final StackPane container;
	
	ImageLoadListener(CartView cartView, Image image, String key, ImageView view, StackPane container) {
		this.app = cartView;
		
		this.image = image;
		this.key = key;
		this.view = view;
		this.container = container;
    }
	
    @Override
	public final void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
		Number progress = (Number) newValue;
		// Only full completion, exactly 1, acts. The spinner is taken as child index 1 and is
		// removed only when the container holds exactly three children, so a later completion with
		// two children removes nothing.
		if (progress.doubleValue() == 1) {
			if (this.image.isError()) this.app.loadProductImage(this.key, this.view);
			else this.view.setImage(this.image);
			
			//Eliminamos el spinner
			if ( this.container.getChildren().size() == 3 ) this.container.getChildren().remove(1);
		}	
    }
}
