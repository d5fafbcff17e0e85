package com.ralrezo;

/**
 * Valor seleccionable de una opción de producto (ProductOptionValue en el XML de opciones,
 * o un valor creado al leer un fichero de pedido).
 */
public final class OptionValue {

	private String key;
	private String label;
	private String value;
	private String data;
	private String text;
	private double width = 0d;
	private double height = 0d;

	public OptionValue(String key) {
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	/**
	 * Without a description the key is shown, so the label is only null when the key is.
	 */
	public final String getLabel() {
		return label != null ? label : key;
	}

	final void setLabel(String label) {
		this.label = label;
	}

	// Valor de la opción: el atributo 'value' o, si no hay, la clave
	public final String getValue() {
		if (value != null)
			return value;
		return key != null ? key : "";
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getData() {
		return data;
	}

	final void setData(String data) {
		this.data = data;
	}

	// Texto a mostrar en el carrito: el del pedido antiguo, la descripción o vacío
	public final String getDisplayText() {
		if (text != null)
			return text;
		return label != null ? label : "";
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final double getWidth() {
		return width;
	}

	public final double getHeight() {
		return height;
	}

	final void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Equality goes by key alone, ignoring label, value and size; with a null key a value equals
	 * nothing, not even itself.
	 */
	@Override
	public final boolean equals(Object obj) {
		return obj instanceof OptionValue && key != null && key.equals(((OptionValue)obj).key);
	}

	@Override
	public final int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public final String toString() {
		// Returns null when the key is null.
		return key;
	}
}
