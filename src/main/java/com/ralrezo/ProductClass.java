/*
 * Models a product class read from XML: fromXml builds one from a node and its nested rule
 * elements, and the instance then answers queries about a given Product. Include conditions choose
 * which product ids from the full product list belong to the class, and that list is cached per
 * set of product and pack ids. Inheritance rules copy options and attributes from a parent product
 * or from pack siblings through remapping entries, while override rules rewrite unit limits,
 * descriptions and editor attributes. Pack contents are read as a map from ProductClass to Product
 * whose values may be null.
 */
package com.ralrezo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.download.XmlDocument;
import org.w3c.dom.Node;

public final class ProductClass
{
    /**
     * Required: fromXml rejects nodes without it, and equals and hashCode depend on this value
     * alone.
     */
    private String id;

    /**
     * Can stay null only when remove is true, because fromXml rejects any other node that lacks a
     * description.
     */
    private String description = null;

    private boolean required = false;

    private String condition = null;

    private boolean remove = false;

    /**
     * Taken from the fromXml argument; it sets the default for required and is also what
     * isStandalone reports.
     */
    private boolean complementary;

    /**
     * FilterPattern entries kept in XML order; loadProducts uses only the first one whose product
     * and sibling filters pass.
     */
    private List includeConditions = new ArrayList();

    /**
     * ExclusionRule entries: rules with a parentId serve simple targets, and rules with no
     * parentId but a siblingClass serve pack siblings.
     */
    private List inheritAttributes = new ArrayList();
      
    /**
     * InclusionRule entries, split into scoped and default groups by getScopedOptionInheritances
     * and getDefaultOptionInheritances.
     */
    private List inheritOptions = new ArrayList();

    private List productOverrides = new ArrayList();
      
    private List editorOverrides = new ArrayList();
      
    private List attributeOverrides = new ArrayList();
      
    private List complementProducts = new ArrayList();
      
    private List optionsOverrides = new ArrayList();
  
  /**
   * Kept from fromXml so that loadProducts can query the whole product list at a later time.
   */
  private XmlDocument xmlReader;
  
  /**
   * Ids of the product and of its pack contents at the last load; productIds is rebuilt only when
   * this set changes.
   */
  private Set cachedProductIds;
  
  /**
   * Result of the last loadProducts call, which getProductIds returns as it is.
   */
  private List productIds = new ArrayList();
  
  private ProductClass()
  {
    
  }
  
