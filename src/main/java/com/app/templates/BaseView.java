package com.app.templates;

import java.net.URL;

import com.download.XmlDocument;

/**
 * Vista base de las vistas principales de la aplicación.
 */
public abstract class BaseView extends AbstractView {

	public static URL dialogsStylesheet = AbstractView.dialogStyleSheet;

	public BaseView(XmlDocument model) {
		super(model);
	}
}
