/*
 * Background task that wraps each selected file as an OptionFile and queues its addition to the
 * copies view on the FX thread, reporting progress once per file. After the loop, if any files
 * were given, it shows the thumbnails box, stores the first file's folder as the initial directory
 * and marks the view modified.
 */
package com.app.templates;

import java.io.File;
import java.util.List;

import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.OptionFile;
import javafx.concurrent.Task;

final class ImageLoadTask extends Task {
	
	private final List files;
	
	CopiesView owner;
	
	ImageLoadTask(CopiesView owner, List files) {
		this.owner = owner;
		this.files = files;
	}
	
	@Override
	protected Object call() {
		updateMessage("Cargando imágenes...");
		updateProgress(0, 0);

		int size = files.size();
		for (int i = 0; i < size; i++) {
			updateProgress(i, size);
			OptionFile im = new OptionFile(((File) files.get(i)).getAbsolutePath(), 1);

			FxProgressDialog.runOnFxThread(new ImageAddRunnable(this, im));
		}

		updateMessage("Actualizando...");
		if (!files.isEmpty()) {
			FxProgressDialog.runOnFxThread(() -> {
				owner.mainPane.setCenter(owner.thumbnailsBox);

				owner.initialDirectory = ((File) files.get(0)).getParentFile();
				CopiesView.markModifiedFor(owner, true);
			});
		}
	
		return true;
	}
}
