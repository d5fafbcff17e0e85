package com.zenveza.tuple;

/**
 * Fuente de un texto de plantilla: nombre, tamaño en puntos y estilo (0 normal, 1 negrita, 2 cursiva, 3 ambas).
 */
public final class FillPattern {

	private final String name;
	private final int size;
	private final int style;

	/**
	 * Values are stored as given; style is not checked against the 0 to 3 range.
	 */
	public FillPattern(final String name, final int size, final int style) {
		this.name = name;
		this.size = size;
		this.style = style;
	}

	public final String getName() {
		return name;
	}

	public final int getSize() {
		return size;
	}

	public final int getStyle() {
		return style;
	}
}
