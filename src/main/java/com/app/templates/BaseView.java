package com.app.templates;

import com.download.XmlDocument;

/**
 * Vista base de las vistas principales de la aplicación.
 */
public abstract class BaseView extends AbstractView {

	/**
	 * Adds no state of its own; the options document goes straight to AbstractView.
	 */
	public BaseView(XmlDocument model) {
		super(model);
	}
}
