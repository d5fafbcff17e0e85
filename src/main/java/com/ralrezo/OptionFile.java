/*
 * Holds the print settings for one image file: its path, number of copies, rotation angle in
 * degrees, an optional crop rectangle and a border description. Every value is a plain field read
 * and written through accessors, with no checks between them. toString renders the current
 * settings as one line, and clone makes a shallow copy.
 */
package com.ralrezo;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.shape.Rectangle;

public final class OptionFile
{

	private String name = null;
	private int copies = 0;
	private Rectangle frame = null;
	private String borders = null;
	int angle = 0;
	
	public OptionFile()
	{
	    this(null, 0, 0, null, null);
	}

	public OptionFile(String name, int copies)
	{
	    this(name, copies, 0, null, null);
	}

	/**
	 * Both public constructors end here; the new object starts with angle 0 and with no frame or
	 * borders.
	 */
	private OptionFile(String name, int copies, int angle, Rectangle frame, String borders)
	{
	    this.name = name;
	    this.copies = copies;
	    this.angle = 0;
	    this.frame = null;
	    this.borders = null;
	}

	public final String getName()
	{
	    return this.name;
	}
  
	public final void setFrame(Rectangle frame)
	{
		this.frame = frame;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final int getCopies()
	{
	    return this.copies;
	}
	
	public final void setCopies(int copies)
	{
	    this.copies = copies;
	}
	
	public final Rectangle getFrame()
	{
		return frame;
	}
	
	public final void setBorders(String borders)
	{
		this.borders = borders;
	}
	
	public final String getBorders()
	{
		return borders;
	}
	
	public final void setAngle(int angle)
	{
		this.angle = angle;
	}
	
	public final int getAngle()
	{
	    return angle;
	}
	
	/**
	 * Returns only the last path component, so "orders/12/img.jpg" gives "img.jpg"; a null name
	 * makes the File constructor throw NullPointerException.
	 */
	public final String getFileName()
	{
		return new File(this.name).getName();
	}
  
	/**
	 * Frame and borders appear only when set; for name "a.jpg", 2 copies, angle 90 and nothing
	 * else, the result is "(a.jpg, x2, 90º)".
	 */
	@Override
	public final String toString()
	{
	    return "(" + this.name + ", x" + this.copies + ", " + this.angle + "\u00ba" + (this.frame != null ? ", Encuadre={" + this.frame.toString() + "}" : "") + (this.borders != null ? ", Borders=[" + this.borders + "]" : "") + ")";
	}
  
	/**
	 * Shallow copy: the clone holds the same Rectangle instance, so a change made to the frame
	 * through one object shows through the other.
	 */
	@Override
	public final Object clone()
	{
		OptionFile nuevo = new OptionFile();
		
		nuevo.name = this.name;
		nuevo.copies = this.copies;
		nuevo.frame = this.frame;
		nuevo.borders = this.borders;
		nuevo.angle = this.angle;
		
		return nuevo;
	}
	
	/**
	 * Both tables are filled once by the static block below and use the same four string keys.
	 */
	private static Map colorByName = new HashMap();
	private static Map borderWidthByName = new HashMap();
	
	static
	{
		colorByName.put("WHITE", Color.WHITE);
		colorByName.put("16777215", Color.WHITE);
		colorByName.put("BLACK", Color.BLACK);
		colorByName.put("0", Color.BLACK);
		
		borderWidthByName.put("16777215", 0.04);
		borderWidthByName.put("0", 0.04);
		borderWidthByName.put("WHITE", 0.06555555555555556);
		borderWidthByName.put("BLACK", 0.06555555555555556);
	}

}