  /**
   * Returns null, after logging, when the id is missing, or when the description is missing on a
   * node that is not marked remove. required defaults to true for complementary classes and to
   * false otherwise, unless the node sets it. A malformed child rule is logged and skipped, and
   * the rest of the class still loads. All child lists are read through xml.selectNodes with this
   * node as the context.
   */
  public static ProductClass fromXml(XmlDocument xml, Node node, boolean complementary)
  {
      List includeNodes;
      Node ir;
      List productSubprodNodes;
      
      String id = xml.getAttribute(node, "id");
      String description = xml.getAttribute(node, "description");
      String condition = xml.getAttribute(node, "condition");
      // A missing remove attribute, or any value other than "true" in any case, parses as false.
      boolean remove = Boolean.parseBoolean(xml.getAttribute(node, "remove"));
      
  		boolean required = Boolean.parseBoolean(xml.getAttributeOrDefault(node, "required", complementary ? "true" : "false"));
      
  		if (id == null) {
  		    System.err.println("[ProductClass.getInstance] Nodo ProductClass sin atributo 'id'.");
  		    return null;
  		}
  		else if (description == null && remove == false) {
  		    System.err.println("[ProductClass.getInstance] Nodo ProductClass sin atributo 'description'.");
  		    return null;
  		}
  		
  		ProductClass prodClass = new ProductClass();
  		prodClass.xmlReader = xml;
  		prodClass.id = id;
  		
  		prodClass.description = description;
  		prodClass.required = required;
  		prodClass.condition = condition;
  		prodClass.remove = remove;
  		
  		prodClass.complementary = complementary;
  		
  		// Lista de condiciones de inclusión.
  		includeNodes = xml.selectNodes("/IncludedProducts/IncludedProductsCondition", node);
      
  		// A condition with neither include nor exclude is skipped; one that gives only exclude
  		// keeps every product id that does not match it.
  		for (Iterator iterator = includeNodes.iterator(); iterator.hasNext();)
  		{
  		    ir = (Node)iterator.next();
  		
  		    String parentId = xml.getAttribute(ir, "parentId");
  		    String siblingClass = xml.getAttribute(ir, "siblingClass");
  		    String siblingId = xml.getAttribute(ir, "siblingId");
  		    String include = xml.getAttribute(ir, "include");
  		    String exclude = xml.getAttribute(ir, "exclude");
  		
  		    if (include == null && exclude == null)
  		    {
  		        System.err.println("[ProductClass.getInstance] Clase de producto '" + id + "' tiene condición sin especificar filtros.");
  		        continue;
  		    }
      
  		    FilterPattern complement = new FilterPattern(parentId, siblingClass, siblingId, include, exclude);
  		  
  		    prodClass.includeConditions.add(complement);
  		}
      
  		// Lista de conjuntos de atributos que se heredan de otros productos.
  		Node ir1;
      
  		List inheritNodes = xml.selectNodes("/Inheritance/InheritAttributes", node);
      
  		for (Iterator iterator1 = inheritNodes.iterator(); iterator1.hasNext();)
  		{
  		    ir1 = (Node)iterator1.next();
      
  		    // productId and attribs default to ".*", so an unqualified rule matches every product
  		    // and every attribute id.
  		    String productId = xml.getAttributeOrDefault(ir1, "productId", ".*");
  		    String parentId = xml.getAttribute(ir1, "parentId");
  		    String siblingId = xml.getAttribute(ir1, "siblingId");
  		    String siblingClass = xml.getAttribute(ir1, "siblingClass");
  		    String attribs = xml.getAttributeOrDefault(ir1, "attribs", ".*");
      
  		    if (parentId == null && siblingClass == null && siblingId != null)
  		    {
  			      // Si especifica siblingId, también debe especificar la clase del sibling.
  			      System.err.println("[ProductClass.getInstance] InheritAttributes con siblingId sin siblingClass.");
  			      continue;
  		    }
  		    else if (parentId == null && siblingClass == null)
  		    {
  			      // Si no hemos especificado propiedades de padre y hermanos, entendemos que
  			      // las heredamos de cualquier producto.
  			      parentId = ".*";
  		    }
      
  		    // The parentId chooses how the rule is used later: non-null makes it a scoped rule for
  		    // simple targets, while null with a siblingClass makes it a default rule for pack
  		    // siblings.
  		    ExclusionRule inheritRule = new ExclusionRule(productId, parentId, siblingClass, siblingId, attribs);
  		  
  		    // Leer remapeos de las propiedades.
  		    List filterNodes = xml.selectNodes("/InheritedAttributesFilter", ir1);
  		  
  		    // A filter without srcAttribute is skipped, and the rest are appended in XML order;
  		    // mapAttributes stops at the first one that maps anything.
  		    for (Iterator iterator2 = filterNodes.iterator(); iterator2.hasNext();)
  		    {
  		        Node fn = (Node)iterator2.next();
      
  		        String srcAttribute = xml.getAttribute(fn, "srcAttribute");
      
  		        if (srcAttribute == null)
  		        {
  		            System.err.println("[ProductClass.getInstance] InheritedAttributesFitler sin atributo \"srcAttribute\" en ProductClass id=\"" + id + "\"");
  		            continue;
  		        }
      
  		        String srcTexture = xml.getAttribute(fn, "srcTexture");
  		        String srcReplacement = xml.getAttribute(fn, "dstAttribute");
  		        String destReplacement = xml.getAttribute(fn, "dstTexture");
      
  		        AttributeRemapper ar = new AttributeRemapper(srcAttribute);
  		        ar.setSrcTexture(srcTexture);
  		        ar.setSrcReplacement(srcReplacement);
  		        ar.setDestReplacement(destReplacement);
      
  		        inheritRule.entries.add(ar);
  		    }
      
  		    prodClass.inheritAttributes.add(inheritRule);
  		}
      
  		// Option rules reuse inheritNodes and ir1. Here the default parentId is set before the
  		// sibling check, and only when parentId, siblingId and siblingClass are all absent.
  		inheritNodes = xml.selectNodes("/Inheritance/InheritOptions", node);
      
  		for (Iterator iterator3 = inheritNodes.iterator(); iterator3.hasNext();)
  		{
  		    ir1 = (Node)iterator3.next();
      
  		    String productId = xml.getAttributeOrDefault(ir1, "productId", ".*");
  		    String parentId = xml.getAttribute(ir1, "parentId");
  		    String siblingId = xml.getAttribute(ir1, "siblingId");
  		    String siblingClass = xml.getAttribute(ir1, "siblingClass");
  		    String opts = xml.getAttributeOrDefault(ir1, "opts", ".*");
      
  		    if (parentId == null && siblingId == null && siblingClass == null)
  		    {
  			      // Si no hemos especificado propiedades de padre y hermanos, entendemos que
  			      // las heredamos de cualquier producto.
  			      parentId = ".*";
  		    }
      
  		    if (parentId == null && siblingClass == null && siblingId != null)
  		    {
  			      // Si especifica siblingId, también debe especificar la clase del sibling.
  			      System.err.println("[ProductClass.getInstance] InheritOptions con siblingId sin siblingClass.");
  			      continue;
  		    }
      
  		    InclusionRule inheritRule = new InclusionRule(productId, parentId, siblingClass, siblingId, opts);
      
  		    // Leer remapeos de las propiedades.
  		    List filterNodes = xml.selectNodes("/InheritedOptionsFilter", ir1);
      
  		    // Filters are kept in XML order, and mapOptions takes the first one whose option and
  		    // value mappings are both non-null.
  		    for (Iterator iterator2 = filterNodes.iterator(); iterator2.hasNext();)
  		    {
  		        Node fn = (Node)iterator2.next();
      
  		        String srcOption = xml.getAttribute(fn, "srcOption");
      
  		        if (srcOption == null)
  		        {
  		            System.err.println("InheritedOptionsFitler sin atributo \"srcOption\" en ProductClass id=\"" + id + "\"");
  		            continue;
  		        }
  		        
  		        String destOption = xml.getAttribute(fn, "dstOption");
  		        String srcValueFilter = xml.getAttribute(fn, "srcValue");
  		        String destValue = xml.getAttribute(fn, "dstValue");
  		        
  		        OptionRemapper or = new OptionRemapper(srcOption);
  		        or.setSrcReplacement(destOption);
  		        or.setSrcValuePattern(srcValueFilter);
  		        or.setDestReplacement(destValue);
      
  		        inheritRule.entries.add(or);
  		    }
    
  		    prodClass.inheritOptions.add(inheritRule);
  		}
      
  		// Leer sobreescrituras de productos.
  		List productOverrideNodes = xml.selectNodes("/Overrides/ProductOverride", node);
  		
      // Each ProductOverride copies only the property names that OverrideRule declares; any other
      // attribute on the node is ignored.
      List productOverrides = new ArrayList();
  		
  		for (Iterator iterator4 = productOverrideNodes.iterator(); iterator4.hasNext();)
  		{
  		    Node po = (Node)iterator4.next();
      
  		    OverrideRule or = new OverrideRule();
  		    or.setParentId(xml.getAttribute(po, "parentId"));
  		    or.setInclude(xml.getAttribute(po, "include"));
      
  		    String[] propNames = OverrideRule.getPropertyNames();
      
  		    for (int povrPropIndex = 0; povrPropIndex < propNames.length; povrPropIndex++) {
  		        String propName = propNames[povrPropIndex];
  		        String propValue = xml.getAttribute(po, propName);
      
  		        if (propValue != null) {
  		            or.putValue(propName, propValue);
  		        }
  		    }
      
  		    productOverrides.add(or);
  		}
      
  		prodClass.productOverrides = productOverrides;
  		
  		// Leer sobreescrituras de opciones editables.
  		List optionOverrideNodes = xml.selectNodes("/Overrides/OptionsOverride", node);
  		
      List optionsOverrides = new ArrayList();
      
  		for (Iterator iterator9 = optionOverrideNodes.iterator(); iterator9.hasNext();)
  		{
  			  Node n;
  			  n = (Node)iterator9.next();
  		    // Every OptionsOverride node receives the same list, and that list becomes
  		    // optionsOverrides.
  		    NeededOption.loadNeededOptions(xml, n, optionsOverrides);
  		}
  		
  		prodClass.optionsOverrides = optionsOverrides;
  		
  		// Leer sobreescrituras de editores de producto.
  		List editorNodes1 = xml.selectNodes("/Overrides/EditorOverride", node);
      
      List editorOverrides = new ArrayList();
      
  		for (Iterator iterator5 = editorNodes1.iterator(); iterator5.hasNext();)
  		{
  		    Node eo;
  		    OverrideRule editorOvr;
  		    String editor;
  		    eo = (Node)iterator5.next();
      
  		    // Unlike product overrides, every attribute of an EditorOverride is kept. parentId and
  		    // include become the rule's filters, editor goes to the constructor, and every other
  		    // key becomes a value set on matching editors.
  		    Map eoAttrs = xml.getAttributeMap(eo);
  		    editor = (String)eoAttrs.get("editor");
      
  		    if (editor == null)
  		    {
  		        System.err.println("EditorOverride sin atributo 'editor' en ProductClass con id='" + id + "'");
  		        continue;
  		    }
      
  		    editorOvr = new OverrideRule(editor);
  		    Map.Entry e;

  		    for (Iterator iterator10 = eoAttrs.entrySet().iterator(); iterator10.hasNext();)
  		    {
  		    	String key, value;
  		        e = (Map.Entry)iterator10.next();
          
  		        key = (String)e.getKey();
  		        value = (String)e.getValue();
          
  		        if (key.equals("parentId"))
  		        {
  			          editorOvr.setParentId(value);
  		        }
  		        else if (key.equals("include"))
  		        {
  			          editorOvr.setInclude(value);
  		        }
  		        else if (key.equals("editor"))
  		        {
  			          continue;
  		        }
  		        else
  		        {
  		            editorOvr.putValue(key, value);
  		        }
  		    }
      
  		    editorOverrides.add(editorOvr);
  		}
      
      prodClass.editorOverrides = editorOverrides;
  		
  		// Leer sobreescritura de atributos.
  		List productSubprodNodes1 = xml.selectNodes("/Overrides/AttributesOverride/Attribute", node);
      
      List attributeOverrides = new ArrayList();
      
  		for (Iterator iterator6 = productSubprodNodes1.iterator(); iterator6.hasNext();)
  		{
  		    Node n = (Node)iterator6.next();
  		    // An attribute that ProductAttribute.parse rejects comes back null and is left out.
  		    ProductAttribute prodAttr = ProductAttribute.parse(xml, n);
      
  		    if (prodAttr != null)
  		    {
  		    	attributeOverrides.add(prodAttr);
  		    }
  		}
  		
  		prodClass.attributeOverrides = attributeOverrides;
  		
  		// Leer definición de productos complementarios.
  		productSubprodNodes = xml.selectNodes("/Overrides/ComplementsOverride/ProductClass", node);
      
      List cmpProducts = new ArrayList();
      
  		for (Iterator iterator7 = productSubprodNodes.iterator(); iterator7.hasNext();)
  		{
  		    Node n = (Node)iterator7.next();
  		    // The recursive call passes complementary false, so nested classes default to not
  		    // required; a nested class that fails to parse is dropped.
  		    Object cp = fromXml(xml, n, false);
      
  		    if (cp != null)
  		    {
  		    	cmpProducts.add(cp);
  		    }
  		}
  		
  		prodClass.complementProducts = cmpProducts;
  		
  		return prodClass;
  }
  
