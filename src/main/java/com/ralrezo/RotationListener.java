/*
 * Callback with no arguments, run at the end of each setRotation call on an image pane.
 */
package com.ralrezo;

public interface RotationListener {
	public void onImageRotated();
}
