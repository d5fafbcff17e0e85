package com.app.templates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

import com.download.XmlDocument;

/**
 * Familia de plantillas de un editor de plantillas, leída del fichero de opciones:
 * <pre>
 * Product/TemplateGroups/TemplateGroup @id @description @label @editor(id del editor) @maxCrop(% de recorte)
 *    /Rule @id @description
 *       /Template @id @description @width @height   (medidas en mm)
 *          /Image @id @x @y @width @height
 *          /Text  @id @x @y @width @height @font @size(pt) @style @color(R,G,B) @text @rotation
 *                 @curved @radius @clockwise
 * </pre>
 * El paquete de la familia se llama {@code <id>.<description>.zip}; si no existe, sus plantillas
 * se generan desde el XML con {@link #writeTemplates(File)} (formato de {@link com.ralrezo.MaskTemplate}).
 */
final class OptionDefinition {

	private final String key;
	private final String description;
	private final String label;
	/**
	 * -1 means no crop limit. It is also the value kept when maxCrop is missing or not a number.
	 */
	private double maxCrop = -1D;
	private final ArrayList<OptionId> rules = new ArrayList<>();

	// Definición XML de cada plantilla, por su identificador
	private final Map<String, Node> templateNodes = new LinkedHashMap<>();
	/**
	 * Set only by fromXml. An instance built with the constructor alone has no template nodes, so
	 * writeTemplates writes nothing and returns 0.
	 */
	private XmlDocument xml;

	/**
	 * Missing texts fall back in a chain: description falls back to key, and label to description.
	 * For example, id "12" with neither gives description and label "12".
	 */
	OptionDefinition(String key, String description, String label) {
		this.key = key;
		this.description = description != null ? description : key;
		this.label = label != null ? label : this.description;
	}

	/**
	 * Lee una familia de un nodo {@code TemplateGroup}. Las reglas sin plantillas se descartan.
	 */
	static OptionDefinition fromXml(XmlDocument xml, Node node) {
		OptionDefinition def = new OptionDefinition(xml.getAttribute(node, "id"), xml.getAttribute(node, "description"),
				xml.getAttribute(node, "label"));
		def.xml = xml;
		try {
			// A missing attribute parses the "-1" default. An unparsable value such as "10%" also
			// ends at -1, meaning no limit.
			def.maxCrop = Double.parseDouble(xml.getAttributeOrDefault(node, "maxCrop", "-1"));
		} catch (NumberFormatException e) {
			def.maxCrop = -1D;
		}
		for (Node rnode : xml.selectNodes("/Rule", node)) {
			OptionId rule = new OptionId(xml.getAttribute(rnode, "id"), xml.getAttribute(rnode, "description"));
			for (Node tnode : xml.selectNodes("/Template", rnode)) {
				String id = xml.getAttribute(tnode, "id");
				// Templates without an id are skipped, since they could not be keyed in
				// templateNodes or named <id>.template.
				if (id == null)
					continue;
				rule.addTemplate(id, xml.getAttribute(tnode, "description"));
				// Ids are map keys. A template id repeated in another rule keeps its first
				// position but takes the later node, while each rule still lists it.
				def.templateNodes.put(id, tnode);
			}
			if (!rule.getTemplates().isEmpty())
				def.rules.add(rule);
		}
		return def;
	}

	final String getKey() {
		return key;
	}

	final String getDescription() {
		return description;
	}

	final String getLabel() {
		return label;
	}

	// Reglas (huecos) de la familia
	final ArrayList<OptionId> getRules() {
		// Returns the live list, so changes made by callers affect this definition.
		return rules;
	}

	// Recorte máximo admitido en %, negativo si no hay límite
	final double getMaxCrop() {
		return maxCrop;
	}

	// Nombre del paquete de plantillas de la familia
	final String getPackageName() {
		// For example, key "12" and description "Bodas" give "12.Bodas.zip". Without a description
		// the name is "12.12.zip".
		return key + "." + description + ".zip";
	}

