/*
 * Redraws the image editor whenever the observed value changes, and ignores both the old and the
 * new values.
 */
package com.app.templates;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class EditorChangeListener implements ChangeListener {
	private ImageEditorView editor = null;
	
	EditorChangeListener(ImageEditorView editor) {
		this.editor = editor;
	}
	
	@Override
	public void changed(ObservableValue ov, Object t, Object t1) {
		editor.redraw();
	}
}
