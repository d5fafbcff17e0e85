/*
 * Holds a value and a texture description, both left null when built with the no-argument
 * constructor.
 */
package com.ralrezo;

public final class NamedValue {
	
	private String value;
	private String textureDescription;

	public NamedValue() {
	}
	
	public NamedValue(String key, String value, String textureDescription) {
		this.value = value;
		this.textureDescription = textureDescription;
	}

	public final String getValue() {
		return value;
	}

	public final String getTextureDescription() {
		return textureDescription;
	}
}
