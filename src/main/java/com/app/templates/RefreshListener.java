/*
 * Callback interface with one no-argument method for a refresh request.
 */
package com.app.templates;

public interface RefreshListener {
	
	public void onRefresh();
}
