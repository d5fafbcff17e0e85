package com.ralrezo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.download.XmlDocument;
import org.w3c.dom.Node;

/**
 * <p>Representa un atributo de producto.</p>
 * 
 * <p>Se mantiene una lista de texturas compatibles en la propiedad {@link #textures}.</p>
 *
 */
public final class ProductAttribute {
	
	private String id = null;
	private String description = null;
	private String value;
	private String textureDescription;
	private List textures = new ArrayList();
	private List filteredTextures = new ArrayList();
	private List includePatterns = new ArrayList();
	private List excludePatterns = new ArrayList();
	private List compatibleIncludes = new ArrayList();
	private List compatibleExcludes = new ArrayList();

	static {
		new ArrayList();
	}
	
	private ProductAttribute(String id, String value) {
		this.id = id;
		this.value = value;
	}
	
	public final String getId() {
		return this.id;
	}
	
	public final String getValue() {
		return this.value;
	}
	
	public final void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * The group id is the part before the first "_", so "AB_12" is looked up in group "AB". A
	 * value without "_" leaves textureDescription null.
	 */
	public final void setValueAndResolveTexture(String value, XmlDocument source) {
		
		this.value = value;
		this.textureDescription = null;
		
		if (value != null && value.contains("_")) {
			
			// Sacamos el prefijo de la textura para buscar su grupo
			String groupId = value.substring(0, value.indexOf("_"));
			String groupPath = "/LabConfig/EditorData/TextureGroups/Group";
			Node groupNode = source.findNodeInPath(groupPath, groupId, null);
			if (groupNode != null) {
				Node textureNode = source.findNodeInPath("/Textures/Texture", value, groupNode);
				this.textureDescription = source.getAttribute(textureNode, "description");
			}
		}
	}
	
	public final String getDescription() {
		return this.description;
	}
	
	public final String getTextureDescription() {
		return this.textureDescription;
	}
	
	public final void setTextureDescription(String textureDescription) {
		this.textureDescription = textureDescription;
	}
	
	public final List getTextures() {
		return this.textures;
	}
	
	/**
	 * Group ids come in order of first appearance, without duplicates. Every texture id must
	 * contain "_", or substring gets index -1 and throws.
	 */
	public final List getGroupIds() {

		List result = new ArrayList();
		
		for (String texture : (List<String>) this.textures) {
			String groupId = texture.substring(0, texture.indexOf("_"));
			if (result.contains(groupId) == false)
				result.add(groupId);
		}

		return result;
	}
	
	public final List getTexturesInGroup(String groupId) {

		List result = new ArrayList();
		
		// The appended "_" keeps group "A" from matching textures of group "AB".
		for (String texture : (List<String>) this.textures)
			if (texture.startsWith(groupId + "_"))
				result.add(texture);

		return result;
	}
	
	public final List getFilteredTextures() {
		return this.filteredTextures;
	}
	
	private void addIncludePattern(String pattern) {
		this.includePatterns.add(pattern);
	}
	
