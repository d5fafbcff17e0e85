package com.app.templates;

import java.io.File;

import javafx.scene.shape.Rectangle;

public final class ImageMarker {
	private File file = null;
	private Rectangle region = null;
	private int index = 0;
	
	public ImageMarker(File f, Rectangle r, int i) {
		file = f;
		region = r;
		index = i;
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

	public int getIndex() {
		return index;
	}
	
	public void setIndex(int i) {
		index = i;
	}
	
	
}
