package com.ralrezo;

/**
 * Tipo de editor de un producto (atributo 'type' de Editor en el XML de opciones).
 * El orden de las constantes es el orden en que se muestran los editores de un producto.
 */
public enum EditorKind {
	/**
	 * Reordering these constants changes the order in which editors are shown.
	 */
	MODEL3D,
	TEMPLATES,
	COPIES
}
