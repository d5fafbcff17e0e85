package com.ralrezo;

public final class NamedValue {
	
	private String name;
	private String value;

	public NamedValue() {
	}
	
	public NamedValue(String key, String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
