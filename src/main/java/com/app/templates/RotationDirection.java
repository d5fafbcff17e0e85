/*
 * Clockwise and counterclockwise rotation choices whose toString returns a Spanish display label.
 */
package com.app.templates;

public enum RotationDirection {
	
	CW("En el sentido de las agujas del reloj"),
	CCW("Sentido contrario a las agujar del reloj");

	private String label = "";

	private RotationDirection(String text) {
		label = text;
	}

	@Override
	public String toString() {
		return label;
	}
}
