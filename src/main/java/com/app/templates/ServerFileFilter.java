package com.app.templates;

import java.io.File;
import java.io.FilenameFilter;

/** Descarta los ficheros cuyo nombre empieza por "svr-" */
final class ServerFileFilter implements FilenameFilter {

	ServerFileFilter() {}

	@Override
	public final boolean accept(File dir, String name) {
		// The prefix check is case-sensitive; every other name, including directories, is
		// accepted.
		if (name.startsWith("svr-"))
			return false;
		return true;
	}

}
