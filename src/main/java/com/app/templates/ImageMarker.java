/*
 * Mutable holder that pairs an image file with a rectangular region and a rotation angle. The file
 * is fixed at construction, while the region and the rotation can be replaced.
 */
package com.app.templates;

import java.io.File;

import javafx.scene.shape.Rectangle;

public final class ImageMarker {
	private File file = null;
	private Rectangle region = null;
	private int rotation = 0;
	
	public ImageMarker(File f, Rectangle r, int angle) {
		file = f;
		region = r;
		rotation = angle;
	}

	public File getFile() {
		return file;
	}

	public Rectangle getRegion() {
		return region;
	}

	public void setRegion(Rectangle rect) {
		region = rect;
	}

	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int angle) {
		rotation = angle;
	}
	
	
}
