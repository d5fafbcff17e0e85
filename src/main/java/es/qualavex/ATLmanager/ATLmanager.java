package es.qualavex.ATLmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.download.IniFile;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Aplicación ATL manager: carga la configuración, abre la ventana principal con su controlador
 * ({@link com.app.templates.Dialogs}), busca actualizaciones y borra los pedidos antiguos.
 * Se arranca con {@link Launcher}.
 */
public final class ATLmanager extends Application {

	public static final String VERSION = "1.0.0";

	public static boolean debugMode = false;
	public static Stage primaryStage;

	/**
	 * Volatile so that a configuration replaced through setConfig is seen at once by worker
	 * threads.
	 */
	private static volatile AtlConfig config = new AtlConfig();

	// Argumentos de la línea de órdenes
	private static String[] arguments = {};

	public static AtlConfig getConfig() {
		return config;
	}

	public static void setConfig(AtlConfig newConfig) {
		config = newConfig;
	}

	// Carpeta de datos del usuario (propiedad 'atlmanager.home' o ~/.atlmanager)
	static File homeDir() {
		// When the 'atlmanager.home' property is set it replaces the whole path; otherwise the
		// folder is ~/.atlmanager.
		return new File(System.getProperty("atlmanager.home", System.getProperty("user.home") + File.separator + ".atlmanager"));
	}

	public static File iniFile() {
		return new File(homeDir(), "ATLmanager.ini");
	}

	// Imágenes del catálogo: categories/*.png y products/*.png
	public static String catalogueDir() {
		return new File(homeDir(), "catalogue").getAbsolutePath();
	}

	/**
	 * SHA-1 esperado de una imagen del catálogo, según catalogue.ini ([products] o [categories]).
	 * @return 'null' si no se conoce
	 */
	public static String hashCatalogueItem(String section, String name) {
		File file = new File(catalogueDir(), "catalogue.ini");
		try {
			// Any read or parse error gives null, the same as a missing file, so the hash is
			// treated as unknown.
			return file.isFile() ? new IniFile(file, StandardCharsets.UTF_8, false).getValue(section, name) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Busca actualizaciones del programa en un hilo aparte.
	 */
	public static void checkForUpdates(boolean showResult) {
		String installer = detectInstallerName();
		// With no server configured, buildServerUrl returns null for all three addresses.
		UpdateChecker checker = new UpdateChecker("ATL manager", VERSION, config.buildServerUrl("version.txt"),
				config.buildServerUrl(installer), config.buildServerUrl("descargas/"),
				new File(System.getProperty("java.io.tmpdir"), installer), showResult);
		// El instalador necesita que la aplicación se cierre
		checker.setSetupListener(() -> Platform.exit());
		Thread thread = new Thread(checker, "UpdateChecker");
		// Daemon, so a pending check never keeps the JVM running after the window closes.
		thread.setDaemon(true);
		thread.start();
	}

	private static String detectInstallerName() {
		return AtlConfig.detectOperatingSystem() == 0 ? "ATLmanager-setup.exe" : "ATLmanager-setup.bin";
	}

	@Override
	public void start(Stage stage) throws Exception {
		primaryStage = stage;
		// main stores the arguments before launch, so they are already set when start runs.
		debugMode = Arrays.asList(arguments).contains("--debug");

		// Loading must come first, because the folder check and the login both use the loaded
		// values.
		config.load(iniFile());
		config.validateOrdersFolder();
		if (config.hasCredentials())
			config.login();

		new com.app.templates.Dialogs().start(stage);

		checkForUpdates(false);
		// Con 0 días no se borran los pedidos completados
		if (config.getMaintenanceDays() > 0)
			new OldOrdersCleaner().removeOldOrders();
	}

	public static void main(String[] args) {
		System.out.println("ATL manager " + VERSION + " " + Arrays.toString(args));
		arguments = args;
		launch(ATLmanager.class, args);
	}
}
