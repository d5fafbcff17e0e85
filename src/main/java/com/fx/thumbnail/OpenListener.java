package com.fx.thumbnail;

/**
 * Interfaz que define el listener que se activa al abrir un thumbnail.
 */
public interface OpenListener {
	
	/**
	 * Método invocado al abrir un thumbnail.
	 * 
	 * @param thumbnail Thumbnail abierto.
	 */
	public void OnOpen(Thumbnail thumbnail);
	
}
