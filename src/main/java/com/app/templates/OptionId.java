package com.app.templates;

import java.util.ArrayList;
import java.util.List;

/**
 * Regla de una familia de plantillas: un hueco del producto (p. ej. "Portada") y las
 * plantillas alternativas que el cliente puede elegir para él.
 * En el XML de opciones es un elemento {@code <Rule id description>} con sus {@code <Template>}.
 *
 * @see OptionDefinition
 */
final class OptionId {

	private final String id;
	private final String label;
	/**
	 * These are parallel lists: index i of templates and templateLabels describes the same
	 * template. Only addTemplate adds to them, keeping both aligned.
	 */
	private final List<String> templates = new ArrayList<>();
	private final List<String> templateLabels = new ArrayList<>();

	/**
	 * A missing label, for the rule or a template, shows the id instead.
	 */
	OptionId(String id, String label) {
		this.id = id;
		this.label = label != null ? label : id;
	}

	final String getId() {
		return id;
	}

	final String getLabel() {
		return label;
	}

	// Identificadores de las plantillas alternativas, en orden (la primera es la de defecto)
	final List<String> getTemplates() {
		return templates;
	}

	// Textos de las plantillas alternativas, en el mismo orden
	final List<String> getTemplateLabels() {
		return templateLabels;
	}

	final void addTemplate(String templateId, String templateLabel) {
		templates.add(templateId);
		templateLabels.add(templateLabel != null ? templateLabel : templateId);
	}

	@Override
	public final String toString() {
		return label;
	}
}
