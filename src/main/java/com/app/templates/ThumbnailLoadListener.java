/*
 * Watches an image's load progress and, when it reaches 1, shows the image unless loading failed,
 * asks the catalogue view to update the item's image view and removes the progress indicator from
 * its pane. The new value is cast to Double, so it must arrive as one.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

final class ThumbnailLoadListener implements ChangeListener {

	private final Image image;
	private final StackPane pane;
	private final ImageView imageView;
	private final CatalogueItem item;
	private final ProgressIndicator indicator;
	private CatalogueView view = null;
	
	ThumbnailLoadListener(CatalogueView view, Image i, ImageView iv, CatalogueItem it, StackPane p, ProgressIndicator pi) {
		this.view = view;
		this.image = i;
		this.imageView = iv;
		this.item = it;
		this.pane = p;
		this.indicator = pi;
	}

	@Override
	public void changed(ObservableValue ov, Object t, Object t1) {
		if (((Double) t1).doubleValue() == 1) {
			if (!image.isError()) {
				imageView.setImage(image);
			}
			
			view.updateItemImage(item, imageView);
			
			pane.getChildren().remove(indicator);
		}
	}
}
