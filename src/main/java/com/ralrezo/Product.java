/*
 * Models one configurable product read from the lab XML configuration, with its pack slots,
 * admitted complement classes, options, needed options, attributes, editors, tickets and alerts.
 * loadXml finds the Product node by id, first copies from any linked product, then overlays its
 * own attributes and child lists. setProductClass later merges class overrides into attributes,
 * complements and needed options, and prunes options that are no longer needed. During editing,
 * options are filled through putOption, setOptionValue, setOptionFiles and setOptionTemplates, and
 * validate gathers readiness messages into validationErrors for getReadyMessage. Unit limits and
 * editor attributes are strings expanded against xmlSource, and file and value names carry a
 * "P<categoryId>_" prefix that applyOptionPrefix and renameFiles keep in step.
 */
package com.ralrezo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Dimension2D;

import org.w3c.dom.Node;

import com.download.XmlDocument;

public final class Product
{
	// XML del que fue extraído el producto
	private XmlDocument		xmlSource;
	
	/**
	 * Required and non-null, set only by the constructor; it is the key loadXml uses to find the
	 * Product node and the fallback 3D model name.
	 */
	private String			id;
	/**
	 * Taken from the node's "type" attribute or copied from a linked product; stays null when
	 * neither gives one.
	 */
	private String			type;
	private String			description;

	// Incidencias definidas para este producto
	private ItemGroup		alert;
	
	// ProductClass -> Product asignado a esa clase del pack
	public Map<ProductClass, Product>	packContents = null;
	
	// Productos complementarios admitidos
	private List			complements = null;

	// Opciones del producto
	private List			options = null;

	// Opciones necesarias para este producto
	private List 			neededOptions = new ArrayList();
	
	/**
	 * Stays null until addAttribute or copyFrom sets it, so getAttributes can return null and
	 * updateAttribute needs it to be non-null.
	 */
	private List			attributes = null;
	
	// Información adicional en el XML del producto
	private String			galleryUrl;
	/**
	 * Set only when the InfoResources/Description node has a url attribute.
	 */
	private String			descriptionUrl		= null;
	/**
	 * Set from InfoResources/Prices whenever that node exists, even to null when it has no url
	 * attribute.
	 */
	private String			pricesUrl			= null;
	
	// InfoResources/BillingCodes/BillingItem, atributos {type, content}
	private List			billingItems		= new ArrayList();
	
	// Multiplicador para generar el producto
	private int 			multiplier			= 1;
	/**
	 * Only read and written through isSelected/setSelected in this class.
	 */
	private boolean			selected			= false;

	// Unidades mínimas, máximas y de incremento (pueden ser expresiones)
	private String			minUnits;
	/**
	 * Kept as strings so they may hold placeholder expressions; evaluateUnits resolves them on
	 * every getter call.
	 */
	private String			maxUnits;
	private String			stepUnits;
	
	// Identificador de procesador para el producto
	private String			processor;
	
	// Tickets adicionales del producto
	private List			tickets				= null;	// ProcessStep
	
	/**
	 * copyFrom copies allowNoPrint from a linked product but not allowCC, so allowCC keeps its
	 * default of true unless this product's own node sets it.
	 */
	private boolean			allowNoPrint		= false;
	private boolean			allowCC				= true;

	// Clase de producto actual
	private ProductClass	productClass;
	
	/**
	 * Zero until setCategoryId receives a positive value; it forms the option prefix, so before
	 * assignment getOptionPrefix yields "P0_".
	 */
	private int				categoryId			= 0;
	/**
	 * -1 unless setSortOrder receives a digit-only string; getParentCategoryId returns it when
	 * there is no parent.
	 */
	private int				sortOrder			= -1;
	private String			catalogKey;

	// Editores definidos para el producto
	private List			editors				= null;
	
	// Producto padre (pack o producto raíz)
	private Product			parent				= null;
	
	// Contextos heredados de la clase de producto
	private List			productClassNames	= new ArrayList();	// ProductContext
	
	// Campos personalizables heredados de la clase de producto
	private Map				extraFields = new HashMap();
	
	/**
	 * Only stored and returned here through isGenerated/setGenerated.
	 */
	private boolean			generated = false;	
	
	// Ficheros no encontrados al asignar archivos o plantillas
	private List			missingFiles = new ArrayList();
	
	// Clases de complemento obligatorias para el producto
	private List			classRequirements = new ArrayList();
	
	// Recolector de mensajes para que un producto esté completado
	private String			validationErrors;
	
	// Indica si se aplicó un nuevo prefijo a las opciones
	private boolean			prefixChanged = false;
	
	//================================================================================
	// 	Constructor & Initialization
	//================================================================================

	public Product(String id)
	{
		// Requiere identificador válido
		if (id == null)
			throw new IllegalArgumentException("Identificador de producto no válido");

		// Every other member assumes id is non-null, for example the XML lookup and getValueMap's
		// "ID" entry.
		this.id = id;
	}

	/**
	 * Builds and loads in one step, so a product built this way always has xmlSource and a
	 * non-null editors list.
	 */
	public Product(String id, XmlDocument data) {
		this(id);
		// loadXml returns false only when no Product node with this id exists; later parse
		// problems are logged and skipped instead.
		if (!loadXml(data))	{
			throw new IllegalArgumentException("El producto " + id + " no esta definido en optiondata.xml");
		}
	}

