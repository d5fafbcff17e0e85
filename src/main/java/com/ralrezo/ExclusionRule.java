package com.ralrezo;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <dependency>
 *   <groupId>dom4j</groupId>
 *   <artifactId>dom4j</artifactId>
 *   <exclusions>
 *     <exclusion>
 *       <groupId>xml-apis</groupId>
 *       <artifactId>xml-apis</artifactId>
 *     </exclusion>
 *     <exclusion>
 *       <groupId>pull-parser</groupId>
 *       <artifactId>pull-parser</artifactId>
 *     </exclusion>
 *   </exclusions>
 * </dependency>
 */
public final class ExclusionRule {
	private String groupId;
	private String artifactId;
	private String classifier;
	private String type;
	// patrón compatible con la clase java.util.regex.Pattern; si es null equivale a ".*"
	private String versionPattern;

	List entries = new ArrayList();
	
	public ExclusionRule(String groupId, String artifactId, String classifier, String type, String versionPattern){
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
