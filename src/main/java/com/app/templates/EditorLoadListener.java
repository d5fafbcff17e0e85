/*
 * Watches a load progress value and, when it reaches exactly 1, logs any image load error and then
 * calls the editor's loaded callback in either case.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class EditorLoadListener implements ChangeListener {

	private ImageEditorView editor = null;

	EditorLoadListener(ImageEditorView editor) {
		this.editor = editor;
	}

	@Override
	public void changed(ObservableValue ov, Object t, Object t1) {
		double d = ((Number) t1).doubleValue();
		if (d == 1) {
			if (editor.image.isError()) {
				System.err.println("*** ImageEditor Load ERROR: " + editor.imageFile.getName());
			}

			editor.onImageLoaded();
		}
	}
}
