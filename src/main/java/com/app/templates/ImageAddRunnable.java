/*
 * Runnable that adds one loaded option file to the task owner's copies view, passing whether that
 * view has a frame size set.
 */
package com.app.templates;

import com.ralrezo.OptionFile;

final class ImageAddRunnable implements Runnable {

	private final OptionFile item;
	
	private ImageLoadTask task = null;
	
	ImageAddRunnable(ImageLoadTask task, OptionFile item) {
		this.task = task;
		this.item = item;
	}

	@Override
	public void run() {
		CopiesView.addLoadedImage(task.owner, item, (task.owner.frameSize != null));		
	}
}