  /**
   * Rebuilds productIds from the first include condition whose filters accept the product. The
   * parent filter matches the product id against parentId. The sibling filter passes when no
   * sibling criteria are set, or when a non-null pack entry matches both the class and id
   * patterns. For the chosen condition, each non-PACK product whose id matches include and does
   * not match exclude is added. If no condition passes, the list stays empty.
   */
  private void loadProducts(Product product)
  {
    productIds = new ArrayList();
    
    for (Iterator iterator = includeConditions.iterator(); iterator.hasNext();)
    {
        FilterPattern ir = (FilterPattern)iterator.next();
    
        // Filtro del producto actual.
        boolean prodFilterOk = (ir.getParentId() == null || product.getId().matches(ir.getParentId()));
    
        // Filtro de los productos hermanos dentro del pack.
        String siblingClass = ir.getSiblingClass();
        String siblingId = ir.getSiblingId();
        
        // With no sibling criteria the check passes at once; otherwise it starts false and needs
        // at least one matching sibling.
        boolean siblingsFilterOk = (siblingClass == null && siblingId == null);
        
        if (siblingsFilterOk == false)
        {
    	      for (Iterator j = product.packContents.values().iterator(); j.hasNext();)
    	      {
        	        Product sibling = (Product)j.next();
    	      
        	        // A null entry leaves the flag as it is, and the flag is still false here
        	        // because the loop breaks on the first match.
        	        if (sibling != null)
        	        {
            	      siblingsFilterOk = (siblingClass == null || sibling.getProductClassName().matches(siblingClass)) &&
            							                (siblingId == null || sibling.getId().matches(siblingId));
        	        }
    	      
        	        if (siblingsFilterOk)
        	        {
        	        		break;
      	  	      }
    	      }
        }
    
        if (prodFilterOk && siblingsFilterOk)
        {
      	    // Read with a null context node on every reload, not taken from the node given to
      	    // fromXml.
      	    List productNodes = xmlReader.selectNodes("/LabConfig/EditorData/Products/Product", null);
        	  for (Iterator p = productNodes.iterator(); p.hasNext();)
        	  {
        	      Node node = (Node)p.next();
        	      String pid = xmlReader.getAttribute(node, "id");
        	      String prodType = xmlReader.getAttribute(node, "type");
      
        	      // With include "P.*" and exclude "P9.*", the ids P1 and P9a give only P1;
        	      // products of type PACK are never added.
        	      if (pid != null && !"PACK".equalsIgnoreCase(prodType) &&
        	          (ir.getInclude() == null || pid.matches(ir.getInclude())) &&
        	          (ir.getExclude() == null || pid.matches(ir.getExclude()) == false))
        	      {
        	          productIds.add(pid); 
        	      }
        	  }
        	  
        	  // Solo se aplica la primera condición que cumple los filtros.
        	  break;
        }
    }
  }
  
