package com.ralrezo;

public final class TextPair {
	
	private String first;
	private String second;
	
	public TextPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public final String getFirst() {
		return this.first != null ? this.first : "";
	}

	public final String getSecond() {
		return this.second != null ? this.second : "";
	}
}
