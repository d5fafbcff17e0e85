package com.ralrezo;

import java.util.ArrayList;
import java.util.List;

/**
 * Herencia de atributos de otros productos (Inheritance/InheritAttributes de una clase de producto).
 */
public final class ExclusionRule {
	/**
	 * No argument is checked on construction, so any getter but getAttributePattern may return
	 * null.
	 */
	private String productId;
	private String parentId;
	private String siblingClass;
	private String siblingId;
	// patrón compatible con la clase java.util.regex.Pattern; si es null equivale a ".*"
	private String attributePattern;

	List entries = new ArrayList();
	
	public ExclusionRule(String productId, String parentId, String siblingClass, String siblingId, String attributePattern){
		// se guardan los valores originales
		this.productId = productId;		
      	this.parentId = parentId;
		this.siblingClass = siblingClass;
		this.siblingId = siblingId;
		this.attributePattern = attributePattern;
	}
	
	public final String getProductId(){ return productId; }	
	public final String getParentId(){ return parentId; }
	public final String getSiblingClass(){ return siblingClass; }
	public final String getSiblingId(){ return siblingId; }
	public final String getAttributePattern(){ 
		// A null pattern is reported as ".*", which matches every attribute name, so callers
		// always get a usable pattern.
		return (attributePattern != null ? attributePattern : ".*");
	}
}
