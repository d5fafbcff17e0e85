package com.fx.thumbnail;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

final class TextMeasurer {

	private final Text textNode = new Text();

  // Height of the font above the baseline.
  public float ascent;
  // Height of the font below the baseline.
  public float descent;
  

  
  TextMeasurer(Font font) {
	  this.textNode.setFont(font);
		
	  Bounds bounds = this.textNode.getLayoutBounds();
    
    // Layout bounds put the baseline at y 0, so minY is negative above it and is negated to give
    // the ascent.
    this.ascent = (float) -bounds.getMinY();
    this.descent = (float) bounds.getMaxY();
  }

  public float measureWidth(String text) {
	  // One Text node is reused for every measurement.
	  this.textNode.setText(text);
    return (float) this.textNode.getLayoutBounds().getWidth();
  }
  
}