	/**
	 * Escribe en 'dir' un fichero {@code <id>.template} por cada plantilla definida en el XML.
	 * @return número de plantillas escritas
	 */
	final int writeTemplates(File dir) throws IOException {
		int count = 0;
		// Writes one file per distinct template id, in first-seen order. A file of the same name
		// already in dir is overwritten.
		for (Map.Entry<String, Node> entry : templateNodes.entrySet()) {
			writeTemplate(xml, entry.getValue(), new File(dir, entry.getKey() + ".template"));
			count++;
		}
		return count;
	}

	// Fichero INI de la plantilla, tal como lo lee MaskTemplate.load()
	private static void writeTemplate(XmlDocument xml, Node t, File file) throws IOException {
		// Every line ends in CRLF, including the blank lines between sections.
		final String NL = "\r\n";
		StringBuilder sb = new StringBuilder("[MASK]").append(NL);
		sb.append("MASK_TYPEID=").append(xml.getAttributeOrDefault(t, "id", "")).append(NL);
		sb.append("MASK_TYPENAME=").append(xml.getAttributeOrDefault(t, "description", "")).append(NL);
		sb.append("MASK_W=").append(xml.getAttributeOrDefault(t, "width", "0")).append(NL);
		sb.append("MASK_H=").append(xml.getAttributeOrDefault(t, "height", "0")).append(NL);
		// Sections are numbered from 1 in document order, separately for images and texts: IMAGE1,
		// IMAGE2, TEXT1 and so on.
		int i = 1;
		for (Node n : xml.selectNodes("/Image", t)) {
			String p = "IMAGE" + i++;
			sb.append(NL).append('[').append(p).append(']').append(NL);
			appendBox(sb, xml, n, p, "Foto");
		}
		i = 1;
		for (Node n : xml.selectNodes("/Text", t)) {
			String p = "TEXT" + i++;
			sb.append(NL).append('[').append(p).append(']').append(NL);
			appendBox(sb, xml, n, p, "Texto");
			sb.append(p).append("_FONT=").append(xml.getAttributeOrDefault(n, "font", "Arial")).append(NL);
			sb.append(p).append("_SIZE=").append(xml.getAttributeOrDefault(n, "size", "24")).append(NL);
			sb.append(p).append("_STYLE=").append(xml.getAttributeOrDefault(n, "style", "0")).append(NL);
			sb.append(p).append("_COLOR=").append(xml.getAttributeOrDefault(n, "color", "0,0,0")).append(NL);
			sb.append(p).append("_ROTATION=").append(xml.getAttributeOrDefault(n, "rotation", "0")).append(NL);
			sb.append(p).append("_CURVED=").append(xml.getAttributeOrDefault(n, "curved", "false")).append(NL);
			sb.append(p).append("_CURVED_RADIUS=").append(xml.getAttributeOrDefault(n, "radius", "100")).append(NL);
			sb.append(p).append("_CURVED_CLOCKWISE=").append(xml.getAttributeOrDefault(n, "clockwise", "true")).append(NL);
			// A newline in the text becomes the two characters backslash and n, so the value stays
			// on one INI line.
			sb.append(p).append("_TEXT=").append(xml.getAttributeOrDefault(n, "text", "").replace("\n", "\\n")).append(NL);
		}
		// Characters that Cp1252 cannot represent are written as '?' by getBytes.
		Files.write(file.toPath(), sb.toString().getBytes(Charset.forName("Cp1252")));
	}

	private static void appendBox(StringBuilder sb, XmlDocument xml, Node n, String p, String name) {
		final String NL = "\r\n";
		// _NAME falls back to "Foto" or "Texto" when the element has no id. Position and size
		// default to 0.
		sb.append(p).append("_NAME=").append(xml.getAttributeOrDefault(n, "id", name)).append(NL);
		sb.append(p).append("_X=").append(xml.getAttributeOrDefault(n, "x", "0")).append(NL);
		sb.append(p).append("_Y=").append(xml.getAttributeOrDefault(n, "y", "0")).append(NL);
		sb.append(p).append("_W=").append(xml.getAttributeOrDefault(n, "width", "0")).append(NL);
		sb.append(p).append("_H=").append(xml.getAttributeOrDefault(n, "height", "0")).append(NL);
	}

	@Override
	public final String toString() {
		return label;
	}
}
