package com.fx.thumbnail;

/**
 * Interfaz que define el listener que se activa al borrar un thumbnail.
 */
public interface RemoveListener {
	
	/**
	 * Método invocado al borrar un thumbnail.
	 * 
	 * @param thumbnail Thumbnail borrado.
	 */
	public void OnRemove(Thumbnail thumbnail);
	
}