	/**
	 * Fills the product from its Product node in a fixed order: linked product, plain attributes,
	 * pack classes, complements, alerts, needed options with their default-forced options,
	 * tickets, attributes, info resources and editors. Returns false only when the node is absent,
	 * and leaves xmlSource unset in that case. Later steps refine what earlier steps or the link
	 * put in place, so reordering them changes which values win.
	 */
	public final boolean loadXml(XmlDocument xml)	{
		String				xpath;
		Node				node;
		List				nodeList;
		Iterator			it;
		
		xpath = "/LabConfig/EditorData/Products/Product";		
		// The id is passed to findNodeInPath, so the match is on the Product node for this id and
		// not on the first Product in the path.
		if ((node = xml.findNodeInPath(xpath, id, null)) == null)	{
			System.err.println("El producto " + id + " no está definido en el XML de productos");
			return false;
		}
		
		// Set only after the node is found; evaluateUnits, checkEditor and refreshCustomEditors
		// fall back or do nothing while it is null.
		xmlSource = xml;

		// Cargar referencia a otro producto (type y description pueden sobreescribirse)
		String link = xml.getAttribute(node, "link");
		// A linked product is fully loaded first, recursively, so links must not form a cycle. An
		// undefined link makes the nested constructor throw IllegalArgumentException, which leaves
		// this method. copyFrom takes the collections by reference, so the steps below extend
		// those same lists.
		if (link != null) {
			Product lprod = new Product(link, xml);
			copyFrom(lprod);
		}
		
		// Cargar atributos generales del producto
		String av;
		// Each attribute overrides the value copied from the link only when it is present; absent
		// attributes keep the inherited value.
		if ((av = xml.getAttribute(node, "type")) != null)
			type = av;
		if ((av = xml.getAttribute(node, "description")) != null)
			description = av;
		if ((av = xml.getAttribute(node, "minUnits")) != null)
			minUnits = av;
		if ((av = xml.getAttribute(node, "maxUnits")) != null)
			maxUnits = av;
		if ((av = xml.getAttribute(node, "stepUnits")) != null)
			stepUnits = av;
		if ((av = xml.getAttribute(node, "processor")) != null)
			processor = av;
		if ((av = xml.getAttribute(node, "allowNoPrint")) != null)
			allowNoPrint = Boolean.parseBoolean(av);
		if ((av = xml.getAttribute(node, "allowCC")) != null)
			allowCC = Boolean.parseBoolean(av);
		
		ProductClass	pclass;
		
		// Pack classes become keys with a null value, meaning no component has been assigned yet.
		nodeList = xml.selectNodes("/Contents/ProductClass", node);
		if (nodeList.size() > 0)	{
			if (packContents == null)
				packContents = new LinkedHashMap();
			
			for (int i = 0; i < nodeList.size(); i++)	{
				pclass = ProductClass.fromXml(xml, (Node)nodeList.get(i), true);
				if (pclass != null)	{
					// Removing before putting moves a redefined class to the end of the
					// LinkedHashMap order. For example, with inherited keys A, B and a node that
					// lists only A, the order becomes B, A. A class flagged as remove is dropped
					// and not put back.
					if (packContents.containsKey(pclass))
						packContents.remove(pclass);
					
					if (!pclass.isRemove())
						packContents.put(pclass, null);
				}
			}
		}
		
		int k;
		
		nodeList = xml.selectNodes("/Complements/ProductClass", node);
		if (nodeList.size() > 0)	{
			if (complements == null)
				complements = new ArrayList();
			
			for (int i = 0; i < nodeList.size(); i++)	{
				pclass = ProductClass.fromXml(xml, (Node)nodeList.get(i), false);
				if (pclass != null)	{
					// A complement class not yet in the list is appended, while a match keeps its
					// position and is either replaced or removed; indexOf relies on ProductClass
					// equality.
					if ((k = complements.indexOf(pclass)) < 0)
						complements.add(pclass);
					else {
						if (pclass.isRemove())
							complements.remove(k);
						else
							complements.set(k, pclass);
					}
				}
			}
		}
		
		// Cargar incidencias propias del producto, se le sumarán las globales a través de loadAlert
		ItemGroup aux;
		
		nodeList = xml.selectNodes("/Alert", node);
		// Only the first Alert node is read. When an alert already came from the link, this one
		// supplies maxDays and adds its items to it.
		if (nodeList.size() > 0) {
			aux = parseAlert(xml, (Node)nodeList.get(0));
			if (alert == null)
				alert = aux;
			else {
				alert.setMaxDays(aux.getMaxDays());
				alert.addItems(aux.getItems());
			}
		}
		
		// Cargar incidencias/eventos globales del fichero LAC
		if ((aux = loadAlert(xml)) != null) {
			// When the product already has its own alert, the global items come first and the
			// product items follow. The product's ItemGroup object is kept, so its own maxDays is
			// preserved and only its item list is swapped.
			if (alert == null)
				alert = aux;
			else {
				// Se insertan a la izquierda los items del producto
				aux.addItems(alert.getItems());
				// Se cambia a la nueva lista de items sin perder el id del producto
				alert.setItems(aux.getItems()); 
			}
		}
		
		nodeList = xml.selectNodes("/NeededOptions", node);
		// Only the first NeededOptions node is read, and entries flagged as remove are pruned
		// before the options are built.
		if (nodeList.size() > 0) {			
			NeededOption.loadNeededOptions(xml, (Node)nodeList.get(0), neededOptions);
			NeededOption.pruneRemoved(neededOptions);
			
			// Si una opción necesaria tiene un filtro con un {default}, se cargan las options
			// correspondientes al producto y se fuerza su valor colocando '?' delante
			
			String			fvalue;
			NeededOption	opt;
			ProductOption	opr;
			OptionFilter	ofil;
	
			// The options list is replaced here, so any options copied from a linked product are
			// dropped when this node defines NeededOptions.
			options = new ArrayList();
			for (int i = 0; i < neededOptions.size(); i++)	{
				opt = (NeededOption)neededOptions.get(i);
				fvalue = opt.getId();
				
				// A needed option whose definition cannot be loaded from the document gets no
				// ProductOption.
				if ((opr = new ProductOption(fvalue)).loadFrom(xml))	{
					// Se recorren los filtros hasta encontrar un default
					for (int f = 0; f < opt.getFilters().size(); f++)	{
						ofil = (OptionFilter)opt.getFilters().get(f);
						// Only an unconditional filter can force a value, and the first one with a
						// default wins. For example, default "A4" stores the value "?A4".
						if (ofil.getCondition() == null) {
							if (ofil.getDefaultValue() != null) {
								opr.setValue("?" + ofil.getDefaultValue());
								break;
							}
						}
					}
					
					// putOption replaces an option with the same id, so a repeated needed option
					// keeps a single entry.
					putOption(opr);
				}
			}
		}
			
		Node snode;
		List tlist;
		
		// Cargar tickets adicionales
		for (it = xml.selectNodes("/AdditionalTickets/Ticket", node).iterator(); it.hasNext(); )	{
			Node snode2 = (Node)it.next();
			ProcessStep item;
			
			// Invalid tickets come back as null from parseTicket and are skipped; valid ones are
			// appended to any tickets inherited from the link.
			if ((item = parseTicket(xml, snode2)) != null) {
				addTicket(item);
			}
		}
		
		// Asignar atributos específicos
		for (Iterator iter = xml.selectNodes("/Attributes/Attribute", node).iterator(); iter.hasNext(); )	{
			snode = (Node)iter.next();
			ProductAttribute attrib;
			
			// addAttribute replaces an attribute with the same id, so a node can override an
			// inherited attribute.
			if ((attrib = ProductAttribute.parse(xml, snode)) != null)
				addAttribute(attrib);
		}
			
		// Cargar información adicional para el producto
		if ((nodeList = xml.selectNodes("/InfoResources", node)).size() > 0) {
			// Only the first InfoResources node is read, and from each of Gallery, Description and
			// Prices only the first node.
			Node snode2 = (Node)nodeList.get(0);
			if ((tlist = xml.selectNodes("/Gallery", snode2)).size() > 0)
				if ((av = xml.getAttribute((Node)tlist.get(0), "url")) != null)
					galleryUrl = av;
			if ((tlist = xml.selectNodes("/Description", snode2)).size() > 0)
				if ((av = xml.getAttribute((Node)tlist.get(0), "url")) != null)
					descriptionUrl = av;
			if ((tlist = xml.selectNodes("/Prices", snode2)).size() > 0)	{
				av = xml.getAttribute((Node)tlist.get(0), "url");
				pricesUrl = av;
			}
			
			for (Iterator sit = xml.selectNodes("/BillingCodes/BillingItem", snode2).iterator(); sit.hasNext(); )	{
				snode = (Node)sit.next();
								
				String t = xml.getAttribute(snode, "type");
				String c = xml.getAttribute(snode, "content");
				// A billing item is kept only when it has both type and content; the items are
				// appended to those copied from the link.
				if (t != null && c != null)
					billingItems.add(new TextPair(t, c));
			}
		}
		
		// Cargar los editores del producto
		if (editors == null)
			editors = new ArrayList();
		
		for (it = xml.selectNodes("/Editors/Editor", node).iterator(); it.hasNext(); )	{
			snode = (Node)it.next();
			ProductInfo pinfo;
			Map map;
			
			// Every attribute of the Editor node is copied into the ProductInfo, including id.
			map = xml.getAttributeMap(snode);
			
			// Reemplaza al anterior si ya existe un editor con el mismo identificador
			String key = (String)map.get("id");
			if (key == null) {
				System.err.println("Editor sin atributo 'id' en producto: " + id);
				continue;
			}			
			// Every existing editor with the same id is removed before the new one is added, so a
			// node can override an editor inherited from the link.
			for (Iterator pit = editors.iterator(); pit.hasNext(); ) {
				pinfo = (ProductInfo)pit.next();
				if (key.equals(pinfo.getId())) {
					pit.remove();
				}
			}
				
			pinfo = new ProductInfo();
			for (Iterator vit = map.entrySet().iterator(); vit.hasNext(); ) {
				Map.Entry entry = (Map.Entry)vit.next();
				pinfo.setAttribute((String)entry.getKey(), (String)entry.getValue());
			}
			editors.add(pinfo);
		}
		
		// Sorting needs ProductInfo to be Comparable. The resulting order decides which MODEL3D
		// editor get3DModel finds first and the order in which validate checks editors.
		Collections.sort(editors);
		
		return true;
	}

