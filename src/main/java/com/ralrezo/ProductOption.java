/*
 * Holds one product option: its definition, read by id from the options XML, its current selection
 * or text, and the files and templates an editor attaches. loadFrom fills in the type, default
 * key, hidden flag, mask, length limits and the list of values. setValue routes its input by type.
 * TEXT and SPINNER keep the raw text; COMBO resolves a key against the value list, so loadFrom
 * should run first. reset clears the selection, text, files and templates but keeps the
 * definition.
 */
package com.ralrezo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

import com.download.XmlDocument;

/**
 * Opción de un producto: una línea del panel de opciones y del fichero de pedido.
 * Su definición está en /LabConfig/EditorData/ProductOptions/ProductOption[@id].
 * Guarda el valor seleccionado (COMBO) o el texto (TEXT, SPINNER), y los archivos
 * y plantillas que genera un editor.
 */
public final class ProductOption {

	private static final String OPTIONS_PATH = "/LabConfig/EditorData/ProductOptions/ProductOption";

	private final String id;
	private String name;
	private String label;
	private String groupName = "";
	/**
	 * Stays COMBO when the 'type' attribute is missing or matches no constant.
	 */
	private OptionType type = OptionType.COMBO;
	private OptionValue value;
	private String text;
	/**
	 * Set either by loadFrom (COMBO only, when still null) or by setValue with a "?key" argument.
	 */
	private String defaultKey;
	private boolean hidden = false;
	private String mask;
	private int minLength = 0;
	private int maxLength = 0;
	private String prefix;
	private List values = new ArrayList();
	/**
	 * Files and templates stay null until set; the counting methods treat null as 0.
	 */
	private List files;
	private List templates;

	public ProductOption(String id) {
		this.id = id;
		this.name = id;
	}

	// Carga la definición de la opción del XML de opciones
	public final boolean loadFrom(XmlDocument xml) {
		Node node;
		// Returns false without changing anything when there is no document or no node for this
		// id.
		if (xml == null || (node = xml.findNodeInPath(OPTIONS_PATH, id, null)) == null)
			return false;

		label = xml.getAttribute(node, "description");
		groupName = xml.getAttributeOrDefault(node, "group", "");
		String kind = xml.getAttribute(node, "type");
		// getKey is the constant name, so the attribute must match exactly, e.g. "SPINNER"; a null
		// or unknown value leaves the type as it was.
		for (OptionType t : OptionType.values()) {
			if (t.getKey().equals(kind))
				type = t;
		}
		// Runs after the type is set and only if no default exists yet, so a pending "?key" from
		// setValue wins over the XML default.
		if (type == OptionType.COMBO && defaultKey == null)
			defaultKey = xml.getAttribute(node, "default");
		// ORed, so loadFrom never clears a hidden flag; only applyNeededOption can.
		hidden = hidden || Boolean.parseBoolean(xml.getAttribute(node, "hidden"));
		mask = xml.getAttribute(node, "mask");
		// A missing or non-numeric attribute gives 0.
		minLength = parseInt(xml.getAttribute(node, "minLength"));
		maxLength = parseInt(xml.getAttribute(node, "maxLength"));

		// The list is replaced, not appended to, so a second loadFrom does not duplicate values;
		// an already selected OptionValue keeps its old object.
		values = new ArrayList();
		for (Object obj : xml.selectNodes("/ProductOptionValue", node)) {
			Node vnode = (Node)obj;
			OptionValue ov = new OptionValue(xml.getAttribute(vnode, "id"));
			ov.setLabel(xml.getAttribute(vnode, "description"));
			ov.setValue(xml.getAttribute(vnode, "value"));
			ov.setSize(parseDouble(xml.getAttribute(vnode, "width")), parseDouble(xml.getAttribute(vnode, "height")));
			values.add(ov);
		}
		return true;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Double.parseDouble(null) throws NullPointerException, not NumberFormatException, which is
	 * why any Exception is caught.
	 */
	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0d;
		}
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getLabel() {
		return label != null ? label : id;
	}

	public final String getGroupName() {
		return groupName;
	}

	public final OptionType getType() {
		return type;
	}

	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * Overwrites the flag, unlike loadFrom, so this can also un-hide the option.
	 */
	public final void applyNeededOption(boolean hidden) {
		this.hidden = hidden;
	}

	public final String getMask() {
		return mask;
	}

	// Máscara: '9' o '#' dígito, 'A' letra, '*' cualquier carácter; el resto son literales
	public final String applyMask(String s) {
		if (mask == null || s == null)
			return s;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Stops when the input runs out, so trailing literals are not appended: mask "99)" with
		// "12" gives "12". Mask "99-99" with "12a34" gives "12-34": the '-' is inserted and the
		// 'a' is skipped at the next '9'.
		for (int m = 0; m < mask.length() && i < s.length(); m++) {
			char mc = mask.charAt(m);
			if (mc == '9' || mc == '#' || mc == 'A' || mc == '*') {
				// Se descartan los caracteres que no encajan en la posición
				while (i < s.length() && !fits(mc, s.charAt(i)))
					i++;
				// If no remaining character fits, the slot stays empty and the loop ends.
				if (i < s.length())
					sb.append(s.charAt(i++));
			} else {
				// A literal consumes the input character only when they match; otherwise the
				// literal is inserted.
				if (s.charAt(i) == mc)
					i++;
				sb.append(mc);
			}
		}
		return sb.toString();
	}

