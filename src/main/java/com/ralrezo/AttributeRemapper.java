package com.ralrezo;

/**
 * Controla la replicación de un atributo de un producto, pudiendo modificar su valor
 * mediante expresiones regulares. OptionRemapper hace lo mismo para las opciones.
 * 
 *
 */
public final class AttributeRemapper extends RegexRemapper {

	private String srcAttribute;
	private String srcReplacement;
	private String srcTexture;
	private String destReplacement;
	
	/**
	 * Crea un remapeador para el atributo indicado
	 * 
	 * @param keyField
	 */
	public AttributeRemapper(String keyField){
		// The key is always used as the regex in mapAttribute, so it cannot be null.
		if(keyField == null) throw new IllegalArgumentException("srcAttribute must not be null.");
		this.srcAttribute = keyField;
		this.srcTexture = null;
		this.srcReplacement = null;
		this.destReplacement = null;
	}
	
	/**
	 * Modifica el atributo de origen (opcional)
	 * 
	 * @param srcReplacement
	 */
	public final void setSrcReplacement(String srcReplacement){
		this.srcReplacement = srcReplacement;
	}

	/**
	 * Establece el patrón de la textura de origen (opcional)
	 * 
	 * @param srcTexture
	 */
	public final void setSrcTexture(String srcTexture){
		this.srcTexture = srcTexture;
	}

	/**
	 * Establece la forma del atributo de destino (opcional)
	 * 
	 * @param destReplacement
	 */
	public final void setDestReplacement(String destReplacement){
		this.destReplacement = destReplacement;
	}

	/**
	 * Devuelve el atributo original, null si no queremos usarlo (según remapper)
	 * 
	 * @param option
	 * @return
	 */
	public final String mapAttribute(String option){
		// srcAttribute is never null, so without setSrcReplacement this logs an error and returns
		// null. The whole attribute must match the key pattern.
		return applyRegex(option, srcAttribute, srcReplacement);
	}
	
	/**
	 * Devuelve el atributo de destino, se debe aplicar sobre el valor remapeado del origen
	 * 
	 * @param srcKey
	 * @return
	 */
	public final String mapTexture(String srcKey){
		// With neither srcTexture nor destReplacement set, srcKey comes back unchanged. With only
		// destReplacement set, that fixed value is returned for any key.
		return applyRegex(srcKey, srcTexture, destReplacement);
	}
}
