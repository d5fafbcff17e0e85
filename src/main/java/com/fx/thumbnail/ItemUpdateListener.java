package com.fx.thumbnail;

/**
 * Interfaz para implementar si se actualiza algún elemento del thumbail.
 */
public interface ItemUpdateListener {
	
	/**
	 * Método invocado al actualizar algún elemento del thumnail.
	 * 
	 * @param thumbnail Thumbnail actualizado.
	 * @param type Tipo de elemento del thumnail actualizado.
	 */
	public void OnUpdate(Thumbnail thumbnail, ColumnType type);
	
}
