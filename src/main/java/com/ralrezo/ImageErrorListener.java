/*
 * Callback with no arguments, run when a file chosen in the dialog fails to load.
 */
package com.ralrezo;

public interface ImageErrorListener {
	public void onImageError();
}
