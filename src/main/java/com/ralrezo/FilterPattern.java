package com.ralrezo;

public final class FilterPattern {
	private String name;
	private String basePath;
	private String suffix;
	private String include;
	private String exclude;
		
	public FilterPattern(String name, String basePath, String suffix, String include, String exclude){
		if(include == null && exclude == null)
			throw new IllegalArgumentException("both include and exclude must not be null.");
		this.name = name;
		this.basePath = basePath;
		this.suffix = suffix;
		this.include = include;
		this.exclude = exclude;
	}
	
	public final String getName(){ return this.name; }
	public final String getInclude(){ return this.include; }
	public final String getExclude(){ return this.exclude; }
	public final String getBasePath(){ return this.basePath; }
	public final String getSuffix(){ return this.suffix; }
}
