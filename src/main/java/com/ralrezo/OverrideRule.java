package com.ralrezo;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Regla que sobreescribe propiedades de las texturas. Define una serie de propiedades - ver {@link #values} -
 * asociadas a la expresión regular {@link #expression}.</p>
 */
public final class OverrideRule {
	
	// Reglas
	private String parentId;
	private String include;
	private String expression;
	
	// Mapeo de propiedades de texturas
	private Map values;

	// Nombres de las propiedades de texturas que reciben valores desde las OverrideRule
	private static final String[] PROPERTY_NAMES = {
		"minUnits",
		"maxUnits",
		"stepUnits",
		"description",
		};
	
	/**
	 * Leaves the expression null. Only the one-argument constructor rejects a null expression.
	 */
	public OverrideRule() {
	}
	
	public OverrideRule(String expression) {
		if (expression == null)
			throw new IllegalArgumentException("La expresión regular editor con la que se esta creando la OverrideRule es null");
		
		this.expression = expression;
	}
	
	public final String getParentId() {
		return this.parentId;
	}

	public final void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public final String getInclude() {
		return this.include;
	}

	public final void setInclude(String include) {
		this.include = include;
	}

	public final String getExpression() {
		return this.expression;
	}

	/**
	 * Null until the first putValue, which creates the map.
	 */
	public final Map getValues() {
		return this.values;
	}
	
	public final void putValue(String key, String value) {
		
		if (this.values == null) {
			this.values = new HashMap();
		}
		
		this.values.put(key, value);
	}
	
	/**
	 * Returns the shared static array itself, so writing into it changes the names for every
	 * caller.
	 */
	public static String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}
}
