/*
 * Models a print order as a list of products plus header data (number, date, client reference,
 * promotion codes, comments, tracking) and moves it to and from an INI-style order file read
 * through IniFile, with an XML configuration held in config. Loading first picks the text encoding
 * from the file's first line, then reads the header and creates every product listed in
 * [Products]. Only after all products exist does it link parents, product classes and pack
 * contents, because those entries refer to other products by index. Files without a [Products]
 * section go to a single-product legacy reader. Writing emits the same sections back and renumbers
 * option values and file names to each product's index.
 */
package com.ralrezo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Dimension2D;
import javafx.scene.shape.Rectangle;

import org.w3c.dom.Node;

import com.app.templates.OptionLine;
import com.download.IniFile;
import com.download.XmlDocument;

/**
 * Instances are compared by order number, or by the second-level date key when both orders are
 * unnumbered (see equals); clone gives a shallow copy that shares the product list.
 */
public final class ProductOrder {
	/**
	 * Zero means unnumbered: the second constructor, setOrderNumber and getOrderNumber all turn
	 * negative values into 0, and equals falls back to the date key when both sides hold 0.
	 */
	private int orderNumber = 0;
	private Date orderDate = null;
	private String clientReference = null;
	private String description = null;
	private String status = null;
    private String courierId = null;
    private String courierName = null;
    private String trackingId = null;
    private String trackingUrl = null;
    /**
     * Raw list whose elements are cast to Product everywhere; every loader replaces it with a new
     * list instead of clearing it, and clone hands the same list object to the copy.
     */
    private List products = null;
    /**
     * Codes are joined with commas into the PromotionCode key on write and split on commas on
     * read; addPromotionCode skips null and duplicate codes, but the loaders add entries directly
     * without that check.
     */
    private List promotionCodes = new ArrayList();
    private String associatedOrder = null;
    private String comments = "";
	/**
	 * Written as key=value lines under [Print Options] by both writers; every loader replaces it
	 * with an empty map before parsing.
	 */
	private Map printOptions = new HashMap();
	/**
	 * Set only after a successful load or save, so getFileName reports the default name until one
	 * of those succeeds.
	 */
	private File file;
	/**
	 * Base directory for option files and templates: loaders set it to the order file's parent
	 * folder, and file paths are built as folder plus separator plus the name read from the file.
	 */
	private File folder;
	private double scale = -1;
	/**
	 * Catalog used by Product.loadXml, option value resolution and editor placeholder functions;
	 * orders built by parseOrders carry null here, so resolveOptionValue returns null for them.
	 */
	private XmlDocument config = null;
	private String softwareVersion = null;
	private String platformOs = null;
	
	/**
	 * Blank order dated now with status "Incompleto"; the order number stays 0 so it counts as
	 * unnumbered until setOrderNumber is called.
	 */
	public ProductOrder(XmlDocument config) {
		this.products = new ArrayList();
		this.orderNumber = 0;
		this.orderDate = new Date();
		this.clientReference = "";
		this.description = "";
		this.status = "Incompleto";
		this.config = config;
	}
	
	/**
	 * A non-positive number is stored as 0; the other values are stored as given, including nulls,
	 * which getClientReference and getDescription later smooth over.
	 */
	public ProductOrder(int orderNumber, Date orderDate, String clientReference, String description, String status, XmlDocument config) {
		this.products = new ArrayList();
		this.orderNumber = (orderNumber > 0) ? orderNumber : 0;
		this.orderDate = orderDate;
		this.clientReference = clientReference;
		this.description = description;
		this.status = status;
		this.config = config;
	}

    /**
     * Returns only products that are not pack components, so the contents of a pack are reached
     * through the pack itself; the result is a new list, so adding to it does not change the
     * order.
     */
    public final ArrayList<Product> getActiveProducts()
    {
        ArrayList ret = new ArrayList();

        for (Object obj : this.products) {
        	Product prod = (Product) obj;
            if (!prod.isPackComponent()) {
                ret.add(prod);
            }
        }

        return ret;
    }
    
	/**
	 * Linear search by category id; negative ids return null at once, which also means a product
	 * marked with -1 during removal is never returned.
	 */
	private Product findProductByIndex(int productId) {
		if (productId < 0) {
			return null;
		}
		Iterator iter = this.products.iterator();

		Product prod;
		while (iter.hasNext()) {
			if ((prod = (Product)iter.next()).getCategoryId() == productId)
				return prod;			
		}
    	
		return null;
	}

    /**
     * Text that is not an integer becomes -1, so findProductByIndex returns null; for example "3"
     * finds the product with category id 3, while "abc" or an empty string finds nothing.
     */
    private Product findProductByText(String productId) {
    	int catId = -1;
    	
    	try {
    		catId = Integer.parseInt(productId);
    	} catch(NumberFormatException exception) {
    		catId = -1;
    	}
    	
    	return findProductByIndex(catId);
    }

	/**
	 * Membership is decided by Product.equals through indexOf; a match is replaced in place so the
	 * product keeps its position, which matters because writers emit products in list order.
	 */
	public final void addOrUpdateProduct(Product product) {
		int prodIndex;
        if ((prodIndex = this.products.indexOf(product)) < 0) {
            this.products.add(product);
        }
        else {
            this.products.set(prodIndex, product);   
        }
    }

    /**
     * Removes the product, its pack contents and, recursively, every product whose parent it is,
     * and detaches it from any pack that holds it. Returns false if it was not in the list;
     * otherwise the result of the final removeAll.
     */
    public final boolean removeProduct(Product product) {
		int prodIndex;
        if ((prodIndex = this.products.indexOf(product)) < 0) {
            return false;
        }

        // Collects everything that goes at the end in one removeAll, so the list is not modified
        // while the loops below iterate over it.
        ArrayList toRemove = new ArrayList();
        
        toRemove.add(product);
        // A pack takes its contents with it: each content is queued for removal and its slot in
        // the pack is cleared.
        if (product.hasPack()) {
        	Product parent = product;
        	for (ProductClass prodClass: parent.packContents.keySet()) {
        		Product child;
        		if ((child = parent.getPackContent(prodClass)) != null) {
        			toRemove.add(child);
        			parent.removePackContent(prodClass);
        		}
        	}
        }
        // Read before the loop, since the loop may remove the product from packs it belongs to.
        boolean isInPack = product.isPackComponent();
        
        for (Object obj: this.products) {
        	Product prod = (Product) obj;
            if (prod.equals(product)) {
                // The category id is set to -1 so that any lookup by index during the recursive
                // removals below cannot find this product again.
                prod.setCategoryId(-1);
            }

            else if(isInPack && prod.hasPack()) {
            	// A removed pack component must also vanish from other packs, otherwise those
            	// packs would still point at a product that is no longer in the order.
            	Product parent = prod;
            	for (ProductClass prodClass: parent.packContents.keySet()) {
            		Product child;
            		if ((child = parent.getPackContent(prodClass)) != null) {
            			if (child.equals(product)) {
            				parent.removePackContent(prodClass);
            			}
            		}
            	}
            }
        }

        //Eliminar productos hijo y eliminarlo a él
        getChildProducts(product);
        // Each direct child is removed with a recursive call, which in turn removes its own
        // children, so a whole subtree goes; for example removing A with child B and grandchild C
        // removes C, then B, then A.
        for (Object o : getChildProducts(product)) {
        	removeProduct((Product) o);
        }

        // removeAll uses equals, so any equal duplicates of the removed products are taken out as
        // well.
        return this.products.removeAll(toRemove);
    }

    /**
     * Direct children only: a product is included when its parent equals p, and grandchildren are
     * not added.
     */
    public final ArrayList getChildProducts(Product p)
    {
        ArrayList ret = new ArrayList();

        for (Object obj: this.products) {
        	Product prod = (Product) obj;
            Product parent;
            if ((parent = prod.getParent()) != null) {
                if (parent.equals(p)) {
                    ret.add(prod);
                }
            }
        }

        return ret;
    }

    /**
     * Checks active products in list order and stops at the first failure, so requirement lists on
     * products after the failing one are not refreshed by this call.
     */
    public final boolean isValid()
    {
        for (Object o: this.getActiveProducts()) {
        	Product prod = (Product) o;
            if (!prod.validate()) {
                return false;
            }
            if (!validateProduct(prod))
            	return false;
        }

        return true;
    }

