package com.ralrezo;

import java.util.regex.PatternSyntaxException;

/**
 * adaptación de un elemento considerando una expresión regular para la modificación del mismo
 *
 */
public abstract class RegexRemapper {

	/**
	 * Neither regex nor replacement: input comes back unchanged. Replacement only: it is returned
	 * as is. Regex only: logs an error and returns null. Both: input must be non-null and match
	 * the whole regex, else null, and replaceAll then lets $1 refer to groups. E.g. "AB-12" with
	 * (\w+)-(\d+) and $2 gives "12".
	 */
	protected static String applyRegex(String input, String regex, String replacement){
		if(regex == null && replacement == null) return input;
		if(replacement == null){
			System.err.println("Error: No se ha definido expresión de reemplazo (input '" + input
				+ "', regex '" + regex + "')");
			return null;
		}		
		// Sin expresión, el resultado es el reemplazo
		if(regex == null) return replacement;
		try {
			// la expresión debe coincidir con la cadena completa (java.util.regex.Pattern)
			if(input.matches(regex)){
				return input.replaceAll(regex, replacement);
			} else {
				return null;
			}
		} catch(PatternSyntaxException e){
			// An invalid pattern also yields null, the same as no match.
			System.err.println("Sintaxis de expresión regular incorrecta");
			e.printStackTrace();
			return null;
		}
	}
	
}
