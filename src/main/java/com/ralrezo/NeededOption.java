/*
 * Builds a tree of needed options from XML nodes and merges repeated definitions into it; each
 * option has its own filters and child options. loadNeededOptions reads the NeededOption elements
 * under a parent node and checks each id against the product option list. It then inserts a new
 * option at a requested position, or updates the existing one with the same id, before loading
 * that option's filters and recursing into its children. Options and filters flagged for removal
 * stay in the tree until pruneRemoved is called, so a later definition can still change the flag
 * before pruning. findById, findByIdRecursive and isHidden query the resulting lists.
 */
package com.ralrezo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.download.XmlDocument;
import org.w3c.dom.Node;

/**
 * Representa una opción necesaria y sus hijas, con otras opciones condicionales seleccionadas.
 *	
 */
public final class NeededOption {
	
	private String id;
	private String condition;
	private String description;
	private boolean hidden = false;
	/**
	 * Child NeededOption objects, filled by the recursive call in loadNeededOptions.
	 */
	private List children = new ArrayList();
	private List filters = new ArrayList();
	/**
	 * Marks the option for deletion by pruneRemoved; a later merge overwrites it, unlike hidden,
	 * which a merge can only turn on.
	 */
	private boolean remove = false;
	
	/**
	 * Only loadNeededOptions creates instances, and it assigns description right after
	 * construction.
	 */
	private NeededOption(String id, String condition, boolean remove, boolean hidden) {
		this.id = id;
		this.condition = condition;
		this.remove = remove;
		this.hidden = hidden;
	}
	
	public final String getId() {
		if (this.id == null)
			return "";
		return this.id;
	}

	public final String getCondition() {
		return this.condition;
	}
	
	public final void setCondition(String condition) {
		this.condition = condition;
	}
	
	/**
	 * Falls back to the id when the matching ProductOption node had no description attribute.
	 */
	public final String getDescription() {
		if (this.description != null)
			return this.description;
		return this.id;
	}

	final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final List getChildren() {
		return this.children;
	}

	public final List getFilters() {
		return this.filters;
	}
	
	/**
	 * Replaces the first filter with the same id while keeping its position, or appends when none
	 * matches. Example: with [a, b, c] and a new b, adding at 1 gives [a, b', b, c], and removing
	 * index 2 leaves [a, b', c].
	 */
	private void addOrReplaceFilter(OptionFilter filter) {
		
		OptionFilter actual = null;
		int index = -1;
		for (int i = 0; i < this.filters.size(); i++) {
			actual = (OptionFilter)this.filters.get(i);
			if (actual.getId().equals(filter.getId())) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			this.filters.add(index, filter);
			this.filters.remove(index + 1);
		} else
			this.filters.add(filter);
	}

	public final boolean isRemove() {
		return this.remove;
	}
	
	/**
	 * Reads the OptionFilter child elements of parent into this option's filters, creating new
	 * ones or updating those whose id is already present.
	 */
	private void loadOptionFilters(XmlDocument source, Node parent) {
		
		List<Node> nodes = source.selectNodes("/OptionFilter", parent);
		
		for (Node node : nodes) {
			
			String id = source.getAttribute(node, "id");
			if (id == null) {
				System.err.println("[NeededOption.loadOptionFilters] OptionFilter sin atributo 'id'. NeededOption id=" + this.getId());
				continue;
			}
			
			String condition = source.getAttribute(node, "condition");
			String include = source.getAttribute(node, "include");
			String exclude = source.getAttribute(node, "exclude");
			String defaultValue = source.getAttribute(node, "defaultValue");
			boolean remove = Boolean.parseBoolean(source.getAttributeOrDefault(node, "remove", "false"));
			boolean last = Boolean.parseBoolean(source.getAttributeOrDefault(node, "last", "false"));
			
			OptionFilter filter = OptionFilter.findById(id, this.filters);
			if (filter == null) {
				// A new filter must carry include, exclude, defaultValue or remove=true; otherwise
				// it is reported and skipped.
				if (include == null && exclude == null && defaultValue == null && !remove) {
					System.err.println("[NeededOption.loadOptionFilters] OptionFilter sin atributo 'include', 'exclude', 'defaultValue' ni 'remove'. " +
							"NeededOption '" + this.getId() + "', OptionFilter '" + id + "'");
					continue;
				}
				
				filter = new OptionFilter(id, condition, include, exclude, defaultValue, last, remove);
				this.addOrReplaceFilter(filter);
			} else {
				// Merge rule: an absent attribute keeps the previous value, and an empty attribute
				// clears it to null.
				if (condition != null)
					filter.setCondition(condition.isEmpty() ? null : condition);
				if (include != null)
					filter.setInclude(include.isEmpty() ? null : include);
				if (exclude != null)
					filter.setExclude(exclude.isEmpty() ? null : exclude);
				if (defaultValue != null)
					filter.setDefaultValue(defaultValue.isEmpty() ? null : defaultValue);
				// last and remove are overwritten on every redefinition, so omitting them resets
				// both to false.
				filter.setLast(last);
				filter.setRemove(remove);
			}
		}
	}
	
