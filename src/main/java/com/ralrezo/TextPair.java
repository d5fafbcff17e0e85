/*
 * Pairs a type with content text; both getters return an empty string in place of null.
 */
package com.ralrezo;

public final class TextPair {
	
	private String type;
	private String content;
	
	public TextPair(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public final String getType() {
		return this.type != null ? this.type : "";
	}

	public final String getContent() {
		return this.content != null ? this.content : "";
	}
}
