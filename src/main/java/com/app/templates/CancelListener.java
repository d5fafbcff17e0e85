/*
 * Callback interface with one no-argument method for reacting to a cancel action.
 */
package com.app.templates;

public interface CancelListener {
	
	public void onCancel();

}