	// Analiza un nodo AdditionalTickets/Ticket
	private static ProcessStep parseTicket(XmlDocument xml, Node node)	{
		String ticketId;
		
		if (((ticketId = xml.getAttribute(node, "id")) == null) || ticketId.trim().isEmpty()) {
			System.err.println("[Product.loadTicket] Ticket sin 'id': " + ticketId);
			return null;
		}
		
		ProcessStep ticket = new ProcessStep(ticketId);
		String		value;
		
		value = xml.getAttribute(node, "description");
		// The description is optional and may be stored as null.
		ticket.setDetail(value);
		
		value = xml.getAttribute(node, "type");
		if (value == null) {
			System.err.println("[Product.loadTicket] Ticket sin 'type': " + value);
			return null;			
		}
		
		// The type match ignores case: production maps to STAGE_PRODUCTION, billing to
		// STAGE_INVOICING and special to STAGE_FINISHING.
		if (value.equalsIgnoreCase("production"))
			ticket.setStage(ProcessStep.STAGE_PRODUCTION);
		else if (value.equalsIgnoreCase("billing"))
			ticket.setStage(ProcessStep.STAGE_INVOICING);
		else if (value.equalsIgnoreCase("special"))
			ticket.setStage(ProcessStep.STAGE_FINISHING);
		else {
			System.err.println("[Product.loadTicket] Ticket con 'type' no válido: " + value);
			return null;
		}
		
		// 'quantity' puede valer cero pero no ser negativa
		value = xml.getAttributeOrDefault(node, "quantity", "1");
		try {
			int qty = Integer.parseInt(value);
			if (qty < 0) {
				System.err.println("[Product.loadTicket] Ticket con cantidad no válida: " + qty);
				return null;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			System.err.println("[Product.loadTicket] Ticket con cantidad no válida: " + value);
			return null;
		}
		
		// Condiciones del ticket
		List nodeList = xml.selectNodes("/OptionCondition", node);
		for (Iterator it = nodeList.iterator(); it.hasNext(); )	{
			Node node2	= (Node)it.next();
			
			String oid	= xml.getAttribute(node2, "id");
			String ove	= xml.getAttribute(node2, "values");
			
			if (oid == null || ove == null) {
				System.err.println("[Product.loadTicket] Condición del ticket no válida > " + ticket.toString());
				return null;
			}
			
			// setRoute is called once for each OptionCondition, in document order.
			ticket.setRoute(new KeyValue(oid, ove));
		}
		
		return ticket;
	}
	
	// Incidencias globales definidas en el fichero LAC
	private ItemGroup loadAlert(XmlDocument xml)	{
		List nodeList;
		
		String path = "/LabConfig/EditorData/Products/Alert";
		if ((nodeList = xml.selectNodes(path, (Node)null)).size() == 0)
			return null;
		
		return parseAlert(xml, (Node)nodeList.get(0));
	}
	
	// Analiza un nodo Alert con sus EventAlert
	private ItemGroup parseAlert(XmlDocument xml, Node node) {
		ItemGroup g = null;
		String s = xml.getAttribute(node, "maxDays");
		try {
			int maxDays = Integer.parseInt(s);
			g = new ItemGroup(maxDays);
		} catch (Exception e) {
			System.err.println("[Product.parseAlert] Atributo maxDays inválido en producto " + id);
		}
		List<Node> nodeList;
		if (g != null) {
			for (Node node2: nodeList = xml.selectNodes("/EventAlert", node)) {
				try {
					int event = Integer.parseInt(xml.getAttribute(node2, "event"));
					int maxDays2 = Integer.parseInt(xml.getAttribute(node2, "maxDays"));
					g.addOrReplaceItem(new Item(event, maxDays2));
				} catch (Exception e) {
					System.err.println("[Product.parseAlert] Definición inválida de EventAlert en el producto " + id);
				}
			}
		}
		return g;
	}

	/**
	 * Retorna la ubicación del producto dentro del árbol de categorías.
	 *
	 * @param xml: documento actual.
	 *
	 * @return La cadena con el path.
	 */
	public final String getCategoryPath(XmlDocument xml)	{
		Node foundNode = null;
		
		String path = "//LabConfig/EditorData/Categories";
		List nodeList;
		
		// Buscar el producto en cualquiera de los nodos encontrados (más de uno)
		for (Iterator it = (nodeList = xml.selectNodes(path, (Node)null)).iterator(); it.hasNext(); )	{
			if ((foundNode = xml.findDescendantById((Node)it.next(), "Product", id)) != null)
				break;
		}
		
		Node cnode;
		String descr;
		String path2 = description;
		
		// When the product is not found in any category, the result is just the description.
		if (foundNode != null) {
			cnode = foundNode.getParentNode();
			try {
				// An ancestor with no id or description attribute, or a node with no attributes at
				// all, throws inside the loop. The catch ends the walk and keeps the path built so
				// far.
				while (cnode != null && !(descr = cnode.getAttributes().getNamedItem("id").getNodeValue()).equalsIgnoreCase("ROOT"))	{
					descr = cnode.getAttributes().getNamedItem("description").getNodeValue();
					path2 = descr + " / " + path2;
					cnode = cnode.getParentNode();
				}
			} catch (Exception e)	{
				cnode = null;
			}
		}
		
		return path2;
	}
	
	//====================================================================================================
	// Getters & Setters
	//====================================================================================================
	
	public final void printSummary()	{
		
		try	{
			System.out.println("** PRODUCT LOADED:");
			System.out.println("Product Id         : " + id);
			System.out.println("Product Description: " + description);
			// A null document means the model name is printed without placeholder expansion.
			System.out.println("3D Model           : " + get3DModel(null));
			System.out.println();
			
			String 			label;
			
			Product			tempProd;
			List			list;
			ProductClass	pclass;
			Iterator		it;

			if (packContents != null)	{
				System.out.println("Pack Contents     : " + (packContents != null? packContents.size(): 0));
				
				// Mostrar componentes del pack
				for (it = packContents.keySet().iterator(); it.hasNext(); )	{
					pclass = (ProductClass)it.next();
					System.out.println("\t - " + pclass.getDescription());
					tempProd = packContents.get(pclass);
					if (tempProd != null)
						System.out.println("\t\t >> " + tempProd.description + " (" + tempProd.id + ")");
					
					// The valid product ids are worked out by the class relative to this product.
					list = pclass.getProductIds(this);
					System.out.println("\t\t> Valid Products : " + list.size());
					for (int k = 0; k < list.size(); k++)
						System.out.println("\t\t\t - " + (String)list.get(k));
				}
				System.out.println();
			}			

			// The list variable is reused for each class's product ids inside the loop; the loop's
			// iterator still walks the complements list.
			if ((list = complements) != null)	{
				System.out.println("Complements Admitted     :" + list.size());
				
				for (it = list.iterator(); it.hasNext(); )	{
					pclass = (ProductClass)it.next();
					System.out.println("\t - " + pclass.getDescription());
					list = pclass.getProductIds(this);
					System.out.println("\t\t> Valid Products : " + list.size());
					for (int k = 0; k < list.size(); k++)
						System.out.println("\t\t\t - " + (String)list.get(k));
				}
				System.out.println();
			}			
			
			ProductOption	oneOption;
			OptionValue		oneValue;
			List			values;
			
			if ((list = getOptions()).size() > 0)	{
				System.out.println("Num Options     : " + list.size());
				for (int i = 0; i < list.size(); i++)	{
					oneOption = (ProductOption)list.get(i);
					System.out.println("\t- Option: " + oneOption.toString());
					if ((values = oneOption.getCompatibleValues()) != null)	{
						System.out.println("\t\t> Compatible Values : " + values.size());
						for (int k = 0; k < values.size(); k++)
							System.out.println("\t\t\t - " + (oneValue = (OptionValue)values.get(k)).toString());
					}
				}
				System.out.println();
			}

			ProductAttribute attrib;

			if ((list = attributes) != null)	{
				System.out.println("Num Attributes     : " + list.size());
				
				for (int i = 0; i < list.size(); i++)	{
					attrib = (ProductAttribute)list.get(i);
					System.out.println("  - Attribute: " + attrib.getId() + " - " + attrib.getDescription());
					System.out.println("      > Value                : " + attrib.getValue() + " - " + attrib.getTextureDescription());
					
					List texts = attrib.getTextures();
					System.out.println("      > Compatible Textures : " + texts.size());
					
					// Texturas agrupadas del atributo
					List<String> ids = attrib.getGroupIds();
					for (String groupId : ids) {
						List<String> groupTexts = attrib.getTexturesInGroup(groupId);
						System.out.println("        - Group : " + groupId + " (" + groupTexts.size() + " textures)");
						for (String txt : groupTexts)
							System.out.println("           * Texture: " + txt);
					}
					
					if ((texts = attrib.getFilteredTextures()) != null)	{
						System.out.println("      > Texturas recomendadas : " + texts.size());						
						for (int k = 0; k < texts.size(); k++)
							System.out.println("        - " + (String)texts.get(k));
					}							
				}
				System.out.println();
			}
			
			System.out.println("URL Description           : " + descriptionUrl);
			System.out.println("URL Prices           \t  : " + pricesUrl);
			
			it = (list = getBillingItems()).iterator();
			System.out.println("Billing Items             : " + list.size());
			while (it.hasNext())	{
				TextPair item = (TextPair)it.next();
				System.out.println("                            > type='" + item.getType() + "' content='" + item.getContent() + "'");
			}
			
			// Imprimir información sobre los editores del producto
			List plist;
			
			if ((plist = getEditors()).size() > 0)	{
				System.out.println("Editores de producto      : " + plist.size());
				
				HashMap map;
				for (Iterator pit = plist.iterator(); pit.hasNext(); ) {
					ProductInfo pi = (ProductInfo)pit.next();
					System.out.println("    > Editor: " + pi.getType() + " - " + pi.getId() + " - " + pi.getTitle());
					for (it = (map = pi.getAttributes()).keySet().iterator(); it.hasNext(); ) {
						label = (String)it.next();
						System.out.println("         > " + label + ": " + (String)map.get(label));
					}
				}
			}
			
		
		} catch (Throwable e)	{
			e.printStackTrace();
			return;
		}
	}

	public final String getId()
	{
		return id;
	}
	
	/**
	 * Returns exactly the field, so the result is null when no type was loaded or copied.
	 */
	public final String getType()	{
		String result = null;
		
		if (type != null)
			result = type;
		return result;
	}
	
	public final String getDescription()	{
		return description;
	}

	public final void setDescription(String description) {
		this.description = description; 
	}

	/**
	 * Defaults to the product id. The first MODEL3D editor in sorted order replaces that default
	 * with its "model3d" attribute, which may be null. Placeholders are expanded only when a
	 * document is given. This needs editors to be non-null, which holds after loadXml.
	 */
	public final String get3DModel(XmlDocument xml)	{
		String result = id;
		ProductInfo editor;
		
		// Obtener modelo 3D actual según el editor MODEL3D del producto
		for (int i = 0; i < editors.size(); i++) {
			editor = (ProductInfo)editors.get(i);
			if (editor.getType() == EditorKind.MODEL3D) {
				result = editor.getAttribute("model3d");

				break;
			}
		}
		
		if (result != null && xml != null)
			result = ProductOrder.expandPlaceholders(result, this, xml);
		
		return result;
	}
	
	/**
	 * Builds the ids "IMAGE_<id>" and "TEXT_<id>" from every CustomImage and CustomText in
	 * xmlSource, then resets the matching options. Options with no such entry, and every option
	 * when xmlSource is null, are left untouched.
	 */
	public final void refreshCustomEditors() {
		List<Node> nodeList;
		String spath;
		
		List<String> ids = new ArrayList<String>();
		
		if (xmlSource != null) {
			spath = "/LabConfig/EditorData/CustomImages/CustomImage";
			for (Node snode : nodeList = xmlSource.selectNodes(spath, (Node)null)) {
				String id = xmlSource.getAttribute(snode, "id");
				ids.add("IMAGE_" + id);
			}
			
			spath = "/LabConfig/EditorData/CustomTexts/CustomText";
			for (Node snode : nodeList = xmlSource.selectNodes(spath, (Node)null)) {
				String id = xmlSource.getAttribute(snode, "id");
				ids.add("TEXT_" + id);
			}
		}
		
		// Reiniciar las opciones de imágenes y textos personalizados
		ProductOption option;
		for (String optionId: ids) {
			if ((option = findOption(optionId)) != null) {
				option.reset();
			}
		}
	}	
	
	public final String getGalleryUrl()
	{
		return galleryUrl;
	}
	
	public final String getDescriptionUrl()
	{
		return descriptionUrl;
	}
	
	public final String getPricesUrl()
	{
		return pricesUrl;
	}
	
	/**
	 * Never returns null, so callers can iterate it directly.
	 */
	public final List getBillingItems()
	{
		if (billingItems == null)
			return new ArrayList();
		
		return billingItems;
	}

	// Atributos definidos para el producto
	public final List getAttributes()
	{
		return attributes;
	}

	// Actualiza el valor y descripción de los atributos con el id indicado
	public final void updateAttribute(String attrId, String value, String textDesc) {
		for (Iterator it = attributes.iterator(); it.hasNext(); ) {
			ProductAttribute attr = (ProductAttribute)it.next();
			if (attr.getId().equals(attrId)) {
				attr.setValue(value);
				attr.setTextureDescription(textDesc);
			}
		}
	}
	
	/**
	 * Each existing attribute whose id appears in replaceAttrs is replaced by the replacement with
	 * that id, and the replacements are appended at the end. A replacement with no existing match
	 * is not added. For example, [A, B, C] with a new B gives [A, C, B'].
	 */
	private void replaceAttributes(List replaceAttrs) {
		if (replaceAttrs == null || replaceAttrs.size() == 0 || attributes == null)
			return;
		
		List found1 = new ArrayList();
		List found2 = new ArrayList();
		for (Iterator it1 = attributes.iterator(); it1.hasNext(); ) {
			ProductAttribute temp1 = (ProductAttribute)it1.next();
			for (Iterator it2 = replaceAttrs.iterator(); it2.hasNext(); ) {
				ProductAttribute temp2 = (ProductAttribute)it2.next();
				if (temp2.getId().equals(temp1.getId())) {
					found1.add(temp1); // Borrado
					found2.add(temp2); // Añadir nuevo
				}
			}
		}
		
		attributes.removeAll(found1);
		attributes.addAll(found2);
	}
	
	/**
	 * Replaces the first attribute with the same id by appending the new one, so a replaced
	 * attribute moves to the end. The list is created on first use.
	 */
	private void addAttribute(ProductAttribute attrib) {
		// En caso de repetido se elimina el existente para añadirlo
		if (attributes != null) {
			for (Iterator it = attributes.iterator(); it.hasNext(); ) {
				ProductAttribute attr = (ProductAttribute)it.next();
				if (attr.getId() != null && attr.getId().equals(attrib.getId())) {
					it.remove();
					break;
				}
			}
		} else {
			attributes = new ArrayList();
		}
		
		attributes.add(attrib);
	}
	
	/**
	 * Unlike updateAttribute, the match here ignores case.
	 */
	public final ProductAttribute findAttribute(String attrId)	{
		if (attributes != null)	{
			for (Iterator it = attributes.iterator(); it.hasNext(); )	{
				ProductAttribute attr = (ProductAttribute)it.next();
				if (attr.getId().equalsIgnoreCase(attrId))
					return attr;
			}
		}
		
		return null;
	}
	
	//================================================================================
	// 	Option Management Methods
	//================================================================================
	
	public final List<ProductOption> getOptions()	{
		if (options == null)
			return new ArrayList();
		
		return options;
	}
	
	public final void setOptions(List options)	{
		this.options = options;
	}
	
	// Reinicia las opciones cuyo valor lleva el prefijo de este producto, incluidos los componentes del pack
	public final void resetPrefixedOptions()	{
		if (packContents != null) {
			for (Iterator it = packContents.keySet().iterator(); it.hasNext(); ) {
				Product content;
				if ((content = packContents.get(it.next())) != null)
					content.resetPrefixedOptions();
			}
		}
		
		if (options != null) {
			for (Iterator it = options.iterator(); it.hasNext(); ) {
				ProductOption opt = (ProductOption)it.next();
				if (opt.getOptionValue() != null && opt.getValueId().startsWith(getOptionPrefix()))
					opt.reset();
			}
		}
	}
	
	// Sustituye el prefijo de categoría de los valores de opción por el de este producto
	public final boolean applyOptionPrefix()	{
		if (options != null) {
			for (Iterator it = options.iterator(); it.hasNext(); ) {
				ProductOption opt = (ProductOption)it.next();
				String valueId;
				
				if ((valueId = opt.getValueId()) == null) {
					System.out.println("OPCION NULA");
					continue;
				}
				
				int pos;
				String prefix;
				// Values that do not look prefixed, or that have no underscore after the first
				// character, are left as they are.
				if (!valueId.matches("P(\\d{1,2})_.*") && !valueId.matches("PX_.*") || (pos = valueId.indexOf("_")) <= 0
						|| (prefix = valueId.substring(0, pos + 1)).equals("PKG_"))
					continue;
				
				String rest = valueId.substring(pos + 1);
				if (!prefix.equals(getOptionPrefix())) {
					opt.setPrefix(getOptionPrefix());
					prefixChanged = true;
					
					// Valor y etiqueta propios; los que solo repiten la clave anterior siguen a la nueva
					OptionValue value = new OptionValue(opt.getId());
					// A value or label that only repeated the old key is not copied, so the new
					// OptionValue falls back to its own; real values and labels are carried over.
					if (!valueId.equals(opt.getOptionValue().getValue()))
						value.setValue(opt.getOptionValue().getValue());
					value.setData(opt.getOptionValue().getData());
					if (!valueId.equals(opt.getOptionValue().getLabel()))
						value.setLabel(opt.getOptionValue().getLabel());
					value.setKey(getOptionPrefix() + rest);
					opt.setOptionValue(value);
				}
			}
		}
		
		return true;
	}
	
	// Los ficheros del producto siguen a su nuevo número en el pedido (P<anterior>_ pasa a P<nuevo>_):
	// los de sus opciones, con el texto del editor 3-D de cada imagen, y los de sus plantillas
	public final void renameFiles(int newIndex)	{
		String oldPrefix = getOptionPrefix();
		if (newIndex == categoryId) return;
		for (ProductOption option : getOptions()) {
			for (Object obj : option.getFiles() != null ? option.getFiles() : new ArrayList()) {
				OptionFile label = (OptionFile)obj;
				File file = new File(label.getName());
				if (!file.getName().startsWith(oldPrefix)) continue;
				String rest = file.getName().substring(oldPrefix.length());
				// An image file also has its text companion renamed. For example, from 2 to 4,
				// "P2_IMAGE_logo.png" becomes "P4_IMAGE_logo.png" and "P2_TEXT_logo.txt" becomes
				// "P4_TEXT_logo.txt". File.renameTo just returns false when the companion does not
				// exist.
				if (rest.matches("IMAGE_.*\\.\\w+")) {
					File text = new File(file.getParentFile(), oldPrefix + rest.replaceFirst("IMAGE_(.*)\\.\\w+", "TEXT_$1.txt"));
					text.renameTo(renumbered(text, oldPrefix, newIndex));
				}
				File renamed = renumbered(file, oldPrefix, newIndex);
				// The recorded name changes only when the rename succeeds, so the option never
				// points at a name that does not exist.
				if (file.renameTo(renamed)) label.setName(renamed.getAbsolutePath());
			}
			for (Object obj : option.getTemplates() != null ? option.getTemplates() : new ArrayList()) {
				MaskTemplate template = (MaskTemplate)obj;
				if (!template.getBaseName().startsWith(oldPrefix)) continue;
				for (File f : template.getFiles())
					f.renameTo(renumbered(f, oldPrefix, newIndex));
				// The template is pointed at its renumbered file whatever each renameTo returned.
				File renamed = renumbered(template.getTemplateFile(), oldPrefix, newIndex);
				template.setTemplateFile(renamed);
				template.setTemplatePath(renamed.getAbsolutePath());
				template.load(); // Sus fotos se buscan junto al fichero renombrado
			}
		}
	}
	
	// El fichero con el número nuevo en lugar del prefijo anterior
	private static File renumbered(File file, String oldPrefix, int newIndex)	{
		return new File(file.getParentFile(), "P" + newIndex + "_" + file.getName().substring(oldPrefix.length()));
	}
	
	public final boolean isPrefixChanged()	{
		return prefixChanged;
	}
	
	public final List getNeededOptions()	{
		return neededOptions;
	}
	
	// Indica si la opción es necesaria para el producto y en tal caso le asocia su definición
	public final boolean bindNeededOption(ProductOption option)	{
		if (option == null)
			return false;
		
		boolean needed;
		if (needed = NeededOption.findByIdRecursive(option.getId(), neededOptions) != null)
			option.applyNeededOption(NeededOption.isHidden(option.getId(), neededOptions));
		
		return needed;
	}
	
	/**
	 * The fixed keys ID, TYPE and PRODUCT_CLASS go in first, then one entry per option, id to
	 * value id. An option whose id equals a fixed key therefore overwrites it.
	 */
	public final HashMap getValueMap()	{
		HashMap map = new HashMap();
		
		map.put("ID", id);
		map.put("TYPE", type);
		map.put("PRODUCT_CLASS", getProductClassName());
		if (options != null) {
			for (Iterator it = options.iterator(); it.hasNext(); ) {
				ProductOption opt = (ProductOption)it.next();
				map.put(opt.getId(), opt.getValueId());
			}
		}
		
		return map;
	}
	
	// Reemplaza la opción con el mismo id o la inserta en la posición indicada (al final si no es válida)
	public final void putOption(ProductOption option, int index)	{
		if (option == null)
			return;
		
		if (options == null)
			options = new ArrayList();
		
		int found = -1;
		for (int i = 0; i < options.size(); i++) {
			if (((ProductOption)options.get(i)).getId().equals(option.getId())) {
				found = i;
				break;
			}
		}
		
		if (found < 0) {
			if (index >= 0 && index <= options.size()) {
				options.add(index, option);
				return;
			}
			options.add(option);
			return;
		}
		
		options.set(found, option);
	}
	
	public final void putOption(ProductOption option)	{
		putOption(option, -1);
	}
	
	/**
	 * findOption ignores case, so this removes the first option whose id matches without regard to
	 * case.
	 */
	public final void removeOption(String optionId)	{
		ProductOption option;
		if ((option = findOption(optionId)) != null)
			options.remove(option);
	}
	
	public final ProductOption findOption(String optionId)	{
		if (options != null) {
			for (Iterator it = options.iterator(); it.hasNext(); ) {
				ProductOption option = (ProductOption)it.next();
				if (option.getId().equalsIgnoreCase(optionId))
					return option;
			}
		}
		
		return null;
	}
	
	/**
	 * COMBO options give their value id and TEXT or SPINNER options their text. Any other type, or
	 * an absent option, gives null.
	 */
	public final String getOptionValueText(String optionId)	{
		String result = null;
		ProductOption option;
		
		if ((option = findOption(optionId)) != null) {
			if (option.getType() == OptionType.COMBO)
				result = option.getValueId();
			else if (option.getType() == OptionType.TEXT || option.getType() == OptionType.SPINNER)
				result = option.getTextValue();
		}
		
		return result;
	}
	
	/**
	 * An unknown option is created and added even when its definition fails to load, and this
	 * always returns true. A COMBO value not found among the option's values is stored as a new
	 * OptionValue.
	 */
	public final boolean setOptionValue(String optionId, String value, XmlDocument xml)	{
		ProductOption option;
		
		if ((option = findOption(optionId)) == null) {
			if (!(option = new ProductOption(optionId)).loadFrom(xml))
				System.err.println("Error al cargar la opción " + optionId + " del producto " + description + " desde fichero LAC");
			
			if (options == null)
				options = new ArrayList();
			options.add(option);
		}
		
		switch (option.getType()) {
		case COMBO:
			OptionValue ovalue;
			if ((ovalue = option.findValue(value)) != null) {
				option.setOptionValue(ovalue);
				break;
			}
			option.setOptionValue(new OptionValue(value));
			break;
		case TEXT:
		case SPINNER:
			option.setTextValue(value);
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * files must be non-null. Every listed path that is not an existing regular file is added to
	 * missingFiles, which keeps growing across calls.
	 */
	public final boolean setOptionFiles(String optionId, List files)	{
		ProductOption option;
		
		if ((option = findOption(optionId)) == null) {
			System.err.println("Opción no encontrada para asignar ficheros : " + optionId);
			return false;
		}
		
		option.setFiles(files);
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			File file;
			if (!(file = new File(((OptionFile)it.next()).getName())).isFile())
				missingFiles.add(file);
		}
		
		return true;
	}
	
	/**
	 * Stores the count as the value of a fresh NUMCOPIES option, replacing any earlier one, so the
	 * option's other settings are not kept.
	 */
	public final void setNumCopies(int count)	{
		ProductOption option;
		(option = new ProductOption("NUMCOPIES")).setOptionValue(new OptionValue(Integer.toString(count)));
		putOption(option, -1);
	}
	
	/**
	 * Gives 0 when the option is absent or its text is not an integer.
	 */
	public final int getNumCopies()	{
		int count = 0;
		try {
			count = getOptionValueText("NUMCOPIES") == null ? 0 : Integer.parseInt(getOptionValueText("NUMCOPIES"));
		} catch (NumberFormatException e) {
			System.err.println("Fallo al convertir valor de opción 'NUMCOPIES' a entero");
		}
		
		return count;
	}
	
	/**
	 * Every file becomes a MaskTemplate, whether or not it exists or loads. Missing files go into
	 * missingFiles and load failures make the result false. When the option is absent, the
	 * templates are discarded, but missingFiles has already grown. files must be non-null.
	 */
	public final boolean setOptionTemplates(String optionId, List files)	{
		boolean ok = true;
		int count = 0;
		ArrayList templates = new ArrayList();
		
		for (File file : (List<File>)files) {
			MaskTemplate template;
			if (!(template = new MaskTemplate(file)).getTemplateFile().isFile()) {
				missingFiles.add(file);
			} else if (!template.load()) {
				System.err.println("Error al cargar la plantilla del archivo: " + file.getAbsolutePath());
				ok = false;
			}
			if (files.size() > 1)
				count++;
			templates.add(template);
		}
		
		ProductOption option;
		if ((option = findOption(optionId)) == null) {
			System.err.println("Opción no encontrada para asignar plantillas: " + optionId);
			return false;
		}
		
		option.setTemplates(templates);
		return ok;
	}
	
	/**
	 * Same as setOptionTemplates, except that a null list assigns an empty template list to the
	 * option.
	 */
	public final boolean setOptionTemplatesOrEmpty(String optionId, List files)	{
		boolean ok = true;
		int count = 0;
		ArrayList templates = new ArrayList();
		
		if (files != null) {
			for (File file : (List<File>)files) {
				MaskTemplate template;
				if (!(template = new MaskTemplate(file)).getTemplateFile().isFile()) {
					missingFiles.add(file);
				} else if (!template.load()) {
					System.err.println("Error al cargar la plantilla del archivo: " + file.getAbsolutePath());
					ok = false;
				}
				if (files.size() > 1)
					count++;
				templates.add(template);
			}
		}
		
		ProductOption option;
		if ((option = findOption(optionId)) == null) {
			System.err.println("Opción no encontrada para asignar plantillas: " + optionId);
			return false;
		}
		
		option.setTemplates(templates);
		return ok;
	}
	
	//================================================================================
	// 	Pack Management Methods
	//================================================================================
	
	public final boolean hasPack()	{
		if (packContents != null)
			return true;
		
		return false;
	}
	
	// Todos los componentes del pack están asignados y validados
	public final boolean isPackComplete()	{
		if (packContents != null && packContents.size() != 0) {
			for (Iterator it = packContents.keySet().iterator(); it.hasNext(); ) {
				Product content = packContents.get(it.next());
				if (content == null || !content.validate())
					return false;
			}
			return true;
		}
		
		return false;
	}
	
	// Algún componente del pack está asignado y validado
	public final boolean isAnyPackComponentValid()	{
		if (packContents != null) {
			for (Iterator it = packContents.keySet().iterator(); it.hasNext(); ) {
				Product content = packContents.get(it.next());
				if (content != null && content.validate())
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Needs packContents to be non-null; the lookup relies on ProductClass equality.
	 */
	public final Product getPackContent(ProductClass pclass)	{
		return packContents.get(pclass);
	}
	
	// Busca la clase del pack con el identificador indicado
	private ProductClass findPackClass(String classId)	{
		if (packContents != null && classId != null) {
			for (Iterator it = packContents.keySet().iterator(); it.hasNext(); ) {
				ProductClass pc = (ProductClass)it.next();
				if (pc.getId().equals(classId))
					return pc;
			}
		}
		
		return null;
	}
	
	/**
	 * Assigns the product only to a class already in the pack, matched exactly by id, and never
	 * adds new classes. It does not set the product's parent, which isPackComponent relies on.
	 */
	public final boolean addPackContent(Product product, String classId)	{
		if (classId == null) {
			System.err.println("[Product.addProductContent] Identificador de clase no debe ser null");
			return false;
		}
		
		if (packContents == null)
			packContents = new LinkedHashMap();
		
		for (Iterator it = packContents.keySet().iterator(); it.hasNext(); ) {
			ProductClass pc = (ProductClass)it.next();
			if (pc.getId().equals(classId)) {
				packContents.put(pc, product);
				return true;
			}
		}
		
		System.err.println("[Product.addProductContent] El producto " + product.id + " no pertenece a la clase " + classId
				+ " del producto/pack " + id);
		return false;
	}
	
	public final boolean addPackContent(Product product, ProductClass pclass)	{
		return addPackContent(product, pclass.getId());
	}
	
	/**
	 * The class key stays in the pack with a null value. This returns false when nothing was
	 * assigned.
	 */
	public final boolean removePackContent(ProductClass pclass)	{
		if (packContents != null && packContents.get(pclass) != null) {
			packContents.put(pclass, null);
			return true;
		}
		
		return false;
	}
	
	// Indica si este producto está asignado como componente del pack padre
	public final boolean isPackComponent()	{
		Product pack;
		
		if ((pack = parent) != null && pack.hasPack()) {
			for (Iterator it = pack.packContents.keySet().iterator(); it.hasNext(); ) {
				if (equals(pack.packContents.get(it.next())))
					return true;
			}
			return false;
		}
		
		return false;
	}
	
	public final boolean isClassDependent()	{
		if (productClass != null && !productClass.isStandalone())
			return true;
		
		return false;
	}
	
	/**
	 * Unlike hasPack, an empty complements list counts as having none.
	 */
	public final boolean hasComplements()	{
		if (complements != null && complements.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * May return null when no complements were defined.
	 */
	public final List<ProductClass> getComplements()	{
		return complements;
	}
	
	public final boolean isGenerated()	{
		return generated;
	}
	
	public final void setGenerated(boolean value)	{
		this.generated = value;
	}

	public final int getMultiplier()	{
		return multiplier;
	}
	
	public final void setMultiplier(int count)	{
		multiplier = count;
	}
	
	public final boolean isSelected()	{
		return selected;
	}
	
	public final void setSelected(boolean selected)	{
		this.selected = selected;
	}
	
	// La cantidad mínima de unidades que se pueden pedir, puede ser una expresión
	public final int getMinUnits()	{
		return evaluateUnits(minUnits, 1);
	}
	
	public final void setMinUnits(int minUnits)	{
		this.minUnits = Integer.toString(minUnits);
	}
	
	/**
	 * Defaults to 0 when no value is set or evaluation fails.
	 */
	public final int getMaxUnits()	{
		return evaluateUnits(maxUnits, 0);
	}
	
	public final void setMaxUnits(int maxUnits)	{
		this.maxUnits = Integer.toString(maxUnits);
	}
	
	public final int getStepUnits()	{
		return evaluateUnits(stepUnits, 1);
	}
	
	public final void setStepUnits(int stepUnits)	{
		this.stepUnits = Integer.toString(stepUnits);
	}
	
	/**
	 * Expands placeholders only when xmlSource is set, then parses the result as an int. A null
	 * expansion or a non-integer result logs and returns def. For example, "10" gives 10 and "abc"
	 * gives def.
	 */
	private int evaluateUnits(String setting, int def)	{
		if (setting == null)
			return def;
		
		String result = setting;
		
		// Se necesitan resolver identificadores de opción
		if (xmlSource != null && (result = ProductOrder.expandPlaceholders(setting, this, xmlSource)) == null)	{
			System.err.println("[Product.expandUnits] No se puede evaluar la expresión.");
			return def;
		}
		
		int min = def;
		try {
			min = Integer.parseInt(result);
		} catch (NumberFormatException e)	{
			System.err.println("[Product.expandUnits] Formato incorrecto.");
		}
		
		return min;
	}
	
	//================================================================================
	//  Product Class Management Methods
	//================================================================================

	public final String getProductClassName()	{
		if (productClass == null)
			return null;
		
		return productClass.getId();
	}
	
	public final ProductClass getProductClass()	{
		return productClass;
	}
	
	/**
	 * Comprueba si el producto está completo y acumula los mensajes de lo que falta.
	 *
	 * @return true si el producto está listo.
	 */
	public final boolean validate()	{
		List list;
		Iterator it;
		NeededOption cneedoption;
		ProductOption copt;

		validationErrors = "";
		
		// Opciones necesarias para el producto
		for (it = neededOptions.iterator(); it.hasNext(); )	{
			cneedoption = (NeededOption)it.next();
			
			if ((copt = findOption(cneedoption.getId())) == null) {
				validationErrors += "Opción '" + cneedoption.getDescription() + "' pendiente de generar.\n";
			}		
		}
		
		if (options != null)	{
			for (it = options.iterator(); it.hasNext(); )	{
				copt = (ProductOption)it.next();

				switch (copt.getType())	{
				case TEXT:
				case SPINNER:
					if (copt.getTextValue() == null) {
						validationErrors += "Opción '" + copt.getName() + "' pendiente de completar.\n";
						// An option without a value skips the template checks, so it adds one
						// message and no more.
						continue;
					}
					break;
				case COMBO:
					if (copt.getOptionValue() == null) {
						validationErrors += "Opción '" + copt.getName() + "' pendiente de completar.\n";
						continue;
					}
					break;
				default:
				}
				
				list = copt.getTemplates();
				for (int i = 0; list != null && i < list.size(); i++) {
					MaskTemplate templ;
					if (!(templ = (MaskTemplate)list.get(i)).isComplete()) {
						validationErrors += "La plantilla " + (i + 1) + " de '" + copt.getName() + "' no está completa.\n";
					}
				}
			}
		}
		
		ProductInfo editor;
		
		// Comprobaciones de los editores habilitados
		list = getEditors();
		for (int i = 0; i < list.size(); i++)	{
			editor = (ProductInfo)list.get(i);
			if (editor.isEnabled())	{
				switch (editor.getType())	{
				case MODEL3D:
					// The "required" attribute lists option ids separated by ';'. At most one
					// message is added per editor, on the first id that has no option.
					String result = evaluateEditorAttribute(editor, "required");
					if (result != null)	{
						// Puede contener varias opciones requeridas separadas por ';'
						String[] splitArray = result.split(";");
						for (String requiredId: splitArray) {
							if (findOption(requiredId) == null) {
								validationErrors += "Falta completar imágenes y/o textos sobre el modelo 3D del producto.\n";
								break;
							}
						}
					}
					break;
				case TEMPLATES:
					ProductOption opt;
					String slv;
					List tlist;
					// A minimum of 1 and a maximum of 0 are the defaults. A maximum of 0 means no
					// upper bound, because the check below needs it to be positive. Attributes
					// that are absent or not integers leave the defaults in place.
					int minTemplates = 1;
					int maxTemplates = 0;
					
					if ((opt = findOption(editor.getId())) == null)	{
						// Falta la opción que genera el editor de plantillas
						validationErrors += "Pendiente el paso de edición: '" + editor.getTitle() + "'.\n";
						break;
					}

					// Plantillas mínimas/máximas definidas en el editor
					slv = evaluateEditorAttribute(editor, "minTemplates");
					try {
						minTemplates = Integer.parseInt(slv);
					} catch (Exception e)	{}
					
					slv = evaluateEditorAttribute(editor, "maxTemplates");
					try {
						maxTemplates = Integer.parseInt(slv);
					} catch (Exception e)	{}
					
					if ((tlist = opt.getTemplates()) == null)	{
						// Si el editor no fue realizado aún no vendrán plantillas
						validationErrors += "Pendiente añadir contenido a: '" + opt.getName() + "'.\n";
						break;
					}
					
					// For example, with minTemplates "2" and one template, the minimum message is
					// added.
					if (tlist.size() < minTemplates) {
						validationErrors += "El número de plantillas de '" + opt.getName() + "' debe ser como mínimo de " + minTemplates + ".\n";
					}
					
					if (maxTemplates > 0 && tlist.size() > maxTemplates) {
						validationErrors += "No puede haber más de " + maxTemplates + " plantillas de '" + opt.getName() + "'.\n";
					}
					
					MaskTemplate template;
					File file;
					
					for (int j = 0; j < tlist.size(); j++)	{
						template = (MaskTemplate)tlist.get(j);
						file = template.getTemplateFile();
					    if (!file.exists())	{
							validationErrors += "No se encuentra la plantilla " + (j + 1) +
									" para " + opt.getName() + "'.\n";
							// Only the first missing template file is reported.
							break;
					    }
					}					
					break;
				case COPIES:
					if ((opt = findOption(editor.getId())) == null) {
						// Falta la opción que genera el editor de copias
						validationErrors += "Pendente el paso de edición: '" + editor.getTitle() + "'.\n";
						break;
					}
					
					// Copias mínimas/máximas definidas en el editor
					minTemplates = 1;
					maxTemplates = 0;
					slv = evaluateEditorAttribute(editor, "minCopies");
					try {
						minTemplates = Integer.parseInt(slv);
					} catch (Exception e)	{}
					
					slv = evaluateEditorAttribute(editor, "maxCopies");
					try {
						maxTemplates = Integer.parseInt(slv);
					} catch (Exception e)	{}
					
					int templates = opt.getCopyCount(); // número de copias establecido
					int files = opt.getFileCount(); // total de archivos añadidos
					
					if (templates < minTemplates) {
						validationErrors += "El número de copias de '" + opt.getName() + "' debe ser como mínimo de " + minTemplates + ".\n";
					}
					
					if (maxTemplates > 0 && templates > maxTemplates) {
						validationErrors += "No puede pedirse más de " + maxTemplates + " copias de '" + opt.getName() + "'.\n";
					}
					
					// Archivos mínimos/máximos definidos en el editor
					minTemplates = 1;
					maxTemplates = 0;
					slv = evaluateEditorAttribute(editor, "minFiles");
					try {
						minTemplates = Integer.parseInt(slv);
					} catch (Exception e) {}

					slv = evaluateEditorAttribute(editor, "maxFiles");
					try {
						maxTemplates = Integer.parseInt(slv);
					} catch (Exception e) {}
					
					if (files < minTemplates) {
						validationErrors += "El número de archivos de '" + opt.getName() + "' debe ser como mínimo de " + minTemplates + ".\n";
					}
					
					if (maxTemplates > 0 && files > maxTemplates) {
						validationErrors += "No se admiten más de " + maxTemplates + " archivos de '" + opt.getName() + "'.\n";
					}
					
					// Comprobar que existen todos los archivos añadidos
					if (opt.getFiles() != null) {
						// Unlike templates, every missing file is reported.
						for (OptionFile optFile: (List<OptionFile>)opt.getFiles()) {
							file = new File(optFile.getName());
					        if (!file.isFile())	{
								validationErrors += "No se encuentra el archivo '" + file.getAbsolutePath() + "'.\n";
					        }
						}
					}
					
					break;
				default:
				}
			}
		}
		
		// Comprobaciones sobre pack => el producto actual es un producto pack
		if (hasPack() && !isPackComplete()) {
			validationErrors += "Falta completar alguno de los componentes del pack.\n";
			return false;
		}
		
		return validationErrors.isEmpty();
	}
	
	public final void clearErrors() {
		validationErrors = "";
	}
	
	/**
	 * Expands an editor attribute against xmlSource; callers parse the result and keep their
	 * defaults when it is not usable.
	 */
	private String evaluateEditorAttribute(ProductInfo editor, String attrName)	{
		return ProductOrder.expandPlaceholders(editor.getAttribute(attrName), this, xmlSource); 
	}
	
	//================================================================================
	//  Category Management Methods
	//================================================================================
	
	public final int getCategoryId()	{
		return categoryId;
	}
	
	/**
	 * Values of zero or less are ignored, so once a positive id is set it cannot be cleared here.
	 */
	public final void setCategoryId(int categoryId)	{
		if (categoryId > 0)
			this.categoryId = categoryId;
	}
	
	/**
	 * For example, categoryId 12 gives "P12_", the prefix used in option values and file names.
	 */
	public final String getOptionPrefix()	{
		return "P" + categoryId + "_";
	}
	
	// Si el producto no tiene producto padre retorna el orden asignado
	public final int getParentCategoryId()	{
		return (parent == null? sortOrder: parent.categoryId);
	}
	
	/**
	 * order must be non-null. Only digits are accepted, so "07" gives 7 and "-3" or "a1" gives -1.
	 */
	public final void setSortOrder(String order)	{
		sortOrder = order.matches("[0-9]+")? Integer.parseInt(order): -1;
	}

	public final List getEditors()	{
		if (editors == null)
			return new ArrayList();
		
		return editors;
	}
	
	/**
	 * The match is exact and needs each editor to have a non-null id.
	 */
	public final ProductInfo findEditor(String editorId)	{
		if (editorId == null || editors == null)
			return null;
			
		for (Iterator it = editors.iterator(); it.hasNext(); )	{
			ProductInfo pinfo = (ProductInfo)it.next();
			if (pinfo.getId().equals(editorId))
				return pinfo;
		}
		
		return null;
	}
	
	// Determina si el editor es necesario para este producto
	public final boolean checkEditor(ProductInfo editor)	{
		String exp;
		
		if ((exp = editor.getAttribute("generate")) != null && !(Boolean.parseBoolean(ProductOrder.expandPlaceholders(exp, this, xmlSource)))) {
			System.err.println("Editor deshabilitado: " + editor.getId());
			return false;
		}
		
		Dimension2D size = ProductOrder.computeEditorDimensions(this, editor, xmlSource);
		String fixed = editor.getAttribute("fixedTemplates");
		
		if (editor.getType() == EditorKind.COPIES && size == null) {
			System.err.println("Editor de copias no necesario: " + editor.getId());
			return false;
		}
		
		if (editor.getType() == EditorKind.TEMPLATES &&
			size == null && fixed == null) {
			System.err.println("Editor de plantillas no necesario: " + editor.getId());
			return false;
		}
		
		return true;
	}
	
	// Lista sin repetidos de los placeholders de todos los editores
	public final List getEditorTags() {
		List list = new ArrayList();
		
		if (editors != null) {
			for (Iterator it = editors.iterator(); it.hasNext(); ) {
				ProductInfo pi = (ProductInfo)it.next();
				List slist = pi.getPlaceholders();
				for (Iterator sit = slist.iterator(); sit.hasNext(); ) {
					String key = (String)sit.next();
					if (!list.contains(key))
						list.add(key);
				}
			}
		}
		
		return list;
	}
	
	// Identificadores de los editores que usan el placeholder indicado
	public final Set getEditorsWithTag(String tag) {
		Set set = new HashSet();
		
		if (editors != null) {
			for (Iterator it = editors.iterator(); it.hasNext(); ) {
				ProductInfo pi = (ProductInfo)it.next();
				List list = pi.getPlaceholders();
				if (list.contains(tag))
					set.add(pi.getId());
			}
		}
		
		return set;
	}
	
	public final void setParent(Product parent)	{
		this.parent = parent;
	}
	
	public final Product getParent()	{
		return parent;
	}

	/**
	 * Busca la propiedad en los contextos heredados de la clase de producto, en orden.
	 *
	 * @param attrId: atributo a leer para propiedades de los editores.
	 *
	 * @return El valor de la primera coincidencia o null.
	 */
	public final String getEditorProperty(String attrId)	{
		ProductContext pc;
		
		for (Iterator it = productClassNames.iterator(); it.hasNext(); )	{
			pc = (ProductContext)it.next();
			if (pc.getInheritedOptions().containsKey(attrId))
				return (String)pc.getInheritedOptions().get(attrId);
		}
		
		return null;
	}
	
	// Producto del primer contexto heredado que define la propiedad indicada
	public final Product getEditorLinkedProduct(String attrId)	{
		ProductContext pc;
		
		for (Iterator it = productClassNames.iterator(); it.hasNext(); )	{
			pc = (ProductContext)it.next();
			if (pc.getInheritedOptions().containsKey(attrId))
				return pc.getProduct();
		}
		
		return null;
	}
	
	// Campos personalizables para el producto
	public final Map getExtraFields()	{
		return extraFields;
	}

	@Override
	public final String toString()	{
		if (description != null)
			return description;

		return id;
	}
	
	// Se usa identidad
	@Override
	public final boolean equals(Object obj) {
		// Object.hashCode is also identity-based, so hash-based collections stay consistent with
		// this equality.
		return (this == obj);
	}

	/**
	 * Collections are shared by reference with the linked product, except that absent options or
	 * needed options become fresh empty lists. Units are copied through the getters, so
	 * expressions are frozen to their evaluated ints: an absent minUnits becomes "1" and an absent
	 * maxUnits becomes "0". galleryUrl, descriptionUrl, allowCC and categoryId are not copied.
	 */
	private void copyFrom(Product other) {
		type = other.type;
		description	= other.description;
		packContents = other.packContents;
		complements	 = other.complements;
		
		// Opciones que necesita
		options	= other.getOptions();
		neededOptions = (other.neededOptions != null? other.neededOptions: new ArrayList());
		
		attributes = other.attributes;

		pricesUrl = other.pricesUrl;
		billingItems = (other.getBillingItems() != null? other.getBillingItems(): new ArrayList());
		
		editors = other.getEditors();
		
		// No se copia categoryId
		
		processor = other.processor;
		
		setMinUnits(other.getMinUnits());
		setMaxUnits(other.getMaxUnits());
		setStepUnits(other.getStepUnits());

		allowNoPrint = other.allowNoPrint;
		
		tickets = other.tickets;
		
		alert = other.alert;
	}
	
	/**
	 * A class is appended once per call, so the same class can appear more than once.
	 */
	public final void addClassRequirement(ProductClass reqClass) {
		if (classRequirements == null)
			classRequirements = new ArrayList();
		
		classRequirements.add(reqClass);
	}
	
	public final void clearClassRequirements() {
		if (classRequirements != null)
			classRequirements.clear();
	}
	
	/**
	 * Mensaje de listo, en lugar de utilizar el método validate
	 * 
	 * @return El mensaje de preparado/incompleto.
	 */
	public final String getReadyMessage() {
		if (validationErrors == null)
			return "No se ha comprobado todavía si el producto está listo para enviar.";
		
		if (validationErrors.isEmpty())
			return "El producto está listo para enviar.";
			
		return validationErrors;
	}
	
	/**
	 * Gives one line per required class, or an empty string when there are none.
	 */
	public final String getMandatoryComplementsMessage() {
		String msg = "";
		
		// Se requieren uno o varios complementos que deben estar acompañando al producto
		if (classRequirements != null && classRequirements.size() > 0) {
			for (Iterator cit = classRequirements.iterator(); cit.hasNext(); ) {
				ProductClass pclass = (ProductClass)cit.next();
				msg += "El complemento '" + pclass.getDescription() + "' es obligatorio.\n";
			}
		}
		
		return msg;
	}
	
	// Retorna true si tiene tickets asociados al producto
	public final boolean hasTickets()	{
		if (tickets != null && tickets.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * May return null when the product has no tickets.
	 */
	public final List getTickets()	{
		return tickets;
	}
	
	private void addTicket(ProcessStep ticket)	{
		if (tickets == null)
			tickets = new ArrayList();
		
		tickets.add(ticket);
	}
	
	public final boolean allowsCC()	{
		return allowCC;
	}
	
	/**
	 * Asocia una clase de producto y configura a partir de ella los contextos heredados, los
	 * campos personalizables, los complementos y las opciones necesarias del producto.
	 *
	 * @param pclass: referencia a la clase de producto.
	 * @param rootProduct: producto padre.
	 * @param prodRefer: si se reemplazan los atributos con los de la clase.
	 */
	public final void setProductClass(ProductClass pclass, Product rootProduct, boolean prodRefer)	{
		this.productClass = pclass;
		this.parent = rootProduct;
		
		List contexts = pclass.collectInheritedOptions(this, rootProduct);
		productClassNames = (contexts != null ? contexts : new ArrayList());
		
		// Campos personalizables heredables			
		HashMap map = pclass.getInheritedAttributes(this, rootProduct);
		if (map != null)
			extraFields = map;
		
		pclass.applyProductOverrides(rootProduct.id, this);
		pclass.applyEditorOverrides(rootProduct.id, this);
		
		if (prodRefer)
			replaceAttributes(pclass.getAttributeOverrides());
		
		mergeComplements(pclass.getComplementProducts());
		
		mergeNeededOptions(pclass.getOptionsOverrides(), neededOptions);
		
		// Pueden haber quedado opciones huérfanas para la nueva clase del producto
		pruneOptions();
	}
	
	public final void setProductClassWithDefault(ProductClass pclass, Product rootProduct)	{
		setProductClass(pclass, rootProduct, true);
	}

	// Elimina las opciones que ya no son necesarias ni tienen editor asociado
	private void pruneOptions()	{
		if (options == null)
			return;
		
		ProductInfo pi;
		ProductOption copt;
		NeededOption nopt;
		Iterator it;
		
		for (it = options.iterator(); it.hasNext(); )	{
			copt = (ProductOption)it.next();
			String id = copt.getId();
			nopt = NeededOption.findByIdRecursive(id, neededOptions);
			pi   = findEditor(id);
			
			// Las opciones IMAGE_ o TEXT_ se conservan aunque no tengan editor asociado
			boolean whiteList = id.matches("(IMAGE|TEXT)_.*");
			
			if (nopt == null && pi == null && !whiteList)
				it.remove();
		}
	}
	
	// Integra las opciones nuevas en la lista existente, añadiendo, quitando o actualizando
	private void mergeNeededOptions(List newOptions, List oldOptions)	{
		String oid;
		NeededOption nopt1, nopt2;
		
		for (Iterator it = newOptions.iterator(); it.hasNext(); ) {
			nopt1 = (NeededOption)it.next();
			oid = nopt1.getId();
			
			nopt2 = NeededOption.findById(oid, oldOptions);
			if (nopt2 == null) {
				if (!nopt1.isRemove()) {
					oldOptions.add(nopt1);
				}
			}
			
			if (nopt2 != null && nopt1.isRemove()) {
				oldOptions.remove(nopt2);
			}
			
			if (nopt2 != null && !nopt1.isRemove()) {
				if (nopt1.getCondition() != null)
					nopt2.setCondition(nopt1.getCondition());
				if (NeededOption.isHidden(oid, newOptions))
					nopt2.setHidden(true);
				
				// Sincronización de filtros
				List newFilters = nopt1.getFilters();
				List oldFilters = nopt2.getFilters();
				
				for (Iterator fit1 = newFilters.iterator(); fit1.hasNext(); ) {
					OptionFilter filt1, filt2;
					
					filt1 = (OptionFilter)fit1.next();
					oid = filt1.getId();
					filt2 = OptionFilter.findById(oid, oldFilters);
					if (filt2 == null)	{
						if (!filt1.isRemove())
							oldFilters.add(filt1);
					}
					
					if (filt2 != null && filt1.isRemove())
						oldFilters.remove(filt2);
					
					if (filt2 != null && !filt1.isRemove())	{
						if (filt1.getCondition() != null)
							filt2.setCondition(filt1.getCondition());
						
						if (filt1.getInclude() != null)
							filt2.setInclude(filt1.getInclude());
						
						if (filt1.getExclude() != null)
							filt2.setExclude(filt1.getExclude());
						
						if (filt1.getDefaultValue() != null)
							filt2.setDefaultValue(filt1.getDefaultValue());
						
						// The last flag is copied every time, even when it is false.
						filt2.setLast(filt1.isLast());
					}
				}
				
				mergeNeededOptions(nopt1.getChildren(), nopt2.getChildren());
			}
		}
	}
	
	/**
	 * Each new class removes the first existing class with the same id and is appended unless
	 * flagged as remove. For example, [A, B] with new [B', C flagged remove] gives [A, B'].
	 */
	private void mergeComplements(List complements2)	{
		if (complements2 == null || complements2.size() == 0)
			return;
		
		if (complements == null)
			complements = new ArrayList();
		
		ProductClass pc1, pc2;
		List	del = new ArrayList();
		List	add = new ArrayList();
		
		for (Iterator it1 = complements2.iterator(); it1.hasNext(); ) {
			pc1 = (ProductClass)it1.next();

			for (Iterator it2 = complements.iterator(); it2.hasNext(); ) {
				pc2 = (ProductClass)it2.next();
				if (pc1.getId().equals(pc2.getId())) {
					del.add(pc2);
					break;
				}
			}
			
			if (!pc1.isRemove()) {
				add.add(pc1);
			}
		}
		
		complements.removeAll(del);
		complements.addAll(add);
	}
	
	// Clases del pack referenciadas por las reglas de la clase indicada
	public final Set<ProductClass> getRelatedProductClasses(ProductClass mainClass) {
		Set<ProductClass> related = new HashSet<ProductClass>();
		
		for (ExclusionRule rule: (List<ExclusionRule>)mainClass.getExclusionRules()) {
			ProductClass complement = findPackClass(rule.getSiblingClass());
			if (complement != null) {
				related.add(complement);
			}
		}

		for (InclusionRule rule: (List<InclusionRule>)mainClass.getInclusionRules()) {
			ProductClass complement = findPackClass(rule.getSiblingClass());
			if (complement != null) {
				related.add(complement);
			}
		}

		return related;
	}
	
	public final String getCatalogKey()	{
		return catalogKey;
	}
	
	public final void setCatalogKey(String catalogKey)	{
		this.catalogKey = catalogKey;
	}

	/**
	 * Busca la clase de producto con el identificador indicado entre las clases del pack y
	 * las clases complementarias admitidas.
	 *
	 * @param classId: identificador de la clase buscada.
	 *
	 * @return La clase de producto cuyo id se corresponde con classId.
	 */
	public final ProductClass findProductClassById(String classId) {
		// Pack classes are searched before complements, and the first exact id match wins.
		if (classId == null)
			return null;
		
		List list = new ArrayList();
		
		if (packContents != null)
			list.addAll(packContents.keySet());
		
		if (complements != null)
			list.addAll(complements);
		
		ProductClass pc;
		
		for (Iterator it = list.iterator(); it.hasNext(); )	{
			pc = (ProductClass)it.next();
			if (classId.equals(pc.getId()))
				return pc;
		}
		
		return null;
	}
	
	// Alguna opción de valor vacío tiene copias o plantillas con contenido
	public final boolean hasFixedQuantityOption()	{
		ProductOption opt;
		
		for (Iterator it = getOptions().iterator(); it.hasNext(); )	{
			opt = (ProductOption)it.next();
			if (opt.getOptionValue() != null && opt.getOptionValue().getValue().isEmpty())	{
				if (opt.getCopyCount() > 0)
					return true;
				
				if (opt.getTemplateCount() > 0)	{
					MaskTemplate templ;
					for (Iterator tit = opt.getTemplates().iterator(); tit.hasNext(); ) {
						templ = (MaskTemplate)tit.next();
						if (templ.load() && templ.getLayer(0).size() > 0)
							return true;
					}
				}
			}
		}
		
		return false;
	}
	

	/**
	 * Static, so one label is shared by every Product instance.
	 */
	static private String globalLabel = "";

	public static String getGlobalLabel() {
		return globalLabel;
	}
	
	public static void setGlobalLabel(String text) {
		globalLabel = text;
	}
}
