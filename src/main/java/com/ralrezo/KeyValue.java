/*
 * Holds a string key and value; getKey returns an empty string instead of a null key.
 */
package com.ralrezo;

public final class KeyValue {
	
	private String key;
	private String value;
	
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public final String getKey() {
		return this.key != null ? this.key : "";
	}

	public final String getValue() {
		return this.value;
	}
}