  /**
   * Returns the cached list when the set of ids formed by the product and its non-null pack
   * contents equals the set from the previous call, and reloads the list otherwise. Because a set
   * ignores order and duplicates, reordering the pack contents does not trigger a reload. The same
   * list object goes to every caller until the next reload replaces it.
   */
  public final List getProductIds(Product product)
  {
  	Set pids = new HashSet();
  	
  	pids.add(product.getId());

  	if (product.hasPack())
  	{
  		for (Iterator i = product.packContents.values().iterator(); i.hasNext();)
  		{
  			Product p = (Product)i.next();
  			if (p != null)
  			{
  				pids.add(p.getId());
  			}
  		}
  	}
  	
  	if (pids.equals(cachedProductIds) == false)
  	{
  		this.cachedProductIds = pids;
  		loadProducts(product);
  	}
  	
    return productIds;
  }
  
  /**
   * Gathers one ProductContext for each matching rule and source, each pairing a source product
   * with its remapped options. Scoped rules, those with a parentId, test prod against productId
   * and targetProduct against parentId, even when the target is a pack. Default sibling rules are
   * then tried on each non-null pack entry: productId must match prod, and siblingId and
   * siblingClass, when set, must match the sibling id and the id of the pack key's class. One rule
   * can add several contexts, one per matching sibling.
   */
  public final List collectInheritedOptions(Product prod, Product targetProduct)
  {
  		List optionsHeredadas = new ArrayList();
  	
  		InclusionRule ir;
  		Iterator optionsIterator;
  		String gid, aid, version, targetAid;
  		
  		List inclusionRuleList = getScopedOptionInheritances();
  		
    	for (optionsIterator = inclusionRuleList.iterator(); optionsIterator.hasNext();)
    	{
        ir = (InclusionRule)optionsIterator.next();
    
        gid = ir.getProductId();      		  
      	aid = ir.getParentId();
        version = ir.getOptionPattern();
    
        if (prod.getId().matches(gid) && targetProduct.getId().matches(aid))
        {
      			ProductContext pc = new ProductContext(targetProduct,
      				mapOptions(targetProduct, version, ir.entries));
      		
      			optionsHeredadas.add(pc);
        }
    	}
    	
    	if (targetProduct.hasPack() == false)
    	{
    		  // No hereda opciones de los hermanos si no es un pack.
    		  return optionsHeredadas;
    	}
    
  		for (Iterator it = targetProduct.packContents.entrySet().iterator(); it.hasNext();)
  		{
    	  	Map.Entry e = (Map.Entry)it.next();
    	  
    	  	ProductClass pc = (ProductClass)e.getKey();
    	  	Product sibling = (Product)e.getValue();
    	  
    	  	if (sibling != null)
    	  	{
    	  		  String siblingCid = pc.getId();
    	  		
                // The list is rebuilt for every sibling, but its contents depend only on this
                // class.
                List defaultInheritances = getDefaultOptionInheritances();
                Iterator j = defaultInheritances.iterator();
    	        	
        	  		while (j.hasNext())
        	  		{
            	        ir = (InclusionRule)j.next();

            	        gid = ir.getProductId();
        	        
            	        if (prod.getId().matches(gid) == false)
            	        {
            	        		// Este inheritance no aplica al producto actual, lo saltamos antes de ni
            	        		// siguiera evaluar los filtros por artefacto...
            	        		continue;
            	        }
                    	
            	        aid = ir.getSiblingClass();
            	        version = ir.getOptionPattern();
            	        targetAid = ir.getSiblingId();
        	        
            	        if (targetAid != null && sibling.getId().matches(targetAid) == false)
            	        {
            	        		continue;
            	        }
                    	
            	        if (aid != null && siblingCid.matches(aid) == false)
            	        {
            	            continue;
            	        }
                        	
            	        ProductContext prodContext = new ProductContext(sibling,
            	      			mapOptions(sibling, version, ir.entries));
                    
            	        optionsHeredadas.add(prodContext);
            	    }
    	  	}
  		}
  
  		return optionsHeredadas;
  }
    
