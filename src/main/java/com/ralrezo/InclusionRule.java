package com.ralrezo;

import java.util.ArrayList;
import java.util.List;

/**
 * Herencia de opciones de otros productos (Inheritance/InheritOptions de una clase de producto).
 *
 */
public final class InclusionRule {
	/**
	 * No argument is checked on construction, so every getter but getOptionPattern may return
	 * null.
	 */
	private String productId;
	private String parentId;
	private String siblingClass;
	private String siblingId;
	// patrón compatible con la clase java.util.regex.Pattern; si es null equivale a ".*"
	private String optionPattern;
	
	List entries = new ArrayList();
	
	public InclusionRule(String productId, String parentId, String siblingClass, String siblingId, String optionPattern){
		// se guardan los valores originales
		this.productId = productId;		
      	this.parentId = parentId;
		this.siblingClass = siblingClass;
		this.siblingId = siblingId;
		this.optionPattern = optionPattern;
	}
	
	public final String getProductId(){ return productId; }	
	public final String getParentId(){ return parentId; }
	public final String getSiblingClass(){ return siblingClass; }
	public final String getSiblingId(){ return siblingId; }
	public final String getOptionPattern(){ 
		// A null pattern becomes ".*", which matches any option name, so callers always get a
		// usable pattern.
		return (optionPattern != null ? optionPattern : ".*");
	}
}
