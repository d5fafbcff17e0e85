/*
 * Callback interface notified with the thumbnail whose image is to be edited.
 */
package com.app.templates;

import com.fx.thumbnail.Thumbnail;

public interface ImageEditListener {
	
	public void onImageEdit(Thumbnail item);

}