  /**
   * Merges remapped attributes into one map and returns null, not an empty map, when no rule
   * matches. A simple target uses only rules with a parentId, matched the same way as scoped
   * option rules. A pack target uses only sibling rules, tried on each non-null pack entry. Later
   * matches overwrite earlier keys through putAll, so rule order and pack iteration order decide
   * any conflict.
   */
  public final HashMap getInheritedAttributes(Product prod, Product targetProduct)
  {
  		HashMap propiedadesHeredadas = null;

  		if (targetProduct.hasPack() == false)
  		{
    		// Para productos "simples" simplemente iterar sobre la lista de heredades comprobando el productId.
    		ProductClass subprodClass = this;

    		ExclusionRule ir;
    		Iterator i;
    		String aid;

    		// Only rules with a parentId qualify; fromXml gives unqualified rules the parentId
    		// ".*", so those rules match every target.
    		List inclusionRuleList = new ArrayList();
    		for (i = subprodClass.inheritAttributes.iterator(); i.hasNext();)
    		{
        	    ir = (ExclusionRule)i.next();
        	    
        	    aid = ir.getParentId();
        	    if (aid != null)
        	    {
        	    	  inclusionRuleList.add(ir);
        	    }
    		}
    		
    		for (i = inclusionRuleList.iterator(); i.hasNext();)
    		{
        	    ir = (ExclusionRule)i.next();

        	    String gid = ir.getProductId();
        	    aid = ir.getParentId();
        	    String version = ir.getAttributePattern();
        	    
        	    if (prod.getId().matches(gid) && targetProduct.getId().matches(aid))
        	    {
        	    	  if (propiedadesHeredadas == null)
        	    	  	  propiedadesHeredadas = new HashMap();
        	    	  propiedadesHeredadas.putAll(mapAttributes(targetProduct, version, ir.entries));
        	    }
    		}
  		}
  		else
  		{
  			  for (Iterator it = targetProduct.packContents.entrySet().iterator(); it.hasNext();)
  			  {
    	      	Map.Entry e = (Map.Entry)it.next();
    	      
    	      	ProductClass pc = (ProductClass)e.getKey();
    	      	Product sibling = (Product)e.getValue();
    	      
    	      	if (sibling != null)
    	      	{
    	      		  String siblingCid = pc.getId();
    	      		
    	      		  List defaultInheritances = getDefaultAttributeInheritances();
    	      		  ExclusionRule ir;
    	      		  String aid, gid, targetAid, version;
    	      		  
    	      		  for (Iterator j = defaultInheritances.iterator(); j.hasNext();)
    	      		  {
        	      	        ir = (ExclusionRule)j.next();
        	      	        
        	      	        gid = ir.getProductId();
        	      	    
        	      	        if (prod.getId().matches(gid) == false)
        	      	        {
        	      	        		// Este inheritance no aplica al producto actual, lo saltamos antes de ni
        	      	        		// siguiera evaluar los filtros por artefacto...
        	      	        		continue;
        	      	        }
                      	        
        	      	        aid = ir.getSiblingClass();
        	      	        version = ir.getAttributePattern();
        	      	        targetAid = ir.getSiblingId();
        	      	    
        	      	        if (targetAid != null && sibling.getId().matches(targetAid) == false)
        	      	        {
        	      	        		continue;
        	      	        }
                      	        
        	      	        // No null check is needed: getDefaultAttributeInheritances returns
        	      	        // only rules whose siblingClass is non-null.
        	      	        if (siblingCid.matches(aid))
        	      	        {
        	          	        if (propiedadesHeredadas == null)
        	          	        	propiedadesHeredadas = new HashMap();
        	          	        propiedadesHeredadas.putAll(mapAttributes(sibling, version, ir.entries));
        	      	        }
    	      		  }
    	      	}
  			  }
  		}
  		
  		return propiedadesHeredadas;
  }
  
