package com.fx.thumbnail;

/**
 * Interfaz que define el listener que se activa al seleccionar o deseleccionar un thumbnail.
 */
public interface SelectListener {
	
	/**
	 * Método invocado al seleccionar o deseleccionar un thumbnail.
	 * 
	 * @param thumbnail Thumbnail seleccionado o deseleccionado.
	 * @param add Indica si el thumbnail ha sido seleccionado o no.
	 */
	public void OnSelect(Thumbnail thumbnail, boolean add);
	
}
