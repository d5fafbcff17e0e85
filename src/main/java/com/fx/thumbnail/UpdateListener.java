package com.fx.thumbnail;

/**
 * Interfaz que define el listener que se activa al actualizarse el slider.
 */
public interface UpdateListener {

	/**
	 * Método invocado al actualizarse el slider.
	 */
	public void onUpdate();
	
}