  /**
   * Builds a map from option id to value for the options whose id fully matches idPattern, leaving
   * the others out. Each matching option is offered to the remappers in order, and the first one
   * that returns both a new id and a new value replaces both. If none does, the option keeps its
   * own id and value. For example, option "size"="10" with pattern ".*" and no entries gives
   * {"size"="10"}. When two options end up with the same id, the later value wins.
   */
  private static HashMap mapOptions(Product prod, String idPattern, List entries)
  {
  		HashMap optionsMap = new HashMap();
  	
  		String srcOption, destOption;
  		String destValue, dstValue;
  		Iterator m, q;
  		OptionRemapper or;
  
  		List optionList = prod.getOptions();
  		for (m = optionList.iterator(); m.hasNext();)
  		{
      	    ProductOption opt = (ProductOption)m.next();
      	    
      	    srcOption = opt.getId();
      	    dstValue = opt.getValue();
      	    
      	    if (srcOption.matches(idPattern))
      	    {
      	    	for (q = entries.iterator(); q.hasNext();)
      	      	{
        	  	    or = ((OptionRemapper)q.next());
        	  	    
        	  	    destOption = or.mapOption(srcOption);
        	  	    destValue = or.mapValue(dstValue);
        	  	    
        	  	    if (destOption != null && destValue != null)
        	  	    {
        	  	    	srcOption = destOption;
        	  	    	dstValue = destValue;
        	  	    	
        	  	        break;
        	  	    }
    	  	    }
    	      	
    	      	optionsMap.put(srcOption, dstValue);
    	   }
    	    
  		}
  		return optionsMap;
  }
  
