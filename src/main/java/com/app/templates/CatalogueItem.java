package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.util.ArrayList;

/**
 * A catalogue tree node: type 0 is a category, 1 a product and 2 a favourite. Only categories hold
 * children. Equality and hashing go by key only.
 */
public final class CatalogueItem {
	private int itemType;				// Tipo de ítem (0: categoría, 1: producto, 2: favorito)
	private String key;					// Clave única del ítem
	private String alias;				// Valor alternativo a la clave para el nombre de imagen
	private String imageName;			// Nombre de imagen localizado con independencia del idioma actual
	private String label;				// Etiqueta traducida del ítem
	private boolean hidden;				// Indica si el ítem debe ocultarse en la UI
	private boolean available;			// Produto disponible
	private CatalogueItem parent;		// Ítem padre (si existiera)
	private ArrayList children;			// Estructura de hijos (si existieran)
	
	
	/**
	 * Inicializa los datos del nuevo ítem
	 * @param type Tipo de ítem
	 * @param key Clave única del ítem
	 * @param label Etiqueta del ítem
	 */
	public CatalogueItem(int type, String key, String label) {
		// Any type other than 0, 1 or 2 throws before the key and label are stored.
		this.itemType = -1;
		this.key = null;
		this.alias = null;
		this.label = null;
		this.hidden = false;
		// A new item counts as unavailable until markUnavailable(false) is called.
		// getSelectableItems leaves it out unless admin mode is on.
		this.available = false;
		this.parent = null;
		this.children = null;
		// Validamos el tipo de ítem (categoría, producto o favorito)
		if ((type==0) || (type==1) || (type==2))
			this.itemType = type;
		else
			// Error: tipo desconocido
			throw new IllegalArgumentException("Unknown item type");
		this.key = key;
		this.label = label;
		// Si se trata de una categoría, inicializamos la estructura de hijos
		if (type==0)
			this.children = new ArrayList();
	}

	
	/**
	 * Retorna el tipo de ítem
	 * @return Tipo de ítem
	 */
	public final int getType() {
		return this.itemType;
	}
	
	
	/**
	 * Retorna la clave única del ítem
	 * @return Clave única del ítem
	 */
	public final String getKey() {
		return this.key;
	}

	
	/**
	 * Retorna el nombre del ítem (alias, nombre de imagen o clave, por este orden de preferencia)
	 * @return Nombre del ítem
	 */
	public final String getDisplayName() {
		// Si existe un alias definido lo utilizamos
		if (this.alias!=null) return this.alias;
		else if (this.imageName!=null) return imageName;
		else return this.key;
	}


	/**
	 * Asigna un nombre alternativo al ítem/artículo, que se utilizará con preferencia para localizar una imagen válida
	 * @param alias Nombre alternativo al ítem/artículo a utilizar para asignar un icono válido
	 */
	public final void setAlias(String alias) {
		// The alias takes precedence over the image name and the key, in both getDisplayName and
		// getImagePath.
		this.alias = alias;
	}
	
	
	/**
	 * Retorna la etiqueta de visualización del ítem
	 * @return Etiqueta de visualización del ítem
	 */
	public final String getLabel() {
		return this.label;
	}
	
	
	/**
	 * Oculta el ítem (y, por tanto, se deberá tener en cuenta a la hora de mostrar la UI)
	 * @param hide Ocultar el ítem
	 */
	public final void hide(boolean hide) {
		this.hidden = hide;
	}
	
	
	/**
	 * Indica si el ítem está oculto
	 * @return TRUE si está oculto; FALSE en caso contrario
	 */
	public final boolean isHidden() {
		return this.hidden;
	}

	
	/**
	 * Marca el ítem como no disponible (para mostrar el correspondiente icono en el GUI)
	 * @param unavailable TRUE (para indicar que el producto NO está disponible)
	 */
	public final void markUnavailable(boolean unavailable) {
		// The flag is inverted: passing true stores the item as not available.
		this.available = !unavailable;
	}
	
	
	/**
	 * Indica si el producto está disponible
	 * @return TRUE si está disponible; FALSE en caso contrario
	 */
	public final boolean isAvailable() {
		return this.available;
	}
	
	
	/**
	 * Retorna la ruta donde se debe encontrar el icono para el ítem, tomando como nombre el alias, el nombre de imagen
	 * resuelto o la clave, por este orden de preferencia
	 * @return Ruta de icono
	 */
	public final String getImagePath() {
		// Determinamos el subdirectorio donde buscar la imagen en función del tipo de ítem
		String basePath = "";
		// The type is always 0 to 2 after construction. Example: a product keyed "123" with no
		// alias or image name maps to "products/123.png".
		switch (this.itemType) {
			case 0:
				basePath = "categories";
				break;
			case 1:
			case 2:
				basePath = "products";
				break;
		}
		// Determinamos el nombre de icono a utilizar
		String imageName = (this.alias!=null) ? this.alias : ((this.imageName!=null) ? this.imageName : this.key);
		return (basePath + "/" + imageName + ".png");
	}


