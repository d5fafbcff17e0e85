package com.fx.thumbnail;

/**
 * Interfaz que define el listener que se activa al ejecutarse la acción de arrastrar y soltar ficheros.
 */
public interface DropListener {
	
	/**
	 * Método invocado al arrastar y soltar el fichero sobre otro thumbnail.
	 * 
	 * @param source Ruta del fichero origen.
	 * @param target Ruta del fichero destino.
	 */
	public void OnDrop(String source, String target);
	
}
