package com.app.templates;

import java.io.File;
import java.io.FilenameFilter;

/** Acepta todos los archivos del pedido salvo los archivos LAC */
final class OrderFileFilter implements FilenameFilter {

	OrderFileFilter() {}

	@Override
	public final boolean accept(File dir, String name) {
		// The check is case-sensitive, so a name ending in ".LAC" is still accepted and copied.
		if (name.endsWith(".lac"))
			return false;
		return true;
	}

}
