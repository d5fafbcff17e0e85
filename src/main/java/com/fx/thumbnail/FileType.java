package com.fx.thumbnail;

/**
 * Tipo de archivo con etiqueta descriptiva.
 */
public enum FileType {
	
	UNKNOWN("Desconocido"),
	UPLINK("Enlace a padre"),
	FOLDER("Carpeta"),
	JPEG("JPEG"),
	PDF("PDF"),
	IPF("IPF");

	/**
	 * Etiqueta descriptiva.
	 */
	private String label = null;
	
	
	/**
	 * Constructor.
	 * 
	 * @param label Etiqueta descriptiva del tipo.
	 */
	private FileType(String label) {
		this.label = label;
	}
	
	
	/**
	 * Controls and string concatenation show this label instead of the constant name.
	 */
	@Override
	public final String toString() {
		return this.label;
	}
	
}
