/*
 * Reacts to changes in a watched list by showing a placeholder pane when the list is empty and the
 * thumbnails box otherwise, then refreshing the copies total label if one exists.
 */
package com.app.templates;

import javafx.collections.ListChangeListener;

final class ContentChangeListener implements ListChangeListener {
	
	private CopiesView owner = null;
	
	ContentChangeListener(CopiesView owner) {
		this.owner = owner;
	}

	@Override
	public void onChanged(Change change) {
		if (change.getList().size() == 0) {
			owner.mainPane.setCenter(owner.createNoImagesPane());
		} else {
			owner.mainPane.setCenter(owner.thumbnailsBox);
		}

		if (owner.copiesTotalLabel != null) {
			owner.copiesTotalLabel.setText("Total: " + owner.countCopies());
		}
	}
}
