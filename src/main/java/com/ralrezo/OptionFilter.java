/*
 * Holds one filter rule of a needed option: an id, optional condition, include, exclude and
 * default-value strings, and last and remove flags. NeededOption sets the fields at construction
 * and changes them through the setters when a later definition reuses the same id.
 */
package com.ralrezo;

import java.util.Iterator;
import java.util.List;

public final class OptionFilter {
	
	private String id;
	private String condition;
	private String include;
	private String exclude;
	private String defaultValue;
	private boolean last = false;
	/**
	 * When true, NeededOption.pruneRemoved drops this filter from its option.
	 */
	private boolean remove = false;
	
	public OptionFilter(String id, String condition, String include, String exclude, String defaultValue, boolean last, boolean remove) {
		this.id = id;
		this.condition = condition;
		this.include = include;
		this.exclude = exclude;
		this.defaultValue = defaultValue;
		this.last = last;
		this.remove = remove;
	}

	/**
	 * Returns an empty string for a null id, so the comparison in findById never dereferences
	 * null.
	 */
	public final String getId() {
		if (this.id != null)
			return this.id;
		return "";
	}

	public final String getCondition() {
		return this.condition;
	}
	
	public final void setCondition(String condition) {
		this.condition = condition;
	}
	
	public final String getInclude() {
		return this.include;
	}
	
	public final void setInclude(String include) {
		this.include = include;
	}
	
	public final String getExclude() {
		return this.exclude;
	}
	
	public final void setExclude(String exclude) {
		this.exclude = exclude;
	}
	
	public final String getDefaultValue() {
		return this.defaultValue;
	}
	
	public final void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public final boolean isLast() {
		return this.last;
	}
	
	public final void setLast(boolean last) {
		this.last = last;
	}

	public final boolean isRemove() {
		return this.remove;
	}
	
	public final void setRemove(boolean remove) {
		this.remove = remove;
	}
	
	/**
	 * Returns the first filter in list order whose id equals the given one, or null; a null id
	 * matches nothing.
	 */
	public static OptionFilter findById(String id, List optionFilters) {
		for (Iterator i = optionFilters.iterator(); i.hasNext();) {
			OptionFilter actual = (OptionFilter)i.next();
			if (actual.getId().equals(id))
				return actual;
		}
		return null;
	}
}