  /**
   * Works like mapOptions, except that a remapper wins as soon as it returns either a new
   * attribute id or a new texture, and only the non-null part is replaced. A remapper that renames
   * "frameColor" but returns a null texture therefore keeps the original value under the new id.
   */
  private static HashMap mapAttributes(Product prod, String idPattern, List entries)
  {
  		HashMap optionsMap = new HashMap();
  
  		String srcOption, destOption;
  		String destValue, dstValue;
  		Iterator m, q;
  		
  		AttributeRemapper or;
  		
        List attributeList = prod.getAttributes();
        for (m = attributeList.iterator(); m.hasNext();)
        {
    	    ProductAttribute attr = (ProductAttribute)m.next();
    	    
    	    srcOption = attr.getId();
    	    dstValue = attr.getValue();
    	    
    	    if (srcOption.matches(idPattern))
    	    {
    	    	for (q = entries.iterator(); q.hasNext();)
    	      	{
        	  	    or = ((AttributeRemapper)q.next());
        	  	    
        	  	    destOption = or.mapAttribute(srcOption);
        	  	    destValue = or.mapTexture(dstValue);
        	  	    
        	  	    if (destOption != null || destValue != null)
        	  	    {
        	  	    	if (destOption != null)
        	  	    	{
        	  	    		  srcOption = destOption;
        	  	    	}
        	  	    	
        	  	    	if (destValue != null)
        	  	    	{
        	  	    		  dstValue = destValue;
        	  	    	}
        	  	    	
        	  	        break;
        	  	    }
    	      	}
    	      	
    	      	optionsMap.put(srcOption, dstValue);
    	    }
        }
  		
  		return optionsMap;
  }
  
  /**
   * Applies each product override whose parentId, if present, matches rootProductId and whose
   * include, if present, matches the product id. A null rootProductId passes only rules that have
   * no parentId. Rules run in list order, so a later matching rule overwrites the values set by an
   * earlier one.
   */
  public final void applyProductOverrides(String rootProductId, Product product)
  {
    
      for (Iterator i = productOverrides.iterator(); i.hasNext();)
      {
    	    OverrideRule or = (OverrideRule)i.next();
    	
    	    String name = or.getParentId();
    	    String product_id = or.getInclude();
    	    
    	    if (name == null ||
    	    	  (rootProductId != null && rootProductId.matches(name)))
    	    {
    	        if (product_id == null || (product.getId().matches(product_id)))
    	        {
    	        		Map values = or.getValues();
    	        		
    	        		String strNum = (String)values.get("maxUnits");
    	        		// A value that is not an integer is logged and the product keeps its
    	        		// current limit; minUnits and stepUnits are handled the same way.
    	        		if (strNum != null)
    	        		{
    	        			try
    	        			{
    	        			    product.setMaxUnits(Integer.parseInt(strNum));
    	        			}
    	        			catch (NumberFormatException ex)
    	        			{
    	        			    System.err.println("Error al parsear número máximo de unidades para producto " + product.getId() + " : " + strNum);
    	        			    ex.printStackTrace();
    	        			}
    	        		}
    	        		
    	        		String minUnits = (String)values.get("minUnits");
    	        		if (minUnits != null)
    	        		{
    	        			try
    	        			{
    	        			    product.setMinUnits(Integer.parseInt(minUnits));
    	        			}
    	        			catch (NumberFormatException ex)
    	        			{
    	        			    System.err.println("Error al parsear número mínimo de unidades para producto " + product.getId() + " : " + minUnits);
    	        			}
    	        		}
    	        		
    	        		String stepUnits = (String)values.get("stepUnits");
    	        		if (stepUnits != null)
    	        		{
    	        			try
    	        			{
    	        			    product.setStepUnits(Integer.parseInt(stepUnits));
    	        			}
    	        			catch (NumberFormatException ex)
    	        			{
    	        			    System.err.println("Error al parsear número de incremento de unidades para producto " + product.getId() + " : " + stepUnits);
    	        			}
    	        		}
    	        		
    	        		String description = (String)values.get("description");
    	        		if (description != null)
    	        		{
    	        			product.setDescription(description);
    	        		}
    	        }
    	     }
      }
  
  }
  
