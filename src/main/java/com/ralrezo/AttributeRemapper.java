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
	private String destAttribute;
	private String destReplacement;
	
	/**
	 * Crea un remapeador para el atributo indicado
	 * 
	 * @param keyField
	 */
	public AttributeRemapper(String keyField){
		if(keyField == null) throw new IllegalArgumentException("srcAttribute must not be null.");
		this.srcAttribute = keyField;
		this.destAttribute = null;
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
	 * Establece la forma del atributo de destino (según expresión regular) (opcional)
	 * 
	 * @param destAttribute
	 */
	public final void setDestAttribute(String destAttribute){
		this.destAttribute = destAttribute;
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
	public final String mapSrcAttribute(String option){
		return applyRegex(option, srcAttribute, srcReplacement);
	}
	
	/**
	 * Devuelve el atributo de destino, se debe aplicar sobre el valor remapeado del origen
	 * 
	 * @param srcKey
	 * @return
	 */
	public final String mapDestAttribute(String srcKey){
		return applyRegex(srcKey, destAttribute, destReplacement);
	}
}
