package com.fx.thumbnail;

/**
 * Tipos de columnas, y etiqueta descriptiva de cada una.
 */
public enum ColumnType {

	IMAGE("Imagen"),
	NAME("Nombre"),
	COPIES("Copias");
	
	/**
	 * Etiqueta descriptiva.
	 */
	private String label = null;
	
	/**
	 * Constructor.
	 * 
	 * @param label Etiqueta descriptiva del tipo.
	 */
	private ColumnType(String label) {
		this.label = label;
	}
	
	
	@Override
	public final String toString() {
		// Returns the Spanish label, so controls that print the constant show it.
		return this.label;
	}
	
}
