/*
 * Background task that walks the owner's copies list and queues loading of each entry that has no
 * thumbnail yet, with message and progress updates run on the FX thread. If the progress dialog is
 * closed, the walk stops and the task returns false. Afterwards the owner's jpegOnly flag is set
 * from the first entry's extension: false for pdf or ipf in any letter case, and true otherwise.
 * Then the dialog is closed.
 */
package com.app.templates;

import java.io.File;

import com.download.FileUtils;
import com.fx.thumbnail.FxProgressDialog;
import com.fx.thumbnail.Thumbnail;
import com.ralrezo.OptionFile;
import javafx.concurrent.Task;

final class ImageRefreshTask extends Task {

	private final FxProgressDialog progressDialog;
	
	private CopiesView owner = null;
	
	ImageRefreshTask(CopiesView owner, FxProgressDialog progressDialog) {
		this.owner = owner;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected Object call() {
		int i = 0;
		
		for (OptionFile image: owner.copiesList) {
			if (!progressDialog.isShowing()) {
				return false;
			}
			
			File f = new File(image.getName());

			Thumbnail thumbnail = CopiesView.findThumbnailFor(owner, f);
			if (thumbnail == null) {
				FxProgressDialog.runOnFxThread(() -> {
					updateMessage("Cargando '"
							+ CopiesView.getStrippedName(owner, image.getFileName()) + "' ... ");
				});
				FxProgressDialog.runOnFxThread(() -> {
					CopiesView.addLoadedImage(owner, image, false);
				});
			}

			i++;
			// The counter is copied into a final local because the lambda cannot capture the
			// changing counter.
			final int loaded = i;
			FxProgressDialog.runOnFxThread(() -> {
				updateProgress(loaded, owner.copiesList.size());
			});
		}
		
		// Revisar formato
		if (owner.copiesList != null && owner.copiesList.size() > 0) {
			OptionFile im = owner.copiesList.get(0);
			String extension = FileUtils.getExtension(im.getFileName());
			if (extension.matches("(?i)pdf")) {
				owner.jpegOnly.set(false);
			} else if (extension.matches("(?i)ipf")) {
				owner.jpegOnly.set(false);
			} else {
				owner.jpegOnly.set(true);
			}
		}
		
		FxProgressDialog.runOnFxThread(() -> {
			progressDialog.closeIfShowing();
		});
		
		return true;
	}
}