	/**
	 * <p>Actualiza el valor de {@link #value} en función del {@link Product} al que este asociado. Calcula las {@link #textures}
	 * disponibles para este {@link Product} y las {@link #filteredTextures}.</p>
	 */
	public final void refresh(XmlDocument source, Product parent) {
		
		// Placeholders are expanded first, so the fallback check below compares the final value
		// against the compatible textures. filteredTextures are derived only after that.
		if (this.value != null) {

			// Vemos si el value del atributo contiene tokens de producto, y los reemplazamos.
			String newValue = ProductOrder.expandPlaceholders(this.value, parent, source);
			if (newValue != null && this.value.equals(newValue) == false) {
				this.value = newValue;
				
				// Recargamos la description del atributo y la de la textura seleccionada.
				ProductAttribute.loadAttributeInfo(this, source);
			}
		}
		
		// Recalculamos las texturas disponibles para el atributo en este producto,
		// recorriendo todos los TextureGroup y sus texturas.
		List newTextures = new ArrayList();
		String include = null;
		String exclude = null;
		Map patterns = null;
		boolean compatibleAttribute = false;
		boolean compatibleProduct = false;
		String hidden = null;
		
		// Nivel TextureGroup
		for (Node groupNode : source.selectNodes("/LabConfig/EditorData/TextureGroups/Group", (Node) null)) {
			
			// CompatibleAttributes y CompatibleProducts del TextureGroup
			patterns = ProductAttribute.collectPatterns(source, groupNode, "CompatibleAttributes");
			include = (String)patterns.get("include");
			exclude = (String)patterns.get("exclude");
			patterns = ProductAttribute.collectPatterns(source, groupNode, "CompatibleProducts");
			String includeProducts = (String)patterns.get("include");
			String excludeProducts = (String)patterns.get("exclude");
			// A null pattern means no restriction. String.matches must match the whole id, so "A"
			// does not accept "AB".
			compatibleAttribute = ((include == null || this.id.matches(include))
				&& (includeProducts == null || parent.getId().matches(includeProducts))
				&& (exclude == null || !this.id.matches(exclude))
				&& (excludeProducts == null || !parent.getId().matches(excludeProducts)));
			
			// A texture is offered only if both its group and the texture itself accept this
			// attribute and this product.
			if (compatibleAttribute) {
			
				// Nivel Texture dentro de TextureGroup
				for (Node textureNode : source.selectNodes("/Textures/Texture", groupNode)) {
					
					// CompatibleAttributes y CompatibleProducts de la Texture
					patterns = ProductAttribute.collectPatterns(source, textureNode, "CompatibleAttributes");
					include = (String)patterns.get("include");
					exclude = (String)patterns.get("exclude");
					patterns = ProductAttribute.collectPatterns(source, textureNode, "CompatibleProducts");
					String includeProductsTexture = (String)patterns.get("include");
					String excludeProductsTexture = (String)patterns.get("exclude");
					compatibleProduct = ((include == null || this.id.matches(include))
						&& (includeProductsTexture == null || parent.getId().matches(includeProductsTexture))
						&& (exclude == null || !this.id.matches(exclude))
						&& (excludeProductsTexture == null || !parent.getId().matches(excludeProductsTexture)));
					
					if (compatibleProduct) {

						// No es posible seleccionar texturas "hidden"
						hidden = source.getAttribute(textureNode, "hidden");
						// Only a value that parses as true hides the texture.
						if (hidden != null && Boolean.parseBoolean(hidden))
							continue;
						
						newTextures.add(source.getAttribute(textureNode, "id"));
					}
				}
			}
		}
		
		// Dejamos solo las texturas que cumplan los include de CompatibleTextures
		this.textures = newTextures;
		// Each include is applied in turn, so a texture must match all of them, not just one.
		for (String compatibleInclude : (List<String>) this.compatibleIncludes) {
			compatibleInclude = ProductOrder.expandPlaceholders(compatibleInclude, parent, source);
			ProductAttribute.filterMatches(this.textures, compatibleInclude, false);
		}
		
		// restamos las excluidas a las calculadas anteriormente
		for (String compatibleExclude : (List<String>) this.compatibleExcludes) {
			compatibleExclude = ProductOrder.expandPlaceholders(compatibleExclude, parent, source);
			this.remove(this.textures, compatibleExclude);
		}

		// Si la textura seleccionada no esta en las compatibles, se selecciona la primera textura
		if (this.textures.size() > 0 && this.textures.contains(this.value) == false) {
			this.value = (String)this.textures.get(0);
			ProductAttribute.loadAttributeInfo(this, source);
		}
		
		// Calculamos filteredTextures con los patrones include de RecommendedTextures,
		// y quitamos las que cumplan los patrones exclude
		this.filteredTextures = new ArrayList();
		String pattern = null;
		// A texture that matches several include patterns is added once per pattern.
		for (String texture : (List<String>) this.textures)
			for (Iterator j = this.includePatterns.iterator(); j.hasNext();) {
				pattern = (String)j.next();
				pattern = ProductOrder.expandPlaceholders(pattern, parent, source);
				if (texture.matches(pattern))
					this.filteredTextures.add(texture);
			}
		
		for (Iterator i = this.excludePatterns.iterator(); i.hasNext();) {
			
			pattern = (String)i.next();
			pattern = ProductOrder.expandPlaceholders(pattern, parent, source);
			// remove deletes every occurrence of a matching texture.
			this.remove(this.filteredTextures, pattern);
		}
	}
	
	private void remove(List list, String pattern) {
		filterMatches(list, pattern, true);
	}

	/**
	 * With excludeMatches true the matching entries are removed; with false only the matching ones
	 * are kept.
	 */
	private static void filterMatches(List list, String pattern, boolean excludeMatches) {

		String actual = null;
		
		Iterator i = list.iterator();
		while (i.hasNext()) {
			actual = (String)i.next();
			if (excludeMatches && actual.matches(pattern) || !excludeMatches && !actual.matches(pattern))
				i.remove();
		}
	}

