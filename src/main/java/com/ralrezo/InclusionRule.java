package com.ralrezo;

import java.util.ArrayList;
import java.util.List;

/**
 * Regla de inclusión de versiones de un artefacto.
 *
 */
public final class InclusionRule {
	private String groupId;
	private String artifactId;
	private String classifier;
	private String type;
	// patrón compatible con la clase java.util.regex.Pattern; si es null equivale a ".*"
	private String versionPattern;
	
	List entries = new ArrayList();
	
	public InclusionRule(String groupId, String artifactId, String classifier, String type, String versionPattern){
		// se guardan los valores originales
		this.groupId = groupId;		
      	this.artifactId = artifactId;
		this.classifier = classifier;
		this.type = type;
		this.versionPattern = versionPattern;
	}
	
	public final String getGroupId(){ return groupId; }	
	public final String getArtifactId(){ return artifactId; }
	public final String getClassifier(){ return classifier; }
	public final String getType(){ return type; }
	public final String getVersionPattern(){ 
		return (versionPattern != null ? versionPattern : ".*");
	}
}
