package com.ralrezo;

/**
 * Controla la replicación de opciones heredadas, pudiendo modificarlas
 * mediante expresiones regulares.
 * 
 *
 */
public final class OptionRemapper extends RegexRemapper {

	private String srcOption;
	private String srcReplacement;
	private String srcValuePattern;
	private String destReplacement;
	
	/**
	 * Crea un remapeador para la opción indicada
	 * 
	 * @param keyField
	 */
	public OptionRemapper(String keyField){
		// The key is always used as the regex in mapOption, so it cannot be null.
		if(keyField == null) throw new IllegalArgumentException("srcOption must not be null.");
		this.srcOption = keyField;
		this.srcValuePattern = null;
		this.srcReplacement = null;
		this.destReplacement = null;
	}
	
	/**
	 * Establece el patrón del valor de origen (opcional)
	 * (si no se especifica se utilizará la misma opción origen)
	 * 
	 * @param srcValuePattern
	 */
	public final void setSrcValuePattern(String srcValuePattern){
		this.srcValuePattern = srcValuePattern;
	}

	/**
	 * Modifica la opción de origen (opcional)
	 * 
	 * @param srcReplacement
	 */
	public final void setSrcReplacement(String srcReplacement){
		this.srcReplacement = srcReplacement;
	}

	/**
	 * Establece la forma de la opción de destino (opcional)
	 * 
	 * @param destReplacement
	 */
	public final void setDestReplacement(String destReplacement){
		this.destReplacement = destReplacement;
	}

	/**
	 * Devuelve la opción original, null si no queremos usarla (según remapper)
	 * 
	 * @param option
	 * @return
	 */
	public final String mapOption(String option){
		// srcOption is never null, so without setSrcReplacement this logs an error and returns
		// null. The whole option must match the key pattern.
		return applyRegex(option, srcOption, srcReplacement);
	}
	
	/**
	 * Devuelve la opción de destino, se debe aplicar sobre el valor remapeado del origen
	 * 
	 * @param srcKey
	 * @return
	 */
	public final String mapValue(String srcKey){
		// With neither srcValuePattern nor destReplacement set, srcKey comes back unchanged. With
		// only destReplacement set, that fixed value is returned for any key.
		return applyRegex(srcKey, srcValuePattern, destReplacement);
	}
}
