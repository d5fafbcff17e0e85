/*
 * Opens a URL in the desktop browser through JavaFX host services, printing any exception to
 * standard error instead of propagating it to the caller.
 */
package com.fx.thumbnail;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.stage.Stage;

public final class BrowserLauncher extends Application {

	@Override
	public final void start(final Stage stage) {}

	public static void open(final String url) {
		try {
			final BrowserLauncher la = new BrowserLauncher();
			final HostServices svc = la.getHostServices();
			svc.showDocument(url);
		} catch (final Exception ex) {
			System.err.println("[BrowserLauncher.open] Failed to open: " + url + " (" + ex.getMessage() + ")");
		}
	}
}