  /**
   * Uses the same parentId and include test as applyProductOverrides, then copies every stored
   * value onto each editor of the product whose id matches the rule's expression. Values go
   * through ProductInfo.setAttribute, so a "type" key changes the editor kind and is not stored as
   * an attribute.
   */
  public final void applyEditorOverrides(String rootProductId, Product product)
  {
      // Aplicar sobreescrituras de editores que apliquen al producto.
      for (Iterator i = editorOverrides.iterator(); i.hasNext();)
      {
    	    OverrideRule or = (OverrideRule)i.next();
    	    
    	    String name = or.getParentId();
    	    String product_id = or.getInclude();
    	    
    	    if (name == null ||
    	    	  (rootProductId != null && rootProductId.matches(name)))
    	    {
    	        if (product_id == null || (product.getId().matches(product_id)))
    	        {
        	        String pv;
        	        String pidExp = or.getExpression();
        	
        	        // Sobreescribir valores en los editores del producto.
        	
        	        for (Iterator j = product.getEditors().iterator(); j.hasNext();)
        	        {
            	        ProductInfo pi = (ProductInfo)j.next();
            	        
            	        if (pi.getId().matches(pidExp))
            	        {
                          for (Iterator k = or.getValues().entrySet().iterator(); k.hasNext();)
                          {
                          	Map.Entry entry = (Map.Entry)k.next();
                          	pv = (String)entry.getValue();
                            pi.setAttribute((String)entry.getKey(), pv);
                          }
            	        }
        	        }
      	     }
    	    }
      }
  
  }

    public final String getId()
    {
        return id;
    }

    public final String getDescription()
    {
        return description;
    }

    public final boolean isRequired()
    {
        return required;
    }

    public final String getCondition()
    {
        return condition;
    }

    public final List getAttributeOverrides()
    {
        return attributeOverrides;
    }

    public final boolean isRemove()
    {
        return remove;
    }

    public final List getComplementProducts()
    {
        return complementProducts;
    }
    
    /**
     * Rules with no parentId but a siblingClass; a new list is built on each call.
     */
    public final List getDefaultAttributeInheritances()
    {
    		List exclusionRuleList = new ArrayList();
    	
    		ExclusionRule ir;
    		
      	String aid;

      	for (Iterator i = inheritAttributes.iterator(); i.hasNext();)
      	{
        	    ir = (ExclusionRule)i.next();
        	    
        	    aid = ir.getParentId();
        	    if (aid == null && ir.getSiblingClass() != null)
        	    {
        	    	  exclusionRuleList.add(ir);
        	    }
      	}
      	
      	return exclusionRuleList;
    }
    
    /**
     * Rules with a parentId, including those that fromXml defaulted to ".*".
     */
    private List getScopedOptionInheritances()
    {
    		List inclusionRuleList = new ArrayList();
    	
    		InclusionRule ir;
    		
      	String aid;

      	for (Iterator i = inheritOptions.iterator(); i.hasNext();)
      	{
      		ir = (InclusionRule)i.next();
      		
      		aid = ir.getParentId();
      		if (aid != null)
      		{
      				inclusionRuleList.add(ir);
      		}
      	}
      	
      	return inclusionRuleList;
    }
    
    /**
     * Rules with no parentId that name a sibling class or a sibling id; unlike the attribute
     * version, a siblingId alone is enough here.
     */
    public final List getDefaultOptionInheritances()
    {
    		List inclusionRuleList = new ArrayList();
    	
    		InclusionRule ir;

      	for (Iterator i = inheritOptions.iterator(); i.hasNext();)
      	{
      		ir = (InclusionRule)i.next();
      		
      		if (ir.getParentId() == null && (ir.getSiblingClass() != null || ir.getSiblingId() != null))
      		{
      				inclusionRuleList.add(ir);
      		}
      	}
      	
      	return inclusionRuleList;
    }

    public final boolean isComplementary()
    {
        return complementary;
    }
    
    /**
     * Returns the stored attribute rule list itself, not a copy.
     */
    public final List getExclusionRules()
    {
        return inheritAttributes;
    }

    public final List getInclusionRules()
    {
        return inheritOptions;
    }

    // Los complementos no dependen de la clase del producto principal
    public final boolean isStandalone()
    {
        return complementary;
    }

    public final List getOptionsOverrides()
    {
        return optionsOverrides;
    }

    @Override
    public final String toString()
    {
        return null == description ? "" : description;
    }

    /**
     * Two classes are equal when their ids are equal; an argument that is not a ProductClass, or a
     * null id on this instance, ends in the catch and yields false.
     */
    @Override
    public final boolean equals(Object o)
    {
      String classId1, classId2;
      
      try
        {
            ProductClass prodClassObj = (ProductClass)o;

            classId1 = id;
            classId2 = prodClassObj.id;
          
            return classId1.equals(classId2);
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * Hashes only the id, in line with equals; a null id hashes the same as the empty string.
     */
    @Override
    public final int hashCode()
    {
        if(null == id)
        {
            return "".hashCode();
        }
        else
        {
            int i = id.hashCode();

            return i;
        }
    }

}