	/**
	 * <p>Devuelve los patrones include y exclude indicados en la lista de nodos con el nombre proporcionado.</p>
	 */
	private static Map collectPatterns(XmlDocument source, Node parent, String nodeName) {

		// Values from several nodes are joined with "|": includes "A.*" and "B" give "A.*|B". Both
		// keys are always present, and are null when no node sets them.
		String include = null;
		String exclude = null;
		String currentInclude = null;
		String currentExclude = null;
		
		List<Node> nodes = source.selectNodes("/" + nodeName, parent);
		for (Node node : nodes) {
			
			currentInclude = source.getAttribute(node, "include");
			if (currentInclude != null)
				include = include == null ? currentInclude : include.concat("|").concat(currentInclude);
			currentExclude = source.getAttribute(node, "exclude");
			if (currentExclude != null)
				exclude = exclude == null ? currentExclude : exclude.concat("|").concat(currentExclude);
		}
		
		Map result = new HashMap();
		result.put("include", include);
		result.put("exclude", exclude);
		
		return result;
	}
	
	/**
	 * Logs and returns null when the source, the node, the id or the value is missing or blank.
	 * The value itself is kept untrimmed.
	 */
	public static ProductAttribute parse(XmlDocument source, Node node) {
		
		if (source == null) {
			System.err.println("[ProductAttribute.getInstance] Documento XML de opciones es null.");
			return null;
		}
		
		if (node == null) {
			System.err.println("[ProductAttribute.getInstance] Nodo es null");
			return null;
		}
		
		String id = source.getAttribute(node, "id");
		String value = source.getAttribute(node, "value");
		
		if (id == null || id.trim().isEmpty()) {
			System.err.println("[ProductAttribute.getInstance] Atributo con 'id' inválido: " + id);
			return null;
		}
		
		// Removemos el espacio en blanco del inicio y final sólo para comprobar si está vacío, no
		// para substituir el valor del 'value'.
		if (value == null || value.trim().isEmpty()) {
			System.err.println("[ProductAttribute.getInstance] Atributo con 'value' inválido: " + value);
			return null;
		}
		
		ProductAttribute dummy = new ProductAttribute(id, value);
		ProductAttribute.loadAttributeInfo(dummy, source);
		boolean found = false;
		
		for (Node child : source.selectNodes("/RecommendedTextures", node)) {
			
			String include = source.getAttribute(child, "include");
			if (include != null) {
				dummy.addIncludePattern(include);
				found = true;
			}
			String exclude = source.getAttribute(child, "exclude");
			if (exclude != null)
				dummy.excludePatterns.add(exclude);
		}
		
		// Without any RecommendedTextures include, textures of the value's group are recommended:
		// "AB_12" gives "AB_.*". A value without "_" is used whole.
		if (!found)
			dummy.addIncludePattern(value.split("_")[0] + "_.*");
		
		// Cargamos los filtros de CompatibleTextures
		for (Node child : source.selectNodes("/CompatibleTextures", node)) {
			
			String include = source.getAttribute(child, "include");
			if (include != null)
				dummy.compatibleIncludes.add(include);
			
			String exclude = source.getAttribute(child, "exclude");
			if (exclude != null)
				dummy.compatibleExcludes.add(exclude);
		}
		
		return dummy;
	}
	
	/**
	 * <p>Carga la 'description' del atributo y la de su textura seleccionada en el atributo
	 * proporcionado por el parámetro 'dummy'.</p> 
	 */
	private static void loadAttributeInfo(ProductAttribute dummy, XmlDocument source) {
		
		Node attributeNode = source.findNodeInPath("/LabConfig/EditorData/Attributes/AttributeNode", dummy.id, null);
		// If no AttributeNode matches, the description keeps its previous value.
		if (attributeNode != null)
			dummy.description = source.getAttribute(attributeNode, "description");
		// Texture nodes are matched by id alone and the first match wins. When none matches,
		// textureDescription is left as it was.
		List textureNodes = source.getNodesByTagName("Texture");
		Node textureNode;
		String textureId;
		for (Iterator i = textureNodes.iterator(); i.hasNext();) {

			textureNode = (Node)i.next();
			textureId = source.getAttribute(textureNode, "id");
			
			if (dummy.value.equals(textureId)) {
				
				dummy.textureDescription = source.getAttribute(textureNode, "description");
				
				break;
			}
		}
	}
}