	/**
	 * Establece el nombre de imagen resuelto para el ítem que, como tal, se presupone localizado con independencia del
	 * idioma actual.
	 * @param imageName Nombre de imagen resuelto con independencia del idioma actual a utilizar como nombre de icono
	 */
	public final void setImageName(String imageName) {
		this.imageName = imageName;
	}

	
	/**
	 * Retorna el ítem padre (si lo tuviera)
	 * @return Ítem padre
	 */
	public final CatalogueItem getParent() {
		return this.parent;
	}
	
	
	/**
	 * Retorna la colección de hijos del ítem
	 * @return Colección de hijos (o <code>null</code> si no la tuviera)
	 */
	public final ArrayList getChildren() {
		// This returns the live list, which is null for products and favourites.
		return this.children;
	}
	
	
	/**
	 * Establece la colección de hijos del ítem/artículo (Nota: sólo aplicable a ítems de tipo "Categoría")
	 * @param children Colección de hijos del ítem/artículo
	 */
	public final void setChildren(ArrayList children) {
		// Solamente se fijan los hijos en el caso de ítems categoría
		if (this.itemType==0) this.children = children;
	}
	
	
	/**
	 * Añade un nuevo ítem hijo al actual (Nota: sólo en caso de que el ítem sea también de tipo "Categoría")
	 * @param child Ítem a añadir como hijo
	 */
	public final void addChild(CatalogueItem child) {
		// Validamos el parámetro
		if (child==null) throw new IllegalArgumentException("Child item can't be NULL");
		// A null child throws even on non-categories. Any other child is silently ignored when
		// this item is not a category.
		if (this.itemType!=0) return;
		// Si no existe la colección de hijos, la creamos
		if (this.children==null)
			this.children = new ArrayList();
		// Asociamos al nuevo hijo con su padre, y lo incluimos en la colección de hijos
		child.parent = this;
		this.children.add(child);
	}

	
	/**
	 * Retorna una colección con las posibles subcategorías definidas (o vacía en caso de no existir ninguna)
	 * @return Colección de subcategorías
	 */
	public final ArrayList getSubcategories() {
		// Only direct children of type 0 are returned, in a new list that is empty for
		// non-categories.
		ArrayList result = new ArrayList();
		// Si no se trata de una categoría no se definen hijos
		if (itemType==0 && children!=null)
			// Diferenciamos los ítems hijos en función su tipo
			for (Object child: this.children) {
				CatalogueItem item = (CatalogueItem) child;
				// Si el hijo es una categoría se añade a la lista de salida
				if (item.getType()==0)
					result.add(item);
			}
		return result;
	}

	
	/**
	 * Retorna una colección con los ítems de tipo producto definidos (bien como tales, bien por tratarse de productos
	 * favoritos), permitiendo determinar si la búsqueda tiene que ser recursiva o no
	 * @param recurse Indica si la búsqueda debe ser recursiva (para incluir los hijos de las subcategorías en su caso)
	 * @return Colección de productos/favoritos
	 */
	public final ArrayList getSelectableItems(boolean recurse) {
		// With recurse, nested category contents are flattened in, but the subcategories
		// themselves are never added. Without it, nested categories are skipped. Unavailable
		// products and favourites are dropped outside admin mode.
		ArrayList result = new ArrayList();
		// Si no se trata de una categoría no se definen hijos
		if (itemType==0 && children!=null)
			// Diferenciamos los ítems hijos en función su tipo
			for (Object child: this.children) {
				CatalogueItem item = (CatalogueItem) child;
				// Si el hijo es una categoría se hace una llamada recursiva
				if (recurse && (item.getType()==0)) {
					result.addAll(item.getSelectableItems(recurse));
				} else if (item.getType()==1 || item.getType()==2) {
					// Si se trata de un producto/favorito: filtro de disponibilidad según la configuración actual
					if (!item.isAvailable() && !ATLmanager.getConfig().getAdminMode())
						continue;
					// Ha superado los filtros: se añade a la lista de salida
					result.add(item);
				}
			}
		return result;
	}


	@Override
	public final String toString() {
		// Obtenemos una traducción simple de la constante que indica el tipo de ítem
		String itemTypeName = "";
		switch (this.itemType) {
			case 0: itemTypeName="Categoría=" + this.label; break;
			case 1: itemTypeName="Producto=" + this.label + (this.hidden ? "(Oculto)" : ""); break;
			case 2: itemTypeName="Favorito=" + this.label; break;
			default: itemTypeName="Ítem desconocido!"; break;
		}
		String result = itemTypeName + " ";
		result += "(" + this.key + ")";
		// Si el ítem tiene hijos se los indicamos...
		if (this.children!=null)
			result += " -> " + this.children.size() + " hijos";
		
		return result;
	}


	@Override
	public final boolean equals(Object item) {
		if (item instanceof CatalogueItem) {
			CatalogueItem auxItem = (CatalogueItem) item;
			// Only keys are compared. The other item's key must not be null, while a null key on
			// this side simply compares unequal.
			return (auxItem.getKey().equals(this.key));
		} else return false;
	}


	@Override
	public final int hashCode() {
		// A null key gets the same hash as an item keyed by the empty string.
		if (this.key==null)
			return "".hashCode();
		else
			return this.key.hashCode();
	}
	
	
}// CatalogueItem
