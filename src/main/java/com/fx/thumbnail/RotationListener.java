package com.fx.thumbnail;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;

import com.download.image.info.ImageInfo;

/**
 * Rotacion : Cuando el thumbnail este cargado rotará
 */
final class RotationListener implements ChangeListener {
	
	/**
	 * Thumbnail a observar.
	 */
	private Thumbnail currentThumbnail;
	
	/**
	 * Información de la imagen con su orientación.
	 */
	private final ImageInfo orientationSource;
	
	/**
	 * Constructor.
	 * 
	 * @param currentThumbnail Thumbnail a observar.
	 * @param orientationSource Información de la imagen con su orientación.
	 */
	RotationListener(Thumbnail currentThumbnail, ImageInfo orientationSource) {
		this.currentThumbnail = currentThumbnail;
		this.orientationSource = orientationSource;
	}
	
	
	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
		// Expects a progress value. 1.0 means the image has finished loading, whether or not it
		// failed.
		Number num = (Number) newValue;
		
		if (num.doubleValue() == 1.0) {
			if (this.currentThumbnail.image.isError()) {
				System.err.println("*** FXThumbnail Load ERROR: "+ this.currentThumbnail.file.getName());
				// A failed image is replaced with the JPEG icon and is not rotated.
				this.currentThumbnail.image = (Image) this.currentThumbnail.icons.get(FileType.JPEG);
			} else {
				Thumbnail.enablePrintMode(this.currentThumbnail, true);
				
				// Angles are in degrees. Any other orientation leaves rotation unchanged.
				switch (this.orientationSource.getOrientation()) {
					case RIGHT:
						this.currentThumbnail.rotation = -90;
						break;
					case LEFT:
						this.currentThumbnail.rotation = 90;
						break;
					case DOWN:
						this.currentThumbnail.rotation = 180;
						break;
					default:
						break;
				}
			}
			
			Thumbnail.finishLoading(currentThumbnail, false);
			Thumbnail.refresh(currentThumbnail);
		}
		
	}

	
	
}