	private static boolean fits(char mc, char c) {
		if (mc == '9' || mc == '#')
			return Character.isDigit(c);
		if (mc == 'A')
			return Character.isLetter(c);
		return true;
	}

	public final int getMinLength() {
		return minLength;
	}

	public final int getMaxLength() {
		return maxLength;
	}

	//--------------------------------------------------------------------------------
	// Valores
	//--------------------------------------------------------------------------------

	// Texto para TEXT y SPINNER, clave seleccionada para COMBO
	public final String getValue() {
		if (type == OptionType.TEXT || type == OptionType.SPINNER)
			return text;
		return getValueId();
	}

	public final void setValue(String v) {
		if (type == OptionType.TEXT || type == OptionType.SPINNER) {
			text = v;
		} else if (v != null && v.startsWith("?")) {
			// Valor por defecto pendiente de seleccionar
			defaultKey = v.substring(1);
			value = null;
		} else {
			OptionValue ov = findValue(v);
			// An unknown key, or one set before loadFrom, is kept as a bare OptionValue with only
			// its key; a null v gives a value whose key is null.
			value = ov != null ? ov : new OptionValue(v);
		}
	}

	public final OptionValue getOptionValue() {
		return value;
	}

	public final void setOptionValue(OptionValue v) {
		value = v;
	}

	// Clave del valor seleccionado
	public final String getSelectedValue() {
		return getValueId();
	}

	public final String getValueId() {
		return value != null ? value.getKey() : null;
	}

	public final String getPath() {
		return getValueId();
	}

	public final void clearFilePath() {
		reset();
	}

	public final void reset() {
		value = null;
		text = null;
		files = null;
		templates = null;
	}

	public final String getTextValue() {
		return text;
	}

	public final void setTextValue(String v) {
		text = v;
	}

	public final OptionValue findValue(String key) {
		if (key == null)
			return null;
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			OptionValue ov = (OptionValue)it.next();
			if (key.equals(ov.getKey()))
				return ov;
		}
		return null;
	}

	public final List getValues() {
		return values;
	}

	/**
	 * Returns the same live list as getValues, not a copy.
	 */
	public final List getCompatibleValues() {
		return values;
	}

	public final int getValueCount() {
		return values.size();
	}

	public final boolean hasDefault() {
		// An empty key counts as no default.
		return defaultKey != null && !defaultKey.isEmpty();
	}

	public final String getDefaultKey() {
		return defaultKey;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	//--------------------------------------------------------------------------------
	// Archivos y plantillas generados por los editores
	//--------------------------------------------------------------------------------

	public final List getFiles() {
		return files;
	}

	public final void setFiles(List files) {
		this.files = files;
	}

	public final boolean hasFiles() {
		return files != null && !files.isEmpty();
	}

	public final int getFileCount() {
		return files != null ? files.size() : 0;
	}

	// Imágenes del producto: archivos y plantillas
	public final int getImageCount() {
		// For example, 3 files and 2 templates give 5.
		return getFileCount() + getTemplateCount();
	}

	// Suma de las copias de cada archivo
	public final int getCopyCount() {
		int count = 0;
		// Each entry is cast to OptionFile; a null list gives 0.
		for (int i = 0; files != null && i < files.size(); i++)
			count += ((OptionFile)files.get(i)).getCopies();
		return count;
	}

	public final List getTemplates() {
		return templates;
	}

	public final void setTemplates(List templates) {
		this.templates = templates;
	}

	public final int getTemplateCount() {
		return templates != null ? templates.size() : 0;
	}

	// Ficheros de las plantillas a copiar en la carpeta del pedido: todos los que empiezan por su nombre, sus fotos incluidas
	public final ArrayList getTemplateValue() {
		ArrayList<File> result = new ArrayList<File>();
		for (int i = 0; templates != null && i < templates.size(); i++) {
			MaskTemplate template = (MaskTemplate)templates.get(i);
			// Each template file goes first, followed by its own files; files already in the
			// result are skipped using File.equals.
			result.add(template.getTemplateFile());
			for (File f : template.getFiles()) {
				if (!result.contains(f))
					result.add(f);
			}
		}
		return result;
	}

	@Override
	public final String toString() {
		// Formats as "id=key|text", with empty parts for nulls, e.g. "size=A4|".
		return id + "=" + (value != null ? value.getKey() : "") + "|" + (text != null ? text : "");
	}
}
