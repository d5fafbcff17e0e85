/*
 * Callback interface with one no-argument method invoked to request a save.
 */
package com.app.templates;

public interface SaveListener {
	
	public void onSave();

}
