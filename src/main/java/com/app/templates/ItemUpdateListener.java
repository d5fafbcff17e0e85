/*
 * Callback interface receiving an updated file list together with a composition count.
 */
package com.app.templates;

import java.util.List;

public interface ItemUpdateListener {
	
	public void onUpdate(List files, int compositionCount);

}
