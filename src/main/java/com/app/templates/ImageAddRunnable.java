package com.app.templates;

import com.ralrezo.Label2;

final class ImageAddRunnable implements Runnable {

	private final Label2 item;
	
	private ImageLoadTask task = null;
	
	ImageAddRunnable(ImageLoadTask task, Label2 item) {
		this.task = task;
		this.item = item;
	}

	@Override
	public void run() {
		CopiesView.addLoadedImage(task.owner, item, (task.owner.frameSize != null));		
	}
}