    /**
     * Rebuilds the product's list of missing required classes from scratch and returns false when
     * any is missing. It does not stop at the first gap, so all missing classes are recorded for
     * display.
     */
    public final boolean validateProduct(Product prod)
    {
        boolean ret = true;
        // Cleared first so that requirements satisfied since the last check do not linger.
        prod.clearClassRequirements();

        if (prod.hasComplements()) {
            for (Object reqObj: prod.getComplements()) {
                ProductClass req;
                if ((req = (ProductClass) reqObj).isRequired()) {
                    if (!this.hasChildWithClass(prod, req)) {
                        prod.addClassRequirement(req);
                        ret = false;
                    }
                }
            }
        }

        // Pack contents are checked too, but their missing classes are recorded on the pack
        // product itself, so the user sees them on the item they ordered.
        if (prod.hasPack()) {
            Product parent = prod;
            for (ProductClass prodClass: parent.packContents.keySet()) {
            	Product child = prod;
                if ((child = parent.packContents.get(prodClass)) != null) {
                    if (child.hasComplements()) {
                        for (Object reqObj: child.getComplements()) {
                            ProductClass req;
                            if ((req = (ProductClass) reqObj).isRequired()) {
                                if (!this.hasChildWithClass(child, req)) {
                                    // The requirement goes on prod (the pack), not on child, even
                                    // though it was the child's complement that was missing.
                                    prod.addClassRequirement(req);
                                    ret = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * True when some other product in the order has parent as its parent and a product class name
     * equal to searchingClass's id; null arguments give false.
     */
    private boolean hasChildWithClass(Product parent, ProductClass searchingClass)
    {
        boolean ret = false;
        if (parent != null && searchingClass != null) {
            for (Object obj: this.products) {
            	Product product = (Product) obj;
                // Reference check so a product never satisfies its own requirement.
                if (product != parent) {
                    if (parent.equals(product.getParent())) {
                        if (searchingClass.getId().equals(product.getProductClassName())) {
                            ret = true;
                        }
                    }
                }
            }
        }

        return ret;
    }

    public final File getFolder()
    {
        return this.folder;
    }
    public final void setFolder(File aFolder)
    {
    	this.folder = aFolder;
    }
    
    /**
     * Falls back to "order.lac" when the order has not yet been loaded from or saved to a file.
     */
    public final String getFileName()
    {
    	if (this.file != null)
    		return this.file.getName();
    	return "order.lac";
    }
    
    /**
     * Full loader: reads the header sections and products, with option sections named by each
     * product's prefix. The file is remembered only if parsing succeeds.
     */
    public final boolean loadOrder(File orderFile)
    {
        IniFile parser;
        if ((parser = createIniParser(orderFile)) == null) {
            return false;
        }

        if (this.parseOrderDetails(parser, orderFile.getParent())) {
            this.file = orderFile;
            return true;
        }
        return false;
    }
    
    /**
     * Same flow as loadOrder but uses parseProductsIndexed, which skips the header sections and
     * reads options from the fixed PX_ sections.
     */
    public final boolean loadOrderIndexed(File orderFile)
    {
        IniFile parser;
        if ((parser = createIniParser(orderFile)) == null) {
            return false;
        }

        if (this.parseProductsIndexed(parser, orderFile.getParent())) {
            this.file = orderFile;
            return true;
        }
        return false;
    }
    
    /**
     * Same flow as loadOrder but uses parseProductsNamed, which builds products through
     * loadProductByIndex and reads options from the fixed PX_Options section.
     */
    public final boolean loadOrderNamed(File orderFile)
    {
        IniFile parser;
        if ((parser = createIniParser(orderFile)) == null) {
            return false;
        }

        if (this.parseProductsNamed(parser, orderFile.getParent())) {
            this.file = orderFile;
            return true;
        }
        return false;
    }

    /**
     * Reads products and their links without the order header. Product options come from sections
     * named by each product's prefix. Pack contents come from PX_Contents and apply only when the
     * first product has category id 1 and is a pack.
     */
    private boolean parseProductsIndexed(IniFile parser, String ordersPath) {
    	if (parser == null) {
    		System.err.println("El fichero LAC no est\u00e1 correctamente parseado");
    		return false;
    	}

		File folder = new File(ordersPath);
		if (!folder.exists()) {
        	System.err.println("Carpeta del pedido no encontrada: " + ordersPath);
        	return false;
        }
    	

    	//Carpeta del pedido, base de las rutas de los ficheros
        this.folder = folder;
        // Reset before parsing so a reload never mixes in products or print options from a
        // previous load, even when parsing later fails.
        this.products = new ArrayList();
        this.printOptions = new HashMap();

        String sectionName;
        boolean isNewFormat = false;
        // A file counts as the current format only when it has a [Products] section; anything else
        // is handed to the legacy reader.
        Iterator sectionNames = parser.getSectionNames();
        while(sectionNames.hasNext()) {
        	sectionName = (String)sectionNames.next();
        	if (sectionName.equals("Products")) {
        		isNewFormat = true;
        		break;
        	}
        }
        
        if (!isNewFormat) {
        	return this.parseLegacyOptions(parser);
        }
        
        try {
        	String section;
        	Iterator productKeys;
        	
	    	//Cargar productos
	    	section = "Products";
	        // Every product is created before any linking, so a PARENT or content reference to a
	        // product listed later in the file can still be resolved.
	        if ((productKeys = parser.getKeys(section)) != null) {
	        	while(productKeys.hasNext()) {
    	        	Product product;
	        		String productIndex = (String)productKeys.next();
	        		if ((product = this.loadProductByName(productIndex, parser)) == null) {
	        			return false;
	        		}
	            	this.products.add(product);
	        	}
	        }

	        // Procesar
    		int pos = 0;
        	// Once set by the first product, this flag makes every later product skip its own
        	// PARENT link (parentIndex stays 0) and get sort order "1".
        	boolean parentIsPack = false;
	        for (Object objProd: this.products) {
	        	Product prod = (Product) objProd;
            	pos++;
                int parentIndex = 0;
                // Only the first product can open pack mode, and only when its category id is 1;
                // for example a file whose first product is index 2 is never read as a pack here.
                if (prod.getCategoryId() == 1 && pos == 1) {
                    if (((Product)this.products.get(0)).hasPack()) {
                        parentIsPack = true;
                    }
                }

                // With parentIndex left at 0, the lookup below searches for a product with
                // category id 0, which loadProductByName sets only when the file lists an index 0.
                if (parentIsPack && pos != 1) {
                    prod.setSortOrder("1");
                }
                else {
                    parentIndex = prod.getParentCategoryId();
                }

                // -1 means no parent; a reference to an index that is not in the order sets the
                // parent to null.
                if (parentIndex != -1) {
                    Product parentProd = findProductByIndex(parentIndex);
                    
                    prod.setParent(parentProd);
                }


                // The class key is looked up in the parent's classes, so a product with a class
                // but no resolved parent keeps no class; an unknown key aborts the whole load.
                String productClassKey = prod.getCatalogKey();
                if (productClassKey != null && prod.getParent() != null) {
                    ProductClass productClass = prod.getParent().findProductClassById(productClassKey);
                    if (productClass == null) {
                        System.err.println("[ProductOrder.load] Clase " + productClassKey + " no encontrada para el producto " + prod.getParent().getId());
                        return false;
                    }
                    
                    prod.setProductClass(productClass, prod.getParent(), false);
                }

                // Each PX_Contents entry maps a class key to a product index, for example a key
                // with value "3" adds the product with category id 3 to the pack under that key.
                if (parentIsPack && pos == 1) {
                	section = "PX_Contents";
                	Iterator packOptions;
                	if ((packOptions = parser.getKeys(section)) != null) {
                		while(packOptions.hasNext()) {
                			Product cprod;
                			String packKey = (String)packOptions.next();
                			String indexStr;
                			indexStr = parser.getValue(section, packKey);
                			
                			if ((cprod = findProductByText(indexStr)) == null) {
                				System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + indexStr);
                				return false;
                			}
                			if (!prod.addPackContent(cprod, packKey)) {
                				System.err.println("[ProductOrder.load] No se pudo a\u00f1adir producto " + cprod.getId() + " al producto/pack " + prod.getId());
                				return false;
                			}
                		}
                	}
                }
	        }
	        
	        //Comprobar editores y rutas de cada producto
	        for (Object objProd: this.products) {
	        	// Runs after all links are set, since editor checks may read options from linked
	        	// products.
	        	Product prod = (Product) objProd;
	            // Comprobar qué editores aplican al producto
	            loadProductDetails(prod);
	            

				// Evaluar la ruta de cada paso del proceso (el resultado no se usa)
                if (prod.hasTickets()) {
                	for (Object objStep: prod.getTickets()) {
                		ProcessStep step = (ProcessStep) objStep;
                		KeyValue routeMatcher;
                		ProductOption option;
                		String routePattern;
                		
                		if ((routeMatcher = step.getRoute()) != null) {
                			if ((option = prod.findOption(routeMatcher.getKey())) != null) {
                				if (option.getOptionValue() != null) {
                					if ((routePattern = routeMatcher.getValue()) != null) {
                						OptionValue value = option.getOptionValue();
                						value.getValue().matches(routePattern);
                					}
                				}
                			}
                		}
                	}
                }
	        }	        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Same steps as parseProductsIndexed, but products are built by loadProductByIndex, which
     * reads options from the fixed PX_Options section and accepts "X" as index 1.
     */
    private boolean parseProductsNamed(IniFile parser, String ordersPath) {
    	if (parser == null) {
    		System.err.println("El fichero LAC no est\u00e1 correctamente parseado");
    		return false;
    	}

		File folder = new File(ordersPath);
		if (!folder.exists()) {
        	System.err.println("Carpeta del pedido no encontrada: " + ordersPath);
        	return false;
        }
    	

    	//Carpeta del pedido, base de las rutas de los ficheros
        this.folder = folder;
        this.products = new ArrayList();
        this.printOptions = new HashMap();

        String sectionName;
        boolean isNewFormat = false;
        Iterator sectionNames = parser.getSectionNames();
        while(sectionNames.hasNext()) {
        	sectionName = (String)sectionNames.next();
        	if (sectionName.equals("Products")) {
        		isNewFormat = true;
        		break;
        	}
        }
        
        if (!isNewFormat) {
        	return this.parseLegacyOptions(parser);
        }
        
        try {
        	String section;
        	Iterator productKeys;
        	
	    	//Cargar productos
	    	section = "Products";
	        if ((productKeys = parser.getKeys(section)) != null) {
	        	while(productKeys.hasNext()) {
    	        	Product product;
	        		String productIndex = (String)productKeys.next();
	        		productIndex.equals("X");
	        		// Unlike loadProductByName, this loader does not copy the index into the
	        		// product's category id, so later index lookups rely on whatever id the
	        		// product sets for itself.
	        		if ((product = this.loadProductByIndex(productIndex, parser)) == null) {
	        			return false;
	        		}
	            	this.products.add(product);
	        	}
	        }

	        // Procesar
    		int pos = 0;
        	boolean parentIsPack = false;
	        for (Object objProd: this.products) {
	        	Product prod = (Product) objProd;
            	pos++;
                int parentIndex = 0;
                if (prod.getCategoryId() == 1 && pos == 1) {
                    if (((Product)this.products.get(0)).hasPack()) {
                        parentIsPack = true;
                    }
                }

                if (parentIsPack && pos != 1) {
                    prod.setSortOrder("1");
                }
                else {
                    parentIndex = prod.getParentCategoryId();
                }

                if (parentIndex != -1) {
                    Product parentProd = findProductByIndex(parentIndex);
                    
                    prod.setParent(parentProd);
                }


                String productClassKey = prod.getCatalogKey();
                if (productClassKey != null && prod.getParent() != null) {
                    ProductClass productClass = prod.getParent().findProductClassById(productClassKey);
                    if (productClass == null) {
                        System.err.println("[ProductOrder.load] Clase " + productClassKey + " no encontrada para el producto " + prod.getParent().getId());
                        return false;
                    }
                    
                    prod.setProductClass(productClass, prod.getParent(), false);
                }

                // Pack contents again come from the fixed PX_Contents section and only apply to
                // the first product in pack mode.
                if (parentIsPack && pos == 1) {
                	section = "PX_Contents";
                	Iterator packOptions;
                	if ((packOptions = parser.getKeys(section)) != null) {
                		while(packOptions.hasNext()) {
                			Product cprod;
                			String packKey = (String)packOptions.next();
                			String indexStr;
                			indexStr = parser.getValue(section, packKey);
                			
                			if ((cprod = findProductByText(indexStr)) == null) {
                				System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + indexStr);
                				return false;
                			}
                			if (!prod.addPackContent(cprod, packKey)) {
                				System.err.println("[ProductOrder.load] No se pudo a\u00f1adir producto " + cprod.getId() + " al producto/pack " + prod.getId());
                				return false;
                			}
                		}
                	}
                }
	        }
	        
	        //Comprobar editores y rutas de cada producto
	        for (Object objProd: this.products) {
	        	Product prod = (Product) objProd;
	            // Comprobar qué editores aplican al producto
	            loadProductDetails(prod);
				// Evaluar la ruta de cada paso del proceso (el resultado no se usa)
                if (prod.hasTickets()) {
                	for (Object objStep: prod.getTickets()) {
                		ProcessStep step = (ProcessStep) objStep;
                		KeyValue routeMatcher;
                		ProductOption option;
                		String routePattern;
                		
                		if ((routeMatcher = step.getRoute()) != null) {
                			if ((option = prod.findOption(routeMatcher.getKey())) != null) {
                				if (option.getOptionValue() != null) {
                					if ((routePattern = routeMatcher.getValue()) != null) {
                						OptionValue value = option.getOptionValue();
                						value.getValue().matches(routePattern);
                					}
                				}
                			}
                		}
                	}
                }
	        }	        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Opens the order file with the encoding chosen by isLegacyEncoded: Cp1252 for legacy files,
     * UTF-8 otherwise. The same flag is passed on to IniFile. Returns null after printing the
     * error when the file cannot be opened or read.
     */
    private static IniFile createIniParser(File iniFile)
    {
    	boolean encoding = isLegacyEncoded(iniFile);
    	String encName = encoding ? "Cp1252" : "UTF-8";
        try {
     	   IniFile parser = new IniFile(iniFile, Charset.forName(encName), encoding);
     	   return parser;
     	} catch (FileNotFoundException ex) {
     	   System.err.println("[ProductOrder.getIniParser] Archivo no encontrado: " + ex.getMessage());
     	} catch (IOException ex) {
     	   System.err.println("[ProductOrder.getIniParser] Error de lectura: " + ex.getMessage());
     	}
     	
     	return null;
    }
        
    /**
     * Returns false only when the first line, read as UTF-8 and trimmed, equals the header that
     * writeOrderFile writes; any other first line, including an empty file, means legacy. A read
     * error also returns false, which selects UTF-8.
     */
    private static boolean isLegacyEncoded(File lacFile) {
		try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lacFile), Charset.forName("UTF-8")))) {
	    		return !";Laboratorios ATL Colormatic".equals(java.util.Objects.toString(reader.readLine(), "").trim());
		}
		catch (FileNotFoundException ex) {
			System.err.println("[ProductOrder.getLacFileEncoding] FileNotFound: " + ex.getMessage());
		}
		catch (IOException ex) {
			System.err.println("[ProductOrder.getLacFileEncoding] I/O Exception: " + ex.getMessage());
		}
			
		return false;
    }
    
    /**
     * Returns the whole file with each line ending in "\n", whatever the original line endings
     * were, because readLine drops them; returns null if the file cannot be opened or read.
     */
    public static String readFileContents(File lacFile) {
    	boolean legacyEncoded = isLegacyEncoded(lacFile);
    	String encName = legacyEncoded ? "Cp1252" : "UTF-8";
    	
    	String ret = new String("");
    	
		try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lacFile), Charset.forName(encName)))) {
	    	String str;
	    	while ((str = reader.readLine()) != null) {
	    		// Repeated concatenation copies the growing text on every line, so the cost grows
	    		// with the square of the file length.
	    		ret += str + "\n";
	    	}
    		
	    	return ret;
		}
		catch (FileNotFoundException ex) {
			System.err.println("[ProductOrder.getLacFileContents] FileNotFound: " + ex.getMessage());
		}
		catch (IOException ex) {
			System.err.println("[ProductOrder.getLacFileContents] I/O Exception: " + ex.getMessage());
		}
    	
    	return null;
    }
    
    
    /**
     * Full loader: resets products, promotion codes and print options, reads [Order Details] and
     * [Order Options], creates every product, then links parents, classes and pack contents.
     * Finally it checks editors. Any exception during this returns false.
     */
    private boolean parseOrderDetails(IniFile parser, String ordersPath) {
    	if (parser == null) {
    		System.err.println("El fichero LAC no est\u00e1 correctamente parseado");
    		return false;
    	}
    	
		File folder = new File(ordersPath);
		if (!folder.exists()) {
        	System.err.println("Carpeta del pedido no encontrada: " + ordersPath);
        	return false;
        }
    	

    	//Carpeta del pedido, base de las rutas de los ficheros
        this.folder = folder;
        this.products = new ArrayList();
        this.promotionCodes = new ArrayList();
        this.printOptions = new HashMap();

        String sectionName;
        boolean isNewFormat = false;
        Iterator sectionNames = parser.getSectionNames();
        while(sectionNames.hasNext()) {
        	sectionName = (String)sectionNames.next();
        	if (sectionName.equals("Products")) {
        		isNewFormat = true;
        		break;
        	}
        }
        
        if (!isNewFormat) {
        	return this.parseLegacyOptions(parser);
        }
        
        try {
        	String section;
        	String fieldContent;
        	Iterator productKeys;
        	
    	   section = "Order Details";
    	   this.softwareVersion = parser.getValueOrDefault(section, "SoftwareVersion", "");
    	   this.platformOs = parser.getValueOrDefault(section, "PlatformOS", "");
    	   fieldContent = parser.getValue(section, "OrderDate");				            
    	   // The pattern matches the text Date.toString produces, which is what writeOrderFile
    	   // stores in OrderDate, so a date survives a save and load; a value that does not parse
    	   // is replaced by the current time instead of failing the load.
    	   SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.UK);
    	   try {
    		   this.orderDate = sdf.parse(fieldContent);
    	   }
    	   catch (ParseException ex) {
    		   System.err.println("[ProductOrder.load] Fallo al parsear la fecha del LAC (" + fieldContent + ")");
    		   this.orderDate = new Date();
    	   }
    	   
    	   fieldContent = parser.getValue(section, "OrderReference");
    	   // A missing or non-numeric reference leaves the order unnumbered (0) rather than
    	   // failing the load.
    	   try {
        	   this.orderNumber = Integer.parseInt(fieldContent);
    	   } catch(NumberFormatException  ex) {
    		   System.err.println("[ProductOrder.load] Fallo al parsear n\u00famero de pedido (" + fieldContent + ")");
    		   this.orderNumber = 0;
    	   }
    	   
    	   section = "Order Options";
    	   fieldContent = parser.getValueOrDefault(section, "ClientReference", "");
    	   this.clientReference = fieldContent;
    	   
    	   fieldContent = parser.getValueOrDefault(section, "PromotionCode", "");
    	   // Blank pieces are skipped, but kept pieces are not trimmed; for example "A, B,,"
    	   // yields "A" and " B".
    	   String[] promocodes = fieldContent.split(",");
    	   for(String code : promocodes) {
    		   if (!code.trim().isEmpty())
    			   this.promotionCodes.add(code);
    	   }
    	   fieldContent = parser.getValue(section, "AssociatedOrder");

    	   this.associatedOrder = fieldContent;
    	   
    	   fieldContent = parser.getValue(section, "Comments");
    	   // writeOrderFile stores comments with backslashes doubled and newlines turned into
    	   // backslash-n; the text read here goes through OptionLine.unescape.
    	   this.comments = OptionLine.unescape(fieldContent);
    	   
           //Cargar productos

           if ((productKeys = parser.getKeys("Products")) != null) {
        	   // Keys are product indexes and values are product ids; a single product that fails
        	   // to load fails the whole order.
        	   while(productKeys.hasNext()) {
        		   Product product;
        		   String productIndex = (String)productKeys.next();
        		   if ((product = this.loadProductByName(productIndex, parser)) == null) {
        			   return false;
        		   }
               
        		   this.products.add(product);
        	   }
           }

	        //Procesar
	        for (Object objProd: this.products) {
	        	// Linking pass, after all products exist: resolves parent by index, then the
	        	// product class from the parent, then the pack contents listed in the product's
	        	// own prefix plus "Contents" section.
	        	Product prod = (Product) objProd;
                int parentIndex = prod.getParentCategoryId();
                if (parentIndex != -1) {
                    Product parentProd = findProductByIndex(parentIndex);
                    prod.setParent(parentProd);
                }

                String productClassKey = prod.getCatalogKey();
                if (productClassKey != null && prod.getParent() != null) {
                    ProductClass productClass = prod.getParent().findProductClassById(productClassKey);
                    if (productClass == null) {
                        System.err.println("[ProductOrder.load] Clase " + productClassKey + " no encontrada para el producto " + prod.getParent().getId());
                        return false;
                    }
                    prod.setProductClass(productClass, prod.getParent(), false);
                }

                // Unlike the indexed and named loaders, every product may have its own contents
                // section here, so packs are not limited to the first product.
                section = prod.getOptionPrefix() + "Contents";
                Iterator packOptions;
                if ((packOptions = parser.getKeys(section)) != null) {
                	while(packOptions.hasNext()) {
                		Product cprod;                		
                		String packKey = (String)packOptions.next();
                		String indexStr;
                		indexStr = parser.getValue(section, packKey);
                		
                		// Each content value must be the numeric index of a product loaded above;
                		// a bad reference or a content the pack rejects aborts the load.
                		if ((cprod = findProductByText(indexStr)) == null) {
                			System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + indexStr);
                			return false;
                		}
                		if (!prod.addPackContent(cprod, packKey)) {
                			System.err.println("[ProductOrder.load] No se pudo a\u00f1adir producto " + cprod.getId() + " al producto/pack " + prod.getId());
                			return false;
                		}
                	}
                }
	        }

	        // Recorrer productos
	        for (Object objProd: this.products) {
	        	Product prod = (Product) objProd;
	            // Comprobar qué editores aplican al producto
	            loadProductDetails(prod);

				// Evaluar la ruta de cada paso del proceso (el resultado no se usa)
                if (prod.hasTickets()) {
                	for (Object objStep: prod.getTickets()) {
                		ProcessStep step = (ProcessStep) objStep;
                		KeyValue routeMatcher;
                		ProductOption option;
                		String routePattern;
                		
                		if ((routeMatcher = step.getRoute()) != null) {
                			if ((option = prod.findOption(routeMatcher.getKey())) != null) {
                				if (option.getOptionValue() != null) {
                					if ((routePattern = routeMatcher.getValue()) != null) {
                						OptionValue value = option.getOptionValue();
                						value.getValue().matches(routePattern);
                					}
                				}
                			}
                		}            		
                	}
                }
	        }	        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads a file without a [Products] section. Order Options fills the header fields, and every
     * Print Options entry becomes an option of one product with id "1". Returns true only when
     * both sections were present, though the product is added either way.
     */
    private boolean parseLegacyOptions(IniFile parser) {
		boolean bFoundOrderOptions = false;
    	boolean bFoundPrintOptions = false;
    	String sectionName;
    	Iterator sectionNames = parser.getSectionNames();
        while(sectionNames.hasNext()) {
        	sectionName = (String)sectionNames.next();
        	switch(sectionName){
        		case "Order Options":
        			bFoundOrderOptions = true;
        			
        			String section = sectionName;
	                
	                String fieldContent;
	                fieldContent = parser.getValue(section, "ClientReference");
	                this.clientReference = fieldContent;
	                
	                fieldContent = parser.getValue(section, "Comments");
	                // Legacy comments are stored as read, with no unescaping.
	                this.comments = fieldContent;
	                
	                fieldContent = parser.getValue(section, "PromotionCode");
	                // A single code is added as read, so a missing key may add null to the list.
	                this.promotionCodes.add(fieldContent);
	                
	                // The key read here is "AssociateOrder", while the current format reads and
	                // writes "AssociatedOrder".
	                fieldContent = parser.getValue(section, "AssociateOrder");
	                this.associatedOrder = fieldContent;
        			break;

    			case "Print Options":
    				bFoundPrintOptions = true;
    				
    	            section = sectionName;
    	            Iterator optionNames = parser.getKeys(section);
    	            String optionName;
    	            String value;
    	            ProductOption option;
    	            Node catalogNode;
    	            Node valueNode;
    	            List options = new ArrayList();

    	            while(optionNames.hasNext()) {
    	                optionName = (String)optionNames.next();
    	                // The raw key and value are kept first, then replaced below by the display
    	                // name and text from the configuration when matching entries exist.
    	                option = new ProductOption(optionName);
    	                value = parser.getValue(section, optionName);
    	                option.setOptionValue(new OptionValue(value));
    	                options.add(option);
    	
    	                //Resolver nombre y valor de la opción según la configuración
    	                String optionCode = optionName;
    	                String selectedValue = value;

    	                // An OrderOption node whose identity matches the key supplies the option's
    	                // display name; an OrderOptionItem under it whose identity matches the
    	                // value supplies the value text. Without a match the raw key and value
    	                // stay.
    	                if ((catalogNode = this.config.findNodeInPath("/LabConfig/OrderOption", optionName, null)) != null) {
    	                    optionCode = this.config.getAttribute(catalogNode, "name");
    	                    if ((valueNode = this.config.findNodeInPath("OrderOptionItem", value, catalogNode)) != null) {
    	                        selectedValue = valueNode.getTextContent();
    	                    }
    	                }

    	                option.setName(optionCode);
    	                option.getOptionValue().setText(selectedValue);
    	                
    	            }
    	            
    	            // All legacy print options belong to this one product, and the order
    	            // description is set to mark it as coming from an old version.
    	            Product product = new Product("1");
    	            product.setDescription("Producto antiguo");
    	            product.setOptions(options);
    	            products.add(product);
                    this.description = "Pedido de versi\u00f3n antigua";        				
        			break;
        	}
        }
        
        return bFoundOrderOptions && bFoundPrintOptions;
    }
    
    /**
     * Builds one product from a [Products] entry and loads its options from the fixed PX_Options
     * section. The index "X" is read as 1; any other non-integer or negative index is rejected
     * with null.
     */
    private Product loadProductByIndex(String productIndex, IniFile parser) {
    	String productId;
    	int iProductId = -1;
    	
    	try {
    		// A failed parse leaves -1, which the check below rejects; for example "X" gives 1 and
    		// "-2" is rejected.
    		iProductId = productIndex.equals("X") ? 1 : Integer.parseInt(productIndex);
    	} catch(NumberFormatException nfe) {}

    	if (iProductId < 0) {
    		System.err.println("[ProductOrder.searchProductByIndex] \u00cdndice inv\u00e1lido: " + productIndex);
    		return null;
    	}

    	productId = parser.getValue("Products", productIndex);
    	// The product id is the value stored under the index key; Product.loadXml then fills the
    	// product from the configuration, and a failure there returns null.
    	Product product = new Product(productId);
    	
        if (!product.loadXml(this.config)) {
            System.err.println("[ProductOrder.loadProduct] Error al inicializar producto " + product.getCategoryId() + " en el pedido " + this.orderNumber + " (" + this.clientReference + ")");
            return null;
        }

        // Cargar las opciones del producto
        if (!loadProductOptions(product, parser)) {
            System.err.println("[ProductOrder.loadProduct] Error al cargar producto " + product.getCategoryId() + " en el pedido " + this.orderNumber + " (" + this.clientReference + ")");
            return null;
        }

        return product;
    }
    
    /**
     * Builds one product from a [Products] entry, copies the numeric index into its category id
     * and reads options from the section named by the product's prefix. Non-numeric or negative
     * indexes return null.
     */
    private Product loadProductByName(String productIndex, IniFile parser) {
    	String productId;
    	int iProductId = -1;
    	
    	try {
    		iProductId = Integer.parseInt(productIndex);
    	} catch(NumberFormatException nfe) {}

    	if (iProductId < 0) {
    		System.err.println("[ProductOrder.searchProductByIndex] \u00cdndice inv\u00e1lido: " + productIndex);
    		return null;
    	}

    	// Obtenemos el id del producto
    	productId = parser.getValue("Products", productIndex);
    	Product product = new Product(productId);
    	// The category id must be set before loadSectionOptions runs, because the options section
    	// name comes from getOptionPrefix.
    	product.setCategoryId(iProductId);
    	
        if (!product.loadXml(this.config)) {
            System.err.println("[ProductOrder.loadProduct] Error al inicializar producto " + product.getCategoryId() + " en el pedido " + this.orderNumber + " (" + this.clientReference + ")");
            return null;
        }

        // Cargar las opciones del producto
        if (!loadSectionOptions(product, parser)) {
            System.err.println("[ProductOrder.loadProduct] Error al cargar producto " + product.getCategoryId() + " en el pedido " + this.orderNumber + " (" + this.clientReference + ")");
            return null;
        }

        return product;
    }
    
    /**
     * Decides for each editor of the product whether it stays enabled. Every editor starts
     * enabled. An editor linked to another product that carries an option named after the editor
     * takes that option and is disabled. A non-MODEL3D editor is also disabled when it cannot be
     * generated.
     */
    private void loadProductDetails(Product product) {
    	for (Object obj: product.getEditors()) {
    		ProductInfo tool = (ProductInfo) obj;
    		// Si el editor no está combinado con uno propio, comprobar que la orden aplica
    		tool.setEnabled(true);
    		
    		Product linkedProduct;
    		ProductOption nameMatcher;
    		// The linked product's option is copied onto this product with putOption, so this
    		// product's editor data come from the linked product instead of its own editor.
    		if ((linkedProduct = product.getEditorLinkedProduct(tool.getId())) != null && (nameMatcher = linkedProduct.findOption(tool.getId())) != null) {
    			product.putOption(nameMatcher);
    			tool.setEnabled(false);
    		}
    		else {
    			String requiredOptions;
    			// MODEL3D editors skip the checks below and stay enabled.
    			if (tool.getType() != EditorKind.MODEL3D) {
    				// After placeholder expansion the "generate" attribute must read as true,
    				// ignoring case; any other text, or a placeholder that cannot be resolved
    				// (null), disables the editor.
    				if ((requiredOptions = tool.getAttribute("generate")) != null) {
        				requiredOptions = expandPlaceholders(requiredOptions, product, this.config);

        				// No disponible si hay atributos requeridos y no aplican
        				if (!Boolean.parseBoolean(requiredOptions)) {
        					tool.setEnabled(false);
        					continue;
        				}	        				
        			}
    				// ...o si no hay una forma de generar la guía
    				Dimension2D dim;
    				// When no size can be computed, the editor survives only if it has a
    				// "fixedTemplates" attribute whose placeholders all resolve.
    				if ((dim = computeEditorDimensions(product, tool, this.config)) == null) {
    					String source;
    					if ((source = tool.getAttribute("fixedTemplates")) != null) {
    	    				String sources = expandPlaceholders(source, product, this.config);
    	    				if (sources == null) {
    	    					tool.setEnabled(false);
    	    				}
    	    			}
    					else 
    						tool.setEnabled(false);
    				}	    					
    			}
    		}    		
		}
    }

    /**
     * Reads the fixed PX_Options section into the product, handling UNITS, CC, PARENT,
     * PRODUCT_CLASS and ATTRIBUTE_ keys specially and treating any other key as a product option.
     * An option whose value has Files or Templates sections loads them. A missing section means no
     * options and is not an error.
     */
    private boolean loadProductOptions(Product product, IniFile parser)
    {
    	String section = "PX_Options";
    	String optionValue;
        Iterator keys = parser.getKeys(section);

        //Si no existe la sección de opciones, se toma el producto sin opciones
        if (keys == null) {
            return true;
        }

        while(keys.hasNext())
        {
        	String optionName = (String)keys.next();
        	// A non-integer unit count fails the whole product, and so the whole order.
        	if (optionName.equals("UNITS")) {
        		optionValue = parser.getValue(section, optionName);
        		try {
        			int units = Integer.parseInt(optionValue);
        			product.setMultiplier(units);
        		} catch(NumberFormatException nfe) {
        			System.err.println("Error parseando n\u00famero de unidades del producto " + this.orderNumber + ", " + this.description + " desde fichero LAC");
        			return false;
        		}
        	}
        	else if (optionName.equals("CC")) {
            	optionValue = parser.getValue(section, optionName);
            	// Only the exact text "YES" selects the product; "yes", "NO" or a missing value
            	// all give false.
            	product.setSelected("YES".equals(optionValue) ? true : false);
        	}
        	else if (optionName.equals("PARENT")) {
            	optionValue = parser.getValue(section, optionName);
        		// The PARENT index is stored through setSortOrder; the loaders later read
        		// getParentCategoryId to find the parent by index.
        		product.setSortOrder(optionValue);
        	}
        	else if (optionName.equals("PRODUCT_CLASS")) {
            	optionValue = parser.getValue(section, optionName);
                // Only the key is stored here; the ProductClass object is resolved in the linking
                // pass, once the parent is known.
                product.setCatalogKey(optionValue);
            }
        	else if (optionName.startsWith("ATTRIBUTE")) {
        		ProductAttribute attribute;
            	// The attribute id is the text after the first underscore, for example
            	// "ATTRIBUTE_COLOR" gives "COLOR"; keys for attributes the product does not define
            	// are skipped silently.
            	String id = optionName.substring(optionName.indexOf("_") + 1);
            	optionValue = parser.getValue(section, optionName);
            	if ((attribute = product.findAttribute(id)) == null)
            		continue;
            	attribute.setValueAndResolveTexture(optionValue, this.config);
        	}
            else {
            	optionValue = parser.getValue(section, optionName);
            	
		        // The option value also names the files and templates sections, for example a
		        // value "PX_FOTO" reads [Files<PX_FOTO>] and [Templates<PX_FOTO>].
		        product.setOptionValue(optionName, optionValue, this.config);
		
		        // Cargar los ficheros y plantillas de la opción
		        Iterator options;
		        if ((options = parser.getKeys("Files<" + optionValue + ">")) != null) {
		        	if (!loadProductFiles(product, optionName, optionValue, parser)) {
		        		System.err.println("Error al cargar los ficheros de la opci\u00f3n " + optionName);
		        		return false;
		        	}
		        }

		        Iterator productOptions;
		        if ((productOptions = parser.getKeys("Templates<" + optionValue + ">")) != null) {
		        	if (!loadProductTemplates(product, optionName, optionValue, parser)) {
		        		System.err.println("Error al cargar las plantillas de la opci\u00f3n " + optionName);
		        		return false;
		        	}
		        }
		        // Takes the last backslash-separated part of the folder path, for example
		        // "C:\orders\1234" gives "1234"; a path with no backslash gives lastIndexOf -1, so
		        // the whole path is used. The label is set through the Product class, not the
		        // instance.
		        int pos = this.folder.getPath().toString().lastIndexOf("\\");
		        Product.setGlobalLabel(this.folder.getPath().toString().substring(pos+1));
            }
        }
        return true;
    }

    /**
     * Same handling as loadProductOptions, except that the section is named by the product's
     * option prefix. Files and templates go through the Alt loaders, and no global label is set.
     */
    private boolean loadSectionOptions(Product product, IniFile parser)
    {
    	String section = product.getOptionPrefix() + "Options";
    	String optionValue;
        Iterator keys = parser.getKeys(section);

        //Si no existe la sección de opciones, se toma el producto sin opciones
        if (keys == null) {
            return true;
        }

        while(keys.hasNext())
        {
        	String optionName = (String)keys.next();
        	if (optionName.equals("UNITS")) {
        		optionValue = parser.getValue(section, optionName);
        		try {
        			int units = Integer.parseInt(optionValue);
        			product.setMultiplier(units);
        		} catch(NumberFormatException nfe) {
        			System.err.println("Error parseando n\u00famero de unidades del producto " + this.orderNumber + ", " + this.description + " desde fichero LAC");
        			return false;
        		}
        	}
        	else if (optionName.equals("CC")) {
            	optionValue = parser.getValue(section, optionName);
            	product.setSelected("YES".equals(optionValue) ? true : false);
        	}
        	else if (optionName.equals("PARENT")) {
            	optionValue = parser.getValue(section, optionName);
        		product.setSortOrder(optionValue);
        	}
        	else if (optionName.equals("PRODUCT_CLASS")) {
            	optionValue = parser.getValue(section, optionName);
                product.setCatalogKey(optionValue);
            }
        	else if (optionName.startsWith("ATTRIBUTE")) {
        		ProductAttribute attribute;
            	String id = optionName.substring(optionName.indexOf("_") + 1);
            	optionValue = parser.getValue(section, optionName);
            	if ((attribute = product.findAttribute(id)) == null)
            		continue;
            	attribute.setValueAndResolveTexture(optionValue, this.config);
        	}
            else {
            	optionValue = parser.getValue(section, optionName);
            	
		        product.setOptionValue(optionName, optionValue, this.config);
		
		        // Cargar los ficheros y plantillas de la opción
		        Iterator options;
		        if ((options = parser.getKeys("Files<" + optionValue + ">")) != null) {
		        	if (!loadProductFilesAlt(product, optionName, optionValue, parser)) {
		        		System.err.println("Error al cargar los ficheros de la opci\u00f3n " + optionName);
		        		return false;
		        	}
		        }

		        Iterator productOptions;
		        if ((productOptions = parser.getKeys("Templates<" + optionValue + ">")) != null) {
		        	if (!loadProductTemplatesAlt(product, optionName, optionValue, parser)) {
		        		System.err.println("Error al cargar las plantillas de la opci\u00f3n " + optionName);
		        		return false;
		        	}
		        }
            }
        }
        return true;
    }
    
    /**
     * Collects template files numbered from 1 under the option's Templates section. Each N_NAME
     * becomes folder/name.template, and product.setOptionTemplates decides the result.
     */
    private boolean loadProductTemplates(Product product, String optionName, String optionValue, IniFile parser)
    {
        ArrayList templates = new ArrayList();
        String filesSection = "Templates<" + optionValue + ">";
        String fileName;

        int idx = 1;
        // Reading stops at the first missing number, so with 1_NAME, 2_NAME and 4_NAME only the
        // first two are loaded.
        while((fileName = parser.getValue(filesSection, "" + idx + "_NAME")) != null)
        {
        	String fileNameExt = fileName + ".template";
            File file = new File(this.folder + "/" + fileNameExt);
            templates.add(file);
            idx++;
        }

        return product.setOptionTemplates(optionName, templates);
    }
    
    /**
     * Reads the numbered files of an option into OptionFile entries: name, copies, optional
     * rotation, crop and border. Each file name must already start with the option value and an
     * underscore, otherwise the whole option fails.
     */
    private boolean loadProductFiles(Product product, String optionName, String optionValue, IniFile parser) {
        String filesSection = "Files<" + optionValue + ">";
        String optionPrefix = optionValue + "_";
        String fileName;
        
        ArrayList values = new ArrayList();
        int idx = 1;
        while((fileName = parser.getValue(filesSection, "" + idx + "_NAME")) != null)
        {
        	OptionFile label = new OptionFile();
            File file = new File(this.folder + File.separator + fileName);
            // For example with option value "P1_FOTO", "P1_FOTO_a.jpg" is accepted and "a.jpg"
            // fails the load.
            if (!file.getName().startsWith(optionPrefix)) {
                System.err.println("El fichero " + file.getName() + " no pertenece a la opci\u00f3n " + optionName);
                return false;
            }
            label.setName(file.getAbsolutePath());

            String strValue;
            strValue = parser.getValue(filesSection, "" + idx + "_COPIES");
            try {
            	// N_COPIES is required: a missing key (null) or a non-integer value fails the
            	// option and so the whole product.
            	label.setCopies(Integer.parseInt(strValue.trim()));
            } catch(NumberFormatException | NullPointerException nfe) {
                System.err.println("N\u00ba de copias del fichero " + idx + " no v\u00e1lido");
                return false;
            }

            strValue = parser.getValue(filesSection, "" + idx + "_ROTATION");
            try {           
            	// Rotation is optional; a missing or invalid value is ignored, leaving the label's
            	// angle unchanged.
            	label.angle = Integer.parseInt(strValue);
            } catch(NumberFormatException | NullPointerException nfe) {
            }

            strValue = parser.getValue(filesSection, "" + idx + "_CROP");
            if(strValue != null)
            {
            	double x, y, w, h;
        		// Crop is "x;y;w;h"; any other number of parts is ignored, while a non-numeric
        		// part throws NumberFormatException, which the calling parse method catches as a
        		// failed load.
        		String[] split = strValue.split(";");
        		if (split.length == 4) {
        			x = Double.parseDouble(split[0]);
        			y = Double.parseDouble(split[1]);
        			w = Double.parseDouble(split[2]);
        			h = Double.parseDouble(split[3]);
                	label.setFrame(new Rectangle(x, y, w, h));
        		}
            }
            
            strValue = parser.getValue(filesSection, "" + idx + "_BORDER");
            // The border text is passed through as read, null included when the key is absent.
            label.setBorders(strValue);
            
            values.add(label);
            ++idx;
            
        }
        
        return product.setOptionFiles(optionName, values);
    }
    
    /**
     * Same as loadProductTemplates, but the list goes to setOptionTemplatesOrEmpty.
     */
    private boolean loadProductTemplatesAlt(Product product, String optionName, String optionValue, IniFile parser)
    {
        ArrayList templates = new ArrayList();
        String filesSection = "Templates<" + optionValue + ">";
        String fileName;

        int idx = 1;
        while((fileName = parser.getValue(filesSection, "" + idx + "_NAME")) != null)
        {
        	String fileNameExt = fileName + ".template";
            File file = new File(this.folder + "/" + fileNameExt);
            templates.add(file);
            idx++;
        }

        return product.setOptionTemplatesOrEmpty(optionName, templates);
    }
    
    /**
     * Like loadProductFiles, but it first brings each file name under the option's prefix instead
     * of rejecting it. Names that already contain the prefix are kept, and others get the prefix
     * added in front. The prefix check afterwards can only fail for names that contain the prefix
     * somewhere other than the start.
     */
    private boolean loadProductFilesAlt(Product product, String optionName, String optionValue, IniFile parser) {
        String filesSection = "Files<" + optionValue + ">";
        String optionPrefix = optionValue + "_";
        String fileName;
        
        ArrayList values = new ArrayList();
        int idx = 1;
        while((fileName = parser.getValue(filesSection, "" + idx + "_NAME")) != null)
        {
        	int prefixLength = 0;
        	// prefixLength is the position of the last underscore, so the comparisons below look
        	// at everything before it; for "P1_FOTO_a.jpg" that is "P1_FOTO".
        	if (fileName.matches("P(\\d{1,2})_.*")) {
        		prefixLength = fileName.lastIndexOf("_");
        	}
        	OptionFile label = new OptionFile();
        	
        	File file;
        	// Example with option value "P2_FOTO" (prefix "P2_FOTO_"): "P2_FOTO_a.jpg" is kept,
        	// "a.jpg" becomes "P2_FOTO_a.jpg", and "P1_FOTO_a.jpg" becomes
        	// "P2_FOTO_P1_FOTO_a.jpg".
        	if (fileName.contains(optionPrefix)) {
        		file = new File(this.folder + File.separator + fileName);
        	}
        	else if (fileName.matches("P(\\d{1,2})_.*") && !fileName.substring(0, prefixLength).equals(optionPrefix)) {
        		file = new File(this.folder + File.separator + optionPrefix + fileName);
        	}
        	else if (fileName.matches("P(\\d{1,2})_.*") && fileName.substring(0, prefixLength).equals(optionPrefix)) {
        		file = new File(this.folder + File.separator + fileName);
        	}
        	else {
	        	file = new File(this.folder + File.separator + optionPrefix + fileName);
        	}
            if (!file.getName().startsWith(optionPrefix)) {
                System.err.println("El fichero " + file.getName() + " no pertenece a la opci\u00f3n " + optionName);
                return false;
            }
            label.setName(file.getAbsolutePath());

            String strValue;
            strValue = parser.getValue(filesSection, "" + idx + "_COPIES");
            try {
            	label.setCopies(Integer.parseInt(strValue.trim()));
            } catch(NumberFormatException | NullPointerException nfe) {
                System.err.println("N\u00ba de copias del fichero " + idx + " no v\u00e1lido");
                return false;
            }

            strValue = parser.getValue(filesSection, "" + idx + "_ROTATION");
            try {           
            	label.angle = Integer.parseInt(strValue);
            } catch(NumberFormatException | NullPointerException nfe) {
            }

            strValue = parser.getValue(filesSection, "" + idx + "_CROP");
            if(strValue != null)
            {
            	double x, y, w, h;
        		String[] split = strValue.split(";");
        		if (split.length == 4) {
        			x = Double.parseDouble(split[0]);
        			y = Double.parseDouble(split[1]);
        			w = Double.parseDouble(split[2]);
        			h = Double.parseDouble(split[3]);
                	label.setFrame(new Rectangle(x, y, w, h));
        		}
            }
            
            strValue = parser.getValue(filesSection, "" + idx + "_BORDER");
            label.setBorders(strValue);
            
            values.add(label);
            ++idx;
            
        }
        
        return product.setOptionFiles(optionName, values);
    }
    
    
    /**
     * Always 0 or more, even though the field itself is already clamped on every path that sets
     * it.
     */
    public final int getOrderNumber() {
        return (orderNumber > 0) ? orderNumber : 0;
    }
    public final void setOrderNumber(int aOrderNumber) {
        this.orderNumber = (aOrderNumber > 0) ? aOrderNumber : 0;
    }
    public final Date getOrderDate() {
    	return this.orderDate;
    }
    public final void setOrderDate(Date aDate) {
    	this.orderDate = aDate;
    }
    public final String getClientReference() {
        return (clientReference == null) ? "" : clientReference;
    }
    public final void setClientReference(String aClientReference) {
        this.clientReference = aClientReference;
    }
    /**
     * A stored non-blank description wins; otherwise it is built from the active products, for
     * example none gives "Sin productos", one gives that product's description, and three give "3
     * Productos (<first description>)".
     */
    public final String getDescription() {
    	String desc = this.description;
    	if (this.description == null || this.description.trim().isEmpty())
    	{
    		ArrayList al = this.getActiveProducts();
    		int nproducts = al.size();
    		if (nproducts == 0) {
    			desc = "Sin productos";
    		}
    		else if(nproducts == 1) {
    			desc = ((Product)al.get(0)).getDescription();
    		}
    		else {
    			desc = nproducts + " Productos (" + ((Product)al.get(0)).getDescription() + ")";
    		}
    	}
    	return desc;
    }
    public final void setDescription(String description) {
        this.description = description;
    }
    public final String getStatus() {
        return status;
    }
    public final void setStatus(String state) {
        this.status = state;
    }
    public final String getCourierName() { return this.courierName; }
    public final String getTrackingId() { return this.trackingId; }
    public final String getTrackingUrl() { return this.trackingUrl; }
    /**
     * True only when both the courier id and the tracking id are non-blank; the tracking URL is
     * not required.
     */
    public final boolean hasTracking() { return courierId != null && courierId.trim().length() > 0 && trackingId != null && trackingId.trim().length() > 0; }
    public final List getProducts() {
        return products;
    }
    
    public final List getPromotionCodes() {
    	return promotionCodes;
    }
    /**
     * Ignores null and codes already present; comparison is exact, so " A" and "A" count as
     * different codes.
     */
    public final void addPromotionCode(String code) {
    	if (code != null && !promotionCodes.contains(code))
    		this.promotionCodes.add(code);
    }
    public final String getComments() {
    	return this.comments;
    }
    public final void setComments(String comments) { this.comments = comments; }
    public final XmlDocument getConfig() { return this.config; }
    public final void setConfig(XmlDocument config) { this.config = config; }

    /**
     * Writes print options and products in the short layout built by appendProductSection, without
     * the header line or the order detail sections. Each product is marked generated, and the file
     * is remembered only if writing completes.
     */
    public final boolean saveProductsFile(File fout)
    {
        try ( BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fout), Charset.forName("UTF-8"))) ) {
        	String LINE_SEPARATOR = System.lineSeparator();
            String key, value;
            Product prod;

            //Print options
            writer.write("[Print Options]" + LINE_SEPARATOR);            
            // Keys come out in the map's own iteration order.
            for (Object keyObj : this.printOptions.keySet()) {
            	key = (String)keyObj;
            	value = (String)this.printOptions.get(key);
            	writer.write("" + key + "=" + value + LINE_SEPARATOR);
            }
            writer.write(LINE_SEPARATOR);
            
            //Products        
            StringBuilder sbProductSection = new StringBuilder();
            StringBuilder sbOptionsSection = new StringBuilder();
            for (Object objProduct: this.products) {
            	prod = (Product) objProduct;
                this.appendProductSection(prod, sbProductSection, sbOptionsSection);
                // The product is marked generated as soon as its section text is built, before
                // anything reaches the file, so a later write error still leaves it marked.
                prod.setGenerated(true);
            }
        	writer.write("[Products]" + LINE_SEPARATOR);
        	writer.write(sbProductSection.toString() + LINE_SEPARATOR);
        	writer.write(sbOptionsSection.toString());
        } catch (FileNotFoundException ex) {
     	   System.err.println("No se puede acceder al archivo LAC " + fout.getAbsolutePath() + ": " + ex.getMessage());
     	   return false;
     	} catch (IOException ex) {
     	   System.err.println("Error escribiendo datos de pedido en archivo LAC " + fout.getAbsolutePath() + ": " + ex.getMessage());
     	   return false;
     	}

