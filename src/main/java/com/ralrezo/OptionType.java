package com.ralrezo;

/**
 * Tipo de una opción de producto. Su clave es la que se escribe en el fichero de pedido
 * y la del atributo 'type' de ProductOption en el XML de opciones.
 */
public enum OptionType {
	COMBO,
	TEXT,
	SPINNER;

	/**
	 * The key is the constant name, so renaming a constant changes the key written to orders.
	 */
	public final String getKey() {
		return name();
	}
}
