/*
 * Holds an include and/or exclude pattern with the parent and sibling identifiers it applies to,
 * stored as given and read back through getters.
 */
package com.ralrezo;

public final class FilterPattern {
	private String parentId;
	private String siblingClass;
	private String siblingId;
	private String include;
	private String exclude;
		
	public FilterPattern(String parentId, String siblingClass, String siblingId, String include, String exclude){
		// At least one of include and exclude must be non-null; the identifiers may be null.
		if(include == null && exclude == null)
			throw new IllegalArgumentException("both include and exclude must not be null.");
		this.parentId = parentId;
		this.siblingClass = siblingClass;
		this.siblingId = siblingId;
		this.include = include;
		this.exclude = exclude;
	}
	
	public final String getParentId(){ return this.parentId; }
	public final String getInclude(){ return this.include; }
	public final String getExclude(){ return this.exclude; }
	public final String getSiblingClass(){ return this.siblingClass; }
	public final String getSiblingId(){ return this.siblingId; }
}