	/**
	 * Merges by id only within the given list, because findById is not recursive, so the same id
	 * under different parents yields separate options.
	 */
	public static void loadNeededOptions(XmlDocument source, Node parent, List options) {
		
		List<Node> nodes = source.selectNodes("/NeededOption", parent);
		
		for (Node node : nodes) {
			
			String id = source.getAttribute(node, "id");
			if (id == null) {
				// The parent's id is read only for the error message.
				id = source.getAttribute(parent, "id");
				System.err.println("[NeededOption.loadNeededOptions] NeededOption sin atributo 'id'. Parent id=" + id);
				continue;
			}
			
			String productOptionPath = "/LabConfig/EditorData/ProductOptions/ProductOption";
			// The id must name a ProductOption in the editor data, and that node's description
			// becomes the option's description.
			Node productOptionNode = source.findNodeInPath(productOptionPath, id, null);
			if (productOptionNode == null) {
				System.err.println("[NeededOption.loadNeededOptions] NeededOption con identificador inválido. id='" + id + "'");
				continue;
			}
			
			String description = source.getAttribute(productOptionNode, "description");
			// parseBoolean returns false for null, so a missing hide or remove attribute means
			// false.
			boolean hide = Boolean.parseBoolean(source.getAttribute(node, "hide"));
			String condition = source.getAttribute(node, "condition");
			boolean remove = Boolean.parseBoolean(source.getAttribute(node, "remove"));
			String position = source.getAttribute(node, "position");
			
			NeededOption option = NeededOption.findById(id, options);
			if (option == null) {
				option = new NeededOption(id, condition, remove, hide);
				option.description = description;
				// position picks the insertion index; an unparsable, negative or too large value
				// appends. Example: with 3 options, position 1 inserts before the second, and
				// position 7 becomes index 3.
				int index = -1;
				if (position != null) {
					try {
						index = Integer.parseInt(position);
					} catch(NumberFormatException nfe) {
						System.err.println("[NeededOption.loadNeededOptions] Invalid position '" + position + "' for NeededOption ".concat(id));
					}
				}
				
				if (index < 0 || index > options.size())
					index = options.size();
				
				options.add(index, option);
			} else {
				// On redefinition, an empty condition clears it and an absent one keeps it, remove
				// is overwritten, and description and position stay unchanged.
				if (condition != null)
					option.condition = condition.isEmpty() ? null : condition;
				option.remove = remove;
				if (hide)
					option.hidden = true;
			}
			
			// Filters and children are loaded for both new and merged options, so a repeated
			// definition can add or update nested entries.
			option.loadOptionFilters(source, node);
			
			NeededOption.loadNeededOptions(source, node, option.children);
		}
	}
	
	/**
	 * Deletes options flagged remove together with their whole subtree, and strips remove-flagged
	 * filters from the options that stay. It should run after all loading, since merges can still
	 * change the flags.
	 */
	public static void pruneRemoved(List options) {
		
		NeededOption option = null;
		for (Iterator i = options.iterator(); i.hasNext();) {
			option = (NeededOption)i.next();
			if (option.remove)
				i.remove();
			else {
				// Eliminamos los filtros que indiquen remove
				OptionFilter filter = null;
				for (Iterator j = option.filters.iterator(); j.hasNext();) {
					filter = (OptionFilter)j.next();
					if (filter.isRemove())
						j.remove();
				}
				NeededOption.pruneRemoved(option.children);
			}
		}
	}
	
	public static NeededOption findById(String id, List options) {
		return findIn(id, options, false);
	}
	
	public static NeededOption findByIdRecursive(String id, List options) {
		return findIn(id, options, true);
	}

	/**
	 * Searches depth-first, testing each option before its children, so the first match in
	 * document order wins; it returns null when nothing matches.
	 */
	private static NeededOption findIn(String id, List options, boolean recursive) {
		
		NeededOption option = null;
		
		for (Iterator i = options.iterator(); i.hasNext();) {
			option = (NeededOption)i.next();
			if (option.getId().equals(id))
				return option;

			if (recursive) {
				NeededOption child = NeededOption.findByIdRecursive(id, option.children);
				if (child != null)
					return child;
			}
		}
		
		return null;
	}
	
	/**
	 * Looks only at the given list, not at children; an absent id gives false.
	 */
	public static boolean isHidden(String id, List options) {
		
		// Si hay varias opciones con el mismo id, prevalece la ultima
		boolean result = false;
		NeededOption option = null;
		for (Iterator i = options.iterator(); i.hasNext();) {
			option = (NeededOption)i.next();
			if (option.getId().equals(id)) {
				result = option.hidden;
			}
		}
		
		return result;
	}
}
