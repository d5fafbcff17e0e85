/*
 * Callback that receives each file just loaded into an image pane.
 */
package com.ralrezo;

import java.io.File;

public interface ImageChangeListener {
	public void onImageChanged(File file);
}