        this.file = fout;
        return true;
    }

    /**
     * Short-layout writer: every product is listed under index 1 with a [PX_Options] section.
     * Option values and file names that begin with the product's prefix are rewritten to start
     * with "PX". Files, templates and custom text sections follow the option lines.
     */
    private void appendProductSection(Product product, StringBuilder sbProductSection, StringBuilder sbOptionsSection) {
    	String LINE_SEPARATOR = System.lineSeparator();
    	// The key is always 1 here, whatever the product's category id.
    	sbProductSection.append("1=" + product.getId() + LINE_SEPARATOR);
    	StringBuilder sbFileSection = new StringBuilder();
    	
    	String optionValue;
    	ProductOption currentOption;
    	List currentOptions;
    	
        sbOptionsSection.append("[PX_Options]" + LINE_SEPARATOR);
        if (product.getParent() != null) {
            sbOptionsSection.append("PARENT=" + product.getParentCategoryId() + "" + LINE_SEPARATOR);
        }

        if (product.getProductClass() != null) {
            sbOptionsSection.append("PRODUCT_CLASS=" + product.getProductClassName() + "" + LINE_SEPARATOR);
        }

        if (product.getMultiplier() > 0) {
        	sbOptionsSection.append("UNITS=" + product.getMultiplier() + "" + LINE_SEPARATOR);
        }

        sbOptionsSection.append("CC=" + (product.isSelected() ? "YES" : "NO") + "" + LINE_SEPARATOR);

        // Text and spinner options store their typed text, other options their selected value;
        // options with neither are reported and left out of the file.
        for (Object objOpc: product.getOptions()) {
        	currentOption = (ProductOption) objOpc;
        	// Obtener la forma correcta de almacenar el dato, según el tipo
        	optionValue = (currentOption.getType() == OptionType.TEXT || currentOption.getType() == OptionType.SPINNER) ? currentOption.getTextValue() : currentOption.getSelectedValue(); 
            if (optionValue == null) {
                System.err.println("Opci\u00f3n sin valor seleccionado: " + currentOption.getName());
            	continue;
            }
            

        	// Comprobar si es una clave mágica referenciando una opción de producto
            if (optionValue.startsWith(product.getOptionPrefix())) {
            	// The part before the first underscore becomes "PX", for example "P3_FOTO" is
            	// written as "PX_FOTO" and its files go under [Files<PX_FOTO>].
            	int pos = optionValue.indexOf("_");
            	String type = "PX_";
            	String valueStr = type + optionValue.substring(pos + 1);
                sbOptionsSection.append(currentOption.getName() + "=" + valueStr + "" + LINE_SEPARATOR);
            }
            else {
                sbOptionsSection.append(currentOption.getName() + "=" + optionValue + "" + LINE_SEPARATOR);
            }

            if (optionValue.startsWith(product.getOptionPrefix())) {
            	int pos = optionValue.indexOf("_");
            	String type = "PX_";
            	String fileGroup = type + optionValue.substring(pos + 1);
            	
            	currentOptions = currentOption.getFiles();
            	if (currentOptions != null && currentOptions.size() > 0)
	            {
	            	sbFileSection.append("[Files<" + fileGroup + ">]" + LINE_SEPARATOR);
	                OptionFile file;
	            	String fileName, newFileName;
	            	Rectangle frame;
	            	
	                for(int i = 0; i < currentOptions.size(); i++)
	                {	                	
	                	file = (OptionFile) currentOptions.get(i);
	                		
	                    //Arreglo para los archivos que empiecen por P_
	                	fileName = file.getFileName();
	                    pos = fileName.indexOf("_");
	                    // Same rewrite for file names, for example "P3_FOTO_a.jpg" is written as
	                    // "PX_FOTO_a.jpg"; the name is cut at its first underscore.
	                    newFileName = "PX" + fileName.substring(pos);

	                    if(fileName.startsWith(type))
	                    {
	                    	removePrefix(fileName, type);
	                    }
	                    
	                    sbFileSection.append((i+1) + "_NAME=" + newFileName + "" + LINE_SEPARATOR);
	                    sbFileSection.append((i+1) + "_COPIES=" + file.getCopies() + "" + LINE_SEPARATOR);
	                    int rotation = file.angle;
	                    if((frame = file.getFrame()) != null)
	                    {
	                    	sbFileSection.append((i+1) + "_CROP=");
	                    	sbFileSection.append(frame.getX() + ";" + frame.getY() + ";" + frame.getWidth() + ";" + frame.getHeight() + LINE_SEPARATOR);
	                    }
	                    
	                    if(rotation != 0)
	                    {
	                    	sbFileSection.append((i+1) + "_ROTATION=" + rotation + LINE_SEPARATOR);
	                    }
	                    
	                    String borders;
	                    if((borders = file.getBorders()) != null)
	                    {
	                    	sbFileSection.append((i+1) + "_BORDER=" + borders + LINE_SEPARATOR);
	                    }
	                }
	                sbFileSection.append(LINE_SEPARATOR);
	            }
	
	            //Plantillas
	            currentOptions = currentOption.getTemplates();
	            if(currentOptions != null && currentOptions.size() > 0)
	            {
	            	sbFileSection.append("[Templates<" + fileGroup + ">]" + LINE_SEPARATOR);
	            	MaskTemplate template;
	            	String fileName, newFileName;
	                for(int i = 0; i < currentOptions.size(); i++)
	                {	                	
	                	template = (MaskTemplate) currentOptions.get(i);
	
	                    //Arreglo para los archivos que empiecen por P_
	                    fileName = template.getBaseName();
	                    pos = fileName.indexOf("_");
	                    newFileName = "PX" + fileName.substring(pos);
	                    if(fileName.startsWith(type))
	                    {
	                    	removePrefix(fileName, type);
	                    }

                        sbFileSection.append((i + 1) + "_NAME=" + newFileName + "" + LINE_SEPARATOR);
	                    sbFileSection.append((i + 1) + "_MASK_ID=" + nullToEmpty(template.maskId) + LINE_SEPARATOR);
	                    // TEXT_COUNT is the number of items in the template's layer 1.
	                    sbFileSection.append((i + 1) + "_TEXT_COUNT=" + template.getLayer(1).size() + LINE_SEPARATOR);
	                }
	                sbFileSection.append(LINE_SEPARATOR);
	            }
            }
            
            if (currentOption.getType() == OptionType.TEXT) {
                // Text options also get their own section named from the product prefix, the TEXT
                // key and the option name, holding the typed text under the TEXT key.
                String customTextSection = "[" + product.getOptionPrefix() + OptionType.TEXT.getKey() + "<" + currentOption.getName() + ">]";
                sbFileSection.append(customTextSection + LINE_SEPARATOR);
                sbFileSection.append(OptionType.TEXT.getKey() + "=" + currentOption.getTextValue() + "" + LINE_SEPARATOR);
                sbFileSection.append(LINE_SEPARATOR);
            }     	
        }

        if (product.getAttributes() != null) {
        	for (Object attObj: product.getAttributes()) {
        		ProductAttribute attribute = (ProductAttribute) attObj;
        		sbOptionsSection.append("ATTRIBUTE_" + attribute.getId() + "=" + attribute.getValue() + LINE_SEPARATOR);
        	}
        }
        
        sbOptionsSection.append(LINE_SEPARATOR);
        
        //Escribir información de ficheros
        if(sbFileSection.length() > 0)
        {
        	// File, template and text sections are appended after the option lines and the blank
        	// line that ends them, so they follow the options block in the output.
        	sbOptionsSection.append(sbFileSection.toString());
        }
    }

    /**
     * Writes the full order file in UTF-8. The header line comes first, then Order Details, Order
     * Options, Delivery Type and Print Options, then the product list and each product's option,
     * file, template, text and pack sections. The file is remembered only if writing completes.
     */
    public final boolean writeOrderFile(File lacFile, FieldValues dataValues)
    {	
        try ( BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lacFile), Charset.forName("UTF-8"))) ) {
        	String LINE_SEPARATOR = System.lineSeparator();
        	String strValue;
            StringBuilder sbProductSection = new StringBuilder();
            StringBuilder sbOptionsSection = new StringBuilder();

            // Cabecera
        	writer.write(";Laboratorios ATL Colormatic" + LINE_SEPARATOR);
        	// The header line just written is what isLegacyEncoded looks for; without it a later
        	// load would read this UTF-8 file as Cp1252.
        	writer.write(LINE_SEPARATOR);
            
            // Detalles
        	writer.write("[Order Details]" + LINE_SEPARATOR);
        	if (dataValues.getSoftwareVersion() != null) {
        		writer.write("SoftwareVersion=" + dataValues.getSoftwareVersion() + LINE_SEPARATOR);
        	}
        	if (dataValues.getOptionsVersion() != null) {
        		writer.write("OptionsVersion=" + dataValues.getOptionsVersion() + LINE_SEPARATOR);
        	}
        	if (dataValues.getCustomOptionsVersion() != null) {
        		writer.write("CustomOptionsVersion=" + dataValues.getCustomOptionsVersion() + LINE_SEPARATOR);	        	
        	}
        	
        	// Taken from the running JVM at write time; parseOrderDetails reads it back into
        	// platformOs.
        	writer.write("PlatformOS=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + LINE_SEPARATOR);
        	writer.write("OrderReference=" + this.getOrderNumber() + LINE_SEPARATOR);
        	// Date.toString output, which parseOrderDetails reads back with its matching pattern.
        	writer.write("OrderDate=" + this.orderDate.toString() + LINE_SEPARATOR);
        	writer.write("ContactName=" + nullToEmpty(dataValues.getContactName()) + LINE_SEPARATOR);
        	writer.write("CustomerCode=" + dataValues.getCustomerCode() + LINE_SEPARATOR);
        	writer.write(LINE_SEPARATOR);
        	
            // Opciones de pedido
        	writer.write("[Order Options]" + LINE_SEPARATOR);
        	writer.write("ClientReference=" + this.getClientReference() + LINE_SEPARATOR);
        	// Codes are joined with commas and no spaces, for example ["A", "B"] gives
        	// "PromotionCode=A,B".
        	String promo = "";
        	if (this.promotionCodes != null) {
	        	for(String code : (List<String>)this.promotionCodes) {
	        		if (!promo.isEmpty())
	        			promo += ",";
	        		promo += code;
	        	}
        	}
        	writer.write("PromotionCode=" + promo + LINE_SEPARATOR);
        	strValue = (this.associatedOrder == null) ? "" : this.associatedOrder;
        	writer.write("AssociatedOrder=" + strValue + LINE_SEPARATOR);
        	strValue = this.comments;
        	if (strValue != null) {
        		// Backslashes are doubled before newlines are turned into backslash-n, so the
        		// backslash of each new escape is not doubled; for example a, backslash, b,
        		// newline, c becomes the text a\\b\nc.
        		strValue = strValue.replace("\\", "\\\\");
        		strValue = strValue.replace("\n", "\\n");
        	}
        	writer.write("Comments=" + nullToEmpty(strValue) + LINE_SEPARATOR);
        	writer.write(LINE_SEPARATOR);
        	
        	// Servicio de mensajería
            writer.write("[Delivery Type]" + LINE_SEPARATOR);
            writer.write("CourierName=" + nullToEmpty(dataValues.getCourierName()) + LINE_SEPARATOR);            
            writer.write(LINE_SEPARATOR);
            
            //Print options
            writer.write("[Print Options]" + LINE_SEPARATOR);            
            for (Object keyObj : this.printOptions.keySet()) {
            	String key = (String)keyObj;
            	String value = (String)this.printOptions.get(key);
            	writer.write("" + key + "=" + value + LINE_SEPARATOR);
            }
            writer.write(LINE_SEPARATOR);
            
            //Productos
            for (Object productObj : this.products)
            {
    	       Product prod = (Product) productObj;
               // Products are written in list order, and building a pack's section can change the
               // category ids of its contents (see appendProductOrderSection).
               this.appendProductOrderSection(prod, sbProductSection, sbOptionsSection);
               prod.setGenerated(true);
            }
        	writer.write("[Products]" + LINE_SEPARATOR);
        	writer.write(sbProductSection.toString() + LINE_SEPARATOR);
        	writer.write(sbOptionsSection.toString());
        } catch (FileNotFoundException ex) {
     	   System.err.println("No se puede acceder al archivo LAC " + lacFile.getAbsolutePath() + ": " + ex.getMessage());
     	   return false;
     	} catch (IOException ex) {
     	   System.err.println("Error escribiendo datos de pedido en archivo LAC " + lacFile.getAbsolutePath() + ": " + ex.getMessage());
     	   return false;
     	}

        this.file = lacFile;
        return true;
    }

    /**
     * Full-layout writer for one product: a [Products] line keyed by category id and a section
     * named by the option prefix. Option values that name product files are renumbered to this
     * product, and file, template, text and pack content sections follow.
     */
    private void appendProductOrderSection(Product product, StringBuilder sbProductSection, StringBuilder sbOptionsSection)
    {
    	String LINE_SEPARATOR = System.lineSeparator();
    	String optionValue;
    	
        // Unlike the short layout, the key is the product's own category id, which the loaders
        // turn back into the index used for PARENT and pack references.
        sbProductSection.append(product.getCategoryId() + "=" + product.getId() + "" + LINE_SEPARATOR);
        StringBuilder sbFileSection = new StringBuilder();

        // Option lines go into a section named by this product's option prefix, the same name
        // loadSectionOptions reads back.
        sbOptionsSection.append("[" + product.getOptionPrefix() + "Options]" + LINE_SEPARATOR);
        if (product.getParent() != null) {
            sbOptionsSection.append("PARENT=" + product.getParentCategoryId() + "" + LINE_SEPARATOR);
        }

        if (product.getProductClass() != null) {
            sbOptionsSection.append("PRODUCT_CLASS=" + product.getProductClassName() + "" + LINE_SEPARATOR);
        }

        if (product.getMultiplier() > 0) {
        	sbOptionsSection.append("UNITS=" + product.getMultiplier() + "" + LINE_SEPARATOR);
        }

        sbOptionsSection.append("CC=" + (product.isSelected() ? "YES" : "NO") + "" + LINE_SEPARATOR);
        
        List options = null;
        String fileName;
        Rectangle frame;

        for (Object objOpc: product.getOptions()) {
        	ProductOption currentOption = (ProductOption) objOpc;
        	// Obtener la forma correcta de almacenar el dato, según el tipo
        	optionValue = (currentOption.getType() == OptionType.TEXT || currentOption.getType() == OptionType.SPINNER) ? currentOption.getTextValue() : currentOption.getSelectedValue(); 
            if (optionValue == null) {
            	System.err.println("Opci\u00f3n sin valor seleccionado: " + currentOption.getName());
            	continue;
            }
            

        	// Comprobar si es una clave mágica referenciando una opción de producto
            if (optionValue.matches("PRO_.*")) {
            	System.out.println("AKI");
            }
            else if (optionValue.matches("P(\\d{1,2})_.*") || optionValue.matches("PX_.*")) {
            	// Values shaped like P<1 or 2 digits>_ or PX_ are renumbered to this product's
            	// category id; for example with category id 4, "PX_FOTO" and "P1_FOTO" both become
            	// "P4_FOTO".
            	int pos = optionValue.indexOf("_");
            	String suffix = optionValue.substring(pos);
            	String valueStr;
            	if (suffix.startsWith("P")) {
	            	pos = suffix.indexOf("_");
	            	valueStr = "P" + product.getCategoryId() + suffix.substring(pos);
            	}
            	else {
            		valueStr = "P" + product.getCategoryId() + optionValue.substring(pos);
	            }
            	
            	optionValue = valueStr;
            }
        	
            sbOptionsSection.append(currentOption.getName() + "=" + optionValue + "" + LINE_SEPARATOR);

            // File and template sections are keyed by the renumbered value, and every written file
            // name starts with that value plus an underscore.
            if (optionValue.startsWith(product.getOptionPrefix())) {
            	String fileGroup = optionValue + "_";

            	options = currentOption.getFiles();
            	if (options != null && options.size() > 0)
	            {
	            	sbFileSection.append("[Files<" + optionValue + ">]" + LINE_SEPARATOR);
	                OptionFile file;
	
	                for(int i = 0; i < options.size(); i++)
	                {
	                	file = (OptionFile)options.get(i);
	                	fileName = file.getFileName();
	                	
	                	
	                    // A name already carrying this group loses it here, so the group is added
	                    // back exactly once below; for example "P4_FOTO_a.jpg" becomes "a.jpg" and
	                    // is written as "P4_FOTO_a.jpg".
	                    if(fileName.startsWith(fileGroup))
	                    {
	                    	fileName = removePrefix(fileName, fileGroup);
	                    }
	                    
 
	                    // A name still carrying another product's P<n>_ group loses the option's
	                    // selected value as a prefix when the product's own prefix differs; for
	                    // example "P1_FOTO_a.jpg" with selected value "P1_FOTO" becomes "a.jpg".
	                    if(fileName.matches("P(\\d{1,2})_.*"))
	                    {
			            	int pos1 = fileName.substring(0, fileName.indexOf("_")).length();
	                		String fileGroup2 = fileName.substring(0, pos1);
	                		if (!product.getOptionPrefix().equals(fileGroup2 + "_"))
	                    		fileName = removePrefix(fileName, currentOption.getSelectedValue() + "_");
	                    }
	                    
	                    // Names are written relative to the order folder, which is how
	                    // loadProductFilesAlt reads them.
	                    sbFileSection.append((i+1) + "_NAME=" + fileGroup + fileName + "" + LINE_SEPARATOR);
	                    sbFileSection.append((i+1) + "_COPIES=" + file.getCopies() + "" + LINE_SEPARATOR);
	                    int rotation = file.angle;
	                    if((frame = file.getFrame()) != null)
	                    {
	                    	sbFileSection.append((i+1) + "_CROP=");
	                    	sbFileSection.append(frame.getX() + ";" + frame.getY() + ";" + frame.getWidth() + ";" + frame.getHeight() + LINE_SEPARATOR);
	                    }
	                    
	                    if(rotation != 0)
	                    {
	                    	sbFileSection.append((i+1) + "_ROTATION=" + rotation + LINE_SEPARATOR);
	                    }
	                    
	                    String borders;
	                    if ((borders = file.getBorders()) != null) 
	                    {
	                    	sbFileSection.append((i+1) + "_BORDER=" + borders + LINE_SEPARATOR);
	                    }
	                }
	                sbFileSection.append(LINE_SEPARATOR);
	            }
	
	            //Plantillas
	            options = currentOption.getTemplates();
	            if(options != null && options.size() > 0)
	            {
	            	sbFileSection.append("[Templates<" + optionValue + ">]" + LINE_SEPARATOR);
	            	MaskTemplate template;
	                for(int i = 0; i < options.size(); i++)
	                {	                	
	                	template = (MaskTemplate)options.get(i);
	                    fileName = template.getBaseName();

                        // Template names are written as the template's base name, with no
                        // renumbering.
                        sbFileSection.append((i + 1) + "_NAME=" + fileName + "" + LINE_SEPARATOR);
	                    sbFileSection.append((i + 1) + "_MASK_ID=" + nullToEmpty(template.maskId) + LINE_SEPARATOR);
	                    sbFileSection.append((i + 1) + "_TEXT_COUNT=" + template.getLayer(1).size() + LINE_SEPARATOR);
	                }
	                sbFileSection.append(LINE_SEPARATOR);
	            }
            }
            
            if (currentOption.getType() == OptionType.TEXT) {
                String customTextSection = "[" + product.getOptionPrefix() + OptionType.TEXT.getKey() + "<" + currentOption.getName() + ">]";
                sbFileSection.append(customTextSection + LINE_SEPARATOR);
                sbFileSection.append(OptionType.TEXT.getKey() + "=" + currentOption.getTextValue() + "" + LINE_SEPARATOR);
                sbFileSection.append(LINE_SEPARATOR);
            }            
        }

        if (product.getAttributes() != null) {
        	for (Object attObj: product.getAttributes()) {
        		ProductAttribute attribute = (ProductAttribute) attObj;
        		sbOptionsSection.append("ATTRIBUTE_" + attribute.getId() + "=" + attribute.getValue() + LINE_SEPARATOR);
        	}
        }

        
        // Pack contents are renumbered to the ids right after the pack, and their files are
        // renamed to match. For example a pack with id 2 and two contents gives them ids 3 and 4,
        // and the contents section maps each class id to its new id. A content written earlier in
        // the list keeps its old id in its own lines.
        if (product.hasPack()) {
        	sbFileSection.append("[" + product.getOptionPrefix() + "Contents]" + LINE_SEPARATOR);
        	int id = product.getCategoryId();
        	Product parent = product;
        	for (ProductClass prodClass: parent.packContents.keySet()) {
        		Product child = product;
        		if ((child = parent.getPackContent(prodClass)) != null) {
        			// The ids are only incremented and never checked against other products, so
        			// they can coincide with ids already used in the order.
        			id++;
        			child.renameFiles(id);
        			child.setCategoryId(id);
        			sbFileSection.append(prodClass.getId() + "=" + id + "" + LINE_SEPARATOR);
        		}
        	}
        	sbFileSection.append(LINE_SEPARATOR);
        }
        
        sbOptionsSection.append(LINE_SEPARATOR);
        
        //Escribir información de ficheros
        if(sbFileSection.length() > 0)
        {
        	sbOptionsSection.append(sbFileSection.toString());
        }
    }
    
    /**
     * Cuts off fileGroup.length() leading characters without checking that they match, for example
     * ("P4_FOTO_a.jpg", "P4_FOTO_") gives "a.jpg" but ("abc", "xy") gives "c"; names shorter than
     * the group come back unchanged.
     */
    private static String removePrefix(String fileName, String fileGroup) {
    	if (fileName.length() >= fileGroup.length())
    		fileName = fileName.substring(fileGroup.length());
    	return fileName;
    }
    
    /**
     * One more than the highest category id, or 1 for an empty order; for example ids 1, 3 and 2
     * give 4, so gaps are never reused.
     */
    public final int nextProductIndex() {
    	int ret = 1;
        if (this.products != null) {
            for (Object objProduct: this.products)
            {
            	Product prod = (Product) objProduct;
                if (prod.getCategoryId() >= ret) {
                	ret = prod.getCategoryId() + 1;
                }
            }
        }        
        return ret;
        
    }

    /**
     * Clave del pedido a partir de su fecha (yyyyMMddHHmmss)
     */
    public final String getDateKey()
    {
    	SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
    	// A missing date is filled with the current time here, so calling this, directly or
    	// through equals, changes the order.
    	if (this.orderDate == null) this.orderDate = new Date();
    	return f.format(this.orderDate);
    }
    
    /**
     * Builds a summary order for each Order node in a server XML list, with no products and a null
     * configuration. Id, date, reference, description, state and delivery details are read from
     * child nodes under each order node. A field that is missing or fails to parse stays 0 or null
     * instead of skipping the order.
     */
    public static List parseOrders(XmlDocument result)
    {
        List orders = new ArrayList();
        String path = "/OrderList/Order";
        List ordersNodes = result.selectNodes(path, null);
        if (ordersNodes.size() == 0) return orders;

        ProductOrder order;

        Node orderNode;
        int orderNumber;
        List orderNodes;
        String strOrderNumber;
        Date orderDate = null;
        String clientReference = null;
        String orderDescription = null;
        String stateName = null;
        String courierId = null;
        String courierName = null;
        String trackingId = null;
        String trackingUrl = null;
        Node delivery;
        // Server dates use day/month/year with 24-hour time, for example "04/03/2020 10:15:00";
        // this format is separate from the one used in order files.
        SimpleDateFormat isoFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        for (int idx = 0; idx < ordersNodes.size(); idx++) {
            orderNode = (Node)ordersNodes.get(idx);
            // Each per-order value is reset at the start of the loop so nothing carries over from
            // the previous order.
            orderNumber = 0;
            try {
     	       orderNodes = result.selectNodes("/Id", orderNode);
     	       if (orderNodes.size() > 0) {
     	    	   strOrderNumber = ((Node)orderNodes.get(0)).getTextContent();
     	    	   orderNumber = Integer.parseInt(strOrderNumber);
     	       }
     	    } catch(NumberFormatException  ex) {
     	    	System.err.println("No se puede recuperar el n\u00famero de pedido del XML.");
     	    }

            orderDate = null;
            try {
     	       orderNodes = result.selectNodes("/Date", orderNode);
     	       if (orderNodes.size() > 0) {
     	    	  String strOrderDate = ((Node)orderNodes.get(0)).getTextContent();

     	    	  orderDate = isoFormat.parse(strOrderDate);
     	       }
     	    } catch(ParseException  ex) {
     	    	System.err.println("Fallo al parsear fecha de pedido...");
     	    }

            orderNodes = result.selectNodes("/Reference", orderNode);
            clientReference = null;
            if (orderNodes.size() > 0) {
         	   clientReference = ((Node)orderNodes.get(0)).getTextContent();
            }

            orderNodes = result.selectNodes("/Description", orderNode);
            orderDescription = null;
            if (orderNodes.size() > 0) {
            	orderDescription = ((Node)orderNodes.get(0)).getTextContent();
            }

            orderNodes = result.selectNodes("/StateName", orderNode);
            stateName = null;
            if (orderNodes.size() > 0) {
            	stateName = ((Node)orderNodes.get(0)).getTextContent();
            }

            courierId = null;
            courierName = null;
            trackingId = null;
            trackingUrl = null;
            orderNodes = result.selectNodes("/Delivery", orderNode);
            
            if (orderNodes.size() > 0) {
            	delivery = (Node)orderNodes.get(0);

            	orderNodes = result.selectNodes("/CourierId", delivery);
            	if (orderNodes.size() > 0) {
            		courierId = ((Node)orderNodes.get(0)).getTextContent();
            	}

            	orderNodes = result.selectNodes("/CourierName", delivery);
            	if (orderNodes.size() > 0) {
            		courierName = ((Node)orderNodes.get(0)).getTextContent();
            	}

            	orderNodes = result.selectNodes("/TrackingId", delivery);
            	if (orderNodes.size() > 0) {
            		trackingId = ((Node)orderNodes.get(0)).getTextContent();
            	}

            	orderNodes = result.selectNodes("/TrackingBaseUrl", delivery);
            	if (orderNodes.size() > 0) {
            		try {
            			// The tracking base URL arrives URL-encoded and is decoded as UTF-8; if
            			// decoding fails the URL stays null and the order is still added.
            			trackingUrl = URLDecoder.decode(((Node)orderNodes.get(0)).getTextContent(), "UTF-8");
            		}
            		catch (Exception ex) {
            	           ex.printStackTrace();
            		}
            	}
            }

            // Courier and tracking fields are set directly because the constructor does not take
            // them.
            order = new ProductOrder(orderNumber, orderDate, clientReference, orderDescription, stateName, null);
            order.courierId = courierId;
            order.courierName = courierName;
            order.trackingId = trackingId;
            order.trackingUrl = trackingUrl;
         	orders.add(order);
        }

        return orders;
    }

	/**
	 * Merges the option maps of all products in list order; when two products use the same
	 * selected value, the later product's entry replaces the earlier one.
	 */
	public final Map getPrintOptionsMap()
	{
		Map data = new LinkedHashMap();
		
		for (Object obj : this.products) {
			Product p = (Product) obj;
			data.putAll(ProductOrder.getProductOptionMap(p));
		}
		
		return data;
	}

	/**
	 * Maps each option's selected value to its data when the value begins with the product's
	 * option prefix: the list of files for options with files, otherwise the template value when
	 * templates exist. Other options are skipped.
	 */
	public static HashMap getProductOptionMap(Product p) {
		Map data = new HashMap();
		OptionValue value;
		for (Object opc: p.getOptions()) {
			ProductOption option = (ProductOption) opc;
			String code;
			if ((value = option.getOptionValue()) != null) {
				if ((code = option.getSelectedValue()).startsWith(p.getOptionPrefix())) {
					if (option.hasFiles()) {
						ArrayList dataOpc;
						List files = option.getFiles();
						dataOpc = new ArrayList();
						for (Object o: files) {
							OptionFile label = (OptionFile) o;
							// Files are rebuilt from each label's name, which the loaders set to
							// an absolute path.
							dataOpc.add(new File(label.getName()));
						}
						data.put(option.getSelectedValue(), dataOpc);
					}
					else if (option.getTemplates() != null) {
						data.put(option.getSelectedValue(), option.getTemplateValue());
					}					
				}				
			}
		}

		return (HashMap) data;		
	}
	
	@Override
	public final boolean equals(Object obj) {
		// Numbered orders match on number; two unnumbered orders match when their dates agree to
		// the second; a numbered and an unnumbered order never match.
		if (obj == null || !(obj instanceof ProductOrder)) return false;
        ProductOrder other = (ProductOrder)obj;
        if (this.orderNumber > 0 && other.getOrderNumber() > 0) {
        	return (this.orderNumber == other.getOrderNumber());
        }
        if (this.orderNumber <= 0 && other.getOrderNumber() <= 0) {
        	// getDateKey may assign the current time to either order if its date is null, so this
        	// comparison can change both objects.
        	return this.getDateKey().equals(other.getDateKey());
        }
        return false;
	}
	
	@Override
    public final String toString() {
        String ret = "";

        ret += "N\u00famero='" + orderNumber + "', ";
        ret += (clientReference != null && !clientReference.isEmpty()) ? "Referencia='" + clientReference + "', " : "";
        ret += (description != null && !description.isEmpty()) ? "Descripci\u00f3n='" + description + "', " : "";
        ret += (status != null && !status.isEmpty()) ? "Estado='" + status + "', " : "";

        ret += "Productos -> \n";
        for (Object obj : this.products) {
        	Product prod = (Product) obj;
            ret += "\t- " + prod.toString() + "\n";
            ret += "\t\tOPTIONS > " + prod.getOptions().toString() + "\n";
        }

        ret += "\n";
        return ret;
    }

	/**
	 * Computes an editor's width and height from its width and height attributes, after
	 * placeholder expansion, multiplied by the optional widthFactor and heightFactor (default 1).
	 * The result is rounded to a tenth. Returns null when a value is missing or not a number.
	 */
	public static Dimension2D computeEditorDimensions(Product product, ProductInfo tool, XmlDocument config) {
		String widthModifier, heightModifier;
		
		if ((widthModifier = tool.getAttribute("widthFactor")) == null)
			widthModifier = "1";
		
		if ((heightModifier = tool.getAttribute("heightFactor")) == null)
			heightModifier = "1";
		
		// A missing attribute or an unresolved placeholder gives null here, and parsing null
		// throws NullPointerException, which is caught below and returns null without a message.
		String strWidth2 = expandPlaceholders(tool.getAttribute("width"), product, config);
		String strHeight2 = expandPlaceholders(tool.getAttribute("height"), product, config);
		
		try {
			double width, height;
			width = Double.parseDouble(strWidth2) * Double.parseDouble(widthModifier);
			height = Double.parseDouble(strHeight2) * Double.parseDouble(heightModifier);
			// A 0 x 0 size means free size: the values of options whose keys start with
			// CUSTOM_WIDTH and CUSTOM_HEIGHT are used instead, and only if both exist.
			if (width == 0 && height == 0) {
				ProductOption customWidth = null;
				ProductOption customHeight = null;
				for (Object prodObj: product.getValueMap().keySet()) {
					String key = (String) prodObj;
					if (key.matches("CUSTOM_WIDTH.*")) {
						customWidth = product.findOption(key);						
					}
					else if (key.matches("CUSTOM_HEIGHT.*")) {
						customHeight = product.findOption(key);						
					}
				}
				if (customWidth != null && customHeight != null) {
					width = Double.parseDouble(customWidth.getTextValue());
					height = Double.parseDouble(customHeight.getTextValue());
				}
			}
			
			// Calcular redondeo a una décima de mm
			width = Math.round(width * 10.0) / 10.0;
			height = Math.round(height * 10.0) / 10.0;
			
			// Example: width "%W%" resolving to "210" with widthFactor "0.5" gives 105.0, and
			// 105.04 rounds to 105.0 through round(1050.4) / 10.
			return new Dimension2D(width, height);
		}
		catch (NumberFormatException ex) {
			System.err.println("Formato de dimensiones de editor \"" + tool.getId() + "\" incorrecto. Producto: " + product.getId());
		} catch (NullPointerException ex) {
		}
		
		return null;
	}	

	/**
	 * Replaces each %name% in data with the text of the product's option of that name, and each
	 * %fn(OPT)% with resolveOptionValue(fn, option OPT). If any placeholder cannot be resolved the
	 * whole result is null, as is a null data or product.
	 */
	public static String expandPlaceholders(final String data, Product prod, final XmlDocument config) {
		String modified = data;
		if (modified == null || prod == null) {
			return null;
		}
		
		String optVal = null;
		Pattern p = Pattern.compile("%([^%]+)%");
		Matcher m = p.matcher(data);
		while(m.find()) {
			String optName = m.group(1);
			// The function form needs letters, then parentheses with no nested parentheses, for
			// example "%upper(SIZE)%" calls the function "upper" on option SIZE.
			if (optName.matches("([a-zA-Z]+)\\(([^()]+)\\)")) {
				String fnName = optName.replaceAll("([a-zA-Z]+)\\(([^()]+)\\)", "$1");
				String fnOptName = optName.replaceAll("([a-zA-Z]+)\\(([^()]+)\\)", "$2");
				ProductOption fnOpt = prod.findOption(fnOptName);
				optVal = resolveOptionValue(fnName, fnOpt, config);
			}
			else {
				optVal = prod.getOptionValueText(optName);
			}
			
			// One failed placeholder discards the whole string rather than leaving it partly
			// expanded; callers treat null as "cannot generate".
			if (optVal == null) {
				return null;
			}
			// Matching runs over the original data while replacements go into modified, and
			// replace swaps every occurrence, so a placeholder used twice is replaced on the first
			// match.
			modified = modified.replace(new StringBuilder("%").append(optName).append("%").toString(), optVal);
		}
		
		return modified;
	}
	
	/**
	 * Resolves a placeholder function for an option. It finds the function node named data and the
	 * option's catalog node by option name. Under that node it finds the selected value, reads the
	 * attribute the function names (default "id") and applies the function's Regex rules in order.
	 * Any missing piece or exception gives null.
	 */
	private static String resolveOptionValue(String data, ProductOption opt, XmlDocument config) {
		Node dataFn = null;
		Node cat = null;
		Node targetValue = null;
		String resolvedValue = null;
		
		if (data == null || opt == null || opt.getName() == null || opt.getSelectedValue() == null) {
			return null;
		}
		if (config == null) {
			return null;
		}
		
		try {
			// Recuperar la función de procesamiento de cadenas del editor
			if ((dataFn = config.findNodeInPath("/LabConfig/EditorData/Functions/Function", data, null)) == null) {
				return null;
			}
			// Recuperar matriz de opción de producto necesitada
			if ((cat = config.findNodeInPath("/LabConfig/EditorData/ProductOptions/ProductOption", opt.getName(), null)) == null) {
				return null;
			}
			
			// Recuperando valor seleccionado
			if ((targetValue = config.findNodeInPath("/ProductOptionValue", opt.getSelectedValue(), cat)) == null) {
				return null;
			}
			
			// The function's "attribute" attribute picks which attribute of the selected value
			// node is read; without it the value's "id" is used.
			String attr = config.getAttributeOrDefault(dataFn, "attribute", "id");
			if ((resolvedValue = config.getAttribute(targetValue, attr)) == null) {
				return null;
			}
			
			List regexpressions = config.selectNodes("/Regex", dataFn);
			for (Object obj : regexpressions) {
				Node regexNode = (Node) obj;
				boolean failOnMatch = false;
				String search = config.getAttributeOrDefault(regexNode, "match", ".*");
				String replace = config.getAttributeOrDefault(regexNode, "replace", "$1");
				failOnMatch = Boolean.parseBoolean(config.getAttribute(regexNode, "last"));
				// A rule marked last="true" stops the chain when the value matched its pattern
				// before replacement; for example rules R1 (last) and R2 stop after R1 whenever
				// R1's pattern matches.
				boolean totalExit = failOnMatch && resolvedValue.matches(search);
				resolvedValue = resolvedValue.replaceAll(search, replace);
				
				if (totalExit) {
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
		return resolvedValue;
	}
	
	/**
	 * Used wherever the writers would otherwise print the text "null" for a missing value.
	 */
	private static String nullToEmpty(final String data) {
		return (data == null) ? "" : data;
	}

	@Override
	public final Object clone() {
		// Shallow copy: the list and map fields are shared, so adding a product or print option
		// through the clone changes the original too; file and the tracking fields are not copied.
		ProductOrder clone = new ProductOrder(this.orderNumber, this.orderDate, this.clientReference, this.description, this.status, this.config);
		clone.associatedOrder = this.associatedOrder;
		clone.printOptions = this.printOptions;
		clone.promotionCodes = (this.promotionCodes == null) ? new ArrayList() : this.promotionCodes;
		clone.products = this.products;
		clone.comments = this.comments;
		clone.scale = this.scale;
		clone.folder = this.folder;
		clone.platformOs = this.platformOs;
		clone.softwareVersion = this.softwareVersion;
		
		return clone;
	}
}
