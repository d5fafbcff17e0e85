package com.app.templates;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.download.XmlDocument;
import com.ralrezo.OptionFile;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import javafx.application.Platform;

/**
 * Ayudas de las pruebas: arranque de JavaFX, ejecución en su hilo, opciones de ejemplo y
 * una configuración en una carpeta temporal.
 */
public final class FxTestSupport {

	private static boolean started = false;

	public static synchronized void startFx() {
		if (!started) {
			// Without this, closing the last window in one test would shut JavaFX down for the
			// tests after it.
			Platform.setImplicitExit(false);
			try {
				// startup throws IllegalStateException when JavaFX is already running, for example
				// if another caller started it.
				Platform.startup(() -> { });
			} catch (IllegalStateException e) {
				// Ya arrancado
			}
			started = true;
		}
	}

	// Ejecuta en el hilo de JavaFX y espera el resultado
	public static <T> T onFx(Callable<T> job) throws Exception {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// A job that never ends, such as an unanswered modal alert, fails here with a
		// TimeoutException after 60 seconds.
		return result.get(60, TimeUnit.SECONDS);
	}

	// Fichero de opciones de ejemplo que se distribuye con el programa
	public static XmlDocument sampleOptions() {
		XmlDocument doc = new XmlDocument();
		doc.load(FxTestSupport.class.getResourceAsStream("/com/digitalatl/atlmanager/LabConfig.xml"));
		return doc;
	}

	// Pedido con unas copias 10x15 completas de la foto indicada
	static ProductOrder printOrder(XmlDocument options, OptionFile photo) {
		ProductOrder order = new ProductOrder(options);
		Product print = new Product("PRINT", options);
		print.setCategoryId(order.nextProductIndex());
		print.setOptionValue("SIZE", "SIZE_10x15", options);
		print.setOptionValue("REFERENCE", "Verano", options);
		print.setOptionValue("PX_COPIES", "P1_COPIES", options);
		List files = new ArrayList();
		files.add(photo);
		print.setOptionFiles("PX_COPIES", files);
		order.addOrUpdateProduct(print);
		return order;
	}

	// Configuración nueva con la carpeta de pedidos en 'dir', apuntando al servidor en 'host'
	public static AtlConfig configIn(File dir, String host) throws Exception {
		// A process-wide property, so each call repoints the program's home to the new test
		// folder.
		System.setProperty("atlmanager.home", dir.getAbsolutePath());
		File ini = ATLmanager.iniFile();
		ini.getParentFile().mkdirs();
		java.nio.file.Files.write(ini.toPath(), ("[Config]\nORDERS_FOLDER=" + new File(dir, "orders").getAbsolutePath()
				+ "\nSERVERS=" + host + "\nFTP_SERVERS=localhost\n").getBytes("UTF-8"));
		AtlConfig config = new AtlConfig();
		config.load(ini);
		config.validateOrdersFolder();
		// The config is static and shared, so the last call wins for every view that reads it.
		ATLmanager.setConfig(config);
		return config;
	}
}
