/*
 * Holds the user's settings in memory, reads them from and writes them to a single "Config"
 * section of a UTF-8 INI file, and signs the user in against the lab's HTTP server. load fills the
 * fields, each setter changes them, and saveConfig rewrites the whole file from them, so a change
 * lasts only after a save. login posts the code and password to the first entry of SERVERS and, on
 * success, sets the client name, the route and the volatile validated flag that isFullVersion
 * reports. Changing the code or the password through its setter clears that flag. The remaining
 * methods build server URLs and the local folder tree for orders, cart, preparation, completed
 * orders and favourites, all under ordersFolder.
 */
package es.qualavex.ATLmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.download.IniFile;
import com.ralrezo.FieldValues;
import com.ralrezo.ProductOrder;

/**
 * Configuración del usuario, leída y guardada en el fichero INI {@link ATLmanager#iniFile()}.
 * Los servidores del laboratorio se indican en la configuración (SERVERS para los scripts HTTP,
 * FTP_SERVERS para el envío de pedidos).
 */
public final class AtlConfig {

	/**
	 * The only section read by load and the header written by saveConfig; other sections in the
	 * file are ignored on load and dropped on save.
	 */
	private static final String SECTION = "Config";

	// Solo es cierto tras validar usuario y contraseña con el servidor; se pierde al cambiarlos
	private volatile boolean validated = false;

	private String userCode = "";
	private String userPass = "";
	private String clientName = "";
	private String route = "";
	private boolean onlineMode = true;
	/**
	 * Defaults to an "orders" folder under the program's home folder until the INI file gives
	 * ORDERS_FOLDER.
	 */
	private String ordersFolder = new File(ATLmanager.homeDir(), "orders").getAbsolutePath();
	private String lastDirectory = "";
	private String lastUserFolder = "";
	private int maintenanceDays = 0;
	private boolean disableFirstOrderMessage = false;
	private boolean disableFinishMessage = false;
	private boolean disableSortingMessage = false;
	private boolean disableTintMessage = false;
	private int ftpMode = 0;
	private int bufferSize = 32768;
	private boolean adminMode = false;
	/**
	 * Comma-separated host[:port] list; only the first entry is used to build HTTP URLs.
	 */
	private String[] servers = { "localhost:8080" };
	private String[] ftpServers = { "localhost" };
	/**
	 * While null, getHelpUrl uses the server's "help/" script instead, and saveConfig leaves the
	 * HELP_URL key out.
	 */
	private String helpUrl = null;
	private String advertUrl = "";
	/**
	 * Holds the advert URL that was last marked as seen; isAdvertSeen compares it with advertUrl.
	 */
	private String advertSeen = "";

	public AtlConfig() {
	}

	/**
	 * Carga la configuración del fichero INI indicado, si existe.
	 */
	public final void load(File file) throws IOException {
		// With no file, every field keeps its current value.
		if (!file.isFile())
			return;
		IniFile ini = new IniFile(file, StandardCharsets.UTF_8, false);
		userCode = ini.getValueOrDefault(SECTION, "USER_CODE", userCode);
		userPass = ini.getValueOrDefault(SECTION, "USER_PASS", userPass);
		clientName = ini.getValueOrDefault(SECTION, "CLIENT_NAME", clientName);
		route = ini.getValueOrDefault(SECTION, "ROUTE", route);
		// Only the exact text "true" switches to offline; a missing key or any other text leaves
		// the program online.
		onlineMode = !"true".equals(ini.getValue(SECTION, "OFFLINE_MODE"));
		ordersFolder = ini.getValueOrDefault(SECTION, "ORDERS_FOLDER", ordersFolder);
		lastDirectory = ini.getValueOrDefault(SECTION, "LAST_DIRECTORY", lastDirectory);
		lastUserFolder = ini.getValueOrDefault(SECTION, "LAST_USER_FOLDER", lastUserFolder);
		// A missing or non-numeric value, such as "30d", falls back to the current value, because
		// parseInt returns its default.
		maintenanceDays = parseInt(ini.getValue(SECTION, "MAINTENANCE_DAYS"), maintenanceDays);
		// Unlike the string keys, these flags become false whenever the key is missing; they are
		// not kept from before.
		disableFirstOrderMessage = "true".equals(ini.getValue(SECTION, "DISABLE_FIRSTORDER_MESSAGE"));
		disableFinishMessage = "true".equals(ini.getValue(SECTION, "DISABLE_FINISH_MESSAGE"));
		disableSortingMessage = "true".equals(ini.getValue(SECTION, "DISABLE_SORTING_MESSAGE"));
		disableTintMessage = "true".equals(ini.getValue(SECTION, "DISABLE_TINT_MESSAGE"));
		ftpMode = parseInt(ini.getValue(SECTION, "FTP_MODE"), ftpMode);
		bufferSize = parseInt(ini.getValue(SECTION, "BUFFER_SIZE"), bufferSize);
		adminMode = "true".equals(ini.getValue(SECTION, "ADMIN_MODE"));
		// Keeps the current list when the key is missing; items are split on commas with any
		// spaces around them, so "a:80 , b" gives ["a:80", "b"], and an empty value gives [""].
		servers = ini.getValueOrDefault(SECTION, "SERVERS", String.join(",", servers)).split("\\s*,\\s*");
		ftpServers = ini.getValueOrDefault(SECTION, "FTP_SERVERS", String.join(",", ftpServers)).split("\\s*,\\s*");
		helpUrl = ini.getValueOrDefault(SECTION, "HELP_URL", helpUrl);
		advertUrl = ini.getValueOrDefault(SECTION, "ADVERT_URL", advertUrl);
		advertSeen = ini.getValueOrDefault(SECTION, "ADVERT_SEEN", advertSeen);
	}

	/**
	 * Guarda la configuración en el fichero INI.
	 * @return 'false' en caso de error
	 */
	public final boolean saveConfig(File file) {
		// Creates the parent folders first, so saving to a new location does not fail on a missing
		// directory.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write("[" + SECTION + "]\n");
			write(out, "USER_CODE", userCode);
			write(out, "USER_PASS", userPass);
			write(out, "CLIENT_NAME", clientName);
			write(out, "ROUTE", route);
			// Stored inverted as OFFLINE_MODE, so load's test for "true" reads the same state
			// back.
			write(out, "OFFLINE_MODE", !onlineMode);
			write(out, "ORDERS_FOLDER", ordersFolder);
			write(out, "LAST_DIRECTORY", lastDirectory);
			write(out, "LAST_USER_FOLDER", lastUserFolder);
			write(out, "MAINTENANCE_DAYS", maintenanceDays);
			write(out, "DISABLE_FIRSTORDER_MESSAGE", disableFirstOrderMessage);
			write(out, "DISABLE_FINISH_MESSAGE", disableFinishMessage);
			write(out, "DISABLE_SORTING_MESSAGE", disableSortingMessage);
			write(out, "DISABLE_TINT_MESSAGE", disableTintMessage);
			write(out, "FTP_MODE", ftpMode);
			write(out, "BUFFER_SIZE", bufferSize);
			write(out, "ADMIN_MODE", adminMode);
			write(out, "SERVERS", String.join(",", servers));
			write(out, "FTP_SERVERS", String.join(",", ftpServers));
			write(out, "HELP_URL", helpUrl);
			write(out, "ADVERT_URL", advertUrl);
			write(out, "ADVERT_SEEN", advertSeen);
			// The writer closes before the method returns; a failure while closing is also caught
			// and reported as false.
			return true;
		} catch (IOException e) {
			System.err.println("Error al guardar la configuración: " + e.getMessage());
			return false;
		}
	}

	private static void write(Writer out, String key, Object value) throws IOException {
		// Null values are skipped entirely, so the key is absent and load keeps its default.
		if (value != null)
			out.write(key + "=" + value + "\n");
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			// A null string throws inside the try and also returns the default.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Sistema operativo: 0 Windows, 1 macOS, 2 Linux, 3 otros (sin instalador).
	 */
	public static int detectOperatingSystem() {
		// Windows is tested first; "Mac OS X" lower-cased contains "mac".
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return 0;
		if (os.contains("mac"))
			return 1;
		if (os.contains("linux"))
			return 2;
		return 3;
	}

	//--------------------------------------------------------------------------------
	// Usuario
	//--------------------------------------------------------------------------------

	public final String getUserCode() { return userCode; }
	/**
	 * A new code invalidates the last sign-in, so isFullVersion is false until login succeeds
	 * again.
	 */
	public final void setUserCode(String code) { userCode = code != null ? code : ""; validated = false; }
	public final String getUserPass() { return userPass; }
	public final void setUserPass(String pass) { userPass = pass != null ? pass : ""; validated = false; }
	public final String getClientName() { return clientName; }
	public final void setClientName(String name) { clientName = name; }
	public final void setRoute(String route) { this.route = route; }
	public final void setOnlineMode(boolean online) { onlineMode = online; }
	public final boolean isOfflineMode() { return !onlineMode; }
	public final boolean getAdminMode() { return adminMode; }

	public final boolean hasCredentials() {
		// Text made only of spaces counts as empty.
		return !userCode.trim().isEmpty() && !userPass.trim().isEmpty();
	}

	// Código de usuario con ceros a la izquierda (6 cifras)
	public final String getPaddedUserCode() {
		String code = userCode.trim();
		// Only pads: "42" becomes "000042", while a code of 6 or more digits is returned as it is,
		// after trimming.
		while (code.length() < 6)
			code = "0" + code;
		return code;
	}

	/**
	 * Valida usuario y contraseña con el servidor del laboratorio y recoge el nombre del cliente y su ruta.
	 * Se llama desde un hilo de trabajo.
	 */
	public final boolean login() {
		// Cleared first, so any failed or rejected attempt leaves the user not validated.
		validated = false;
		String url = buildServerUrl("atl/login.php");
		if (url == null || !hasCredentials())
			return false;
		try {
			URLConnection conn = new URL(url).openConnection();
			// Connecting may take up to 5 seconds and each read up to 10 seconds before an
			// IOException ends the attempt.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Usuario y contraseña en el cuerpo de una petición POST, no en la dirección
			conn.setDoOutput(true);
			try (Writer out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
				out.write("u=" + URLEncoder.encode(userCode.trim(), "UTF-8") + "&p=" + URLEncoder.encode(userPass.trim(), "UTF-8"));
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				// The first reply line must be "OK", in any case; an empty reply reads as "null"
				// and fails the check.
				if (!"OK".equalsIgnoreCase(String.valueOf(in.readLine()).trim()))
					return false;
				// The second line is the client name and the third is the route; a missing route
				// line keeps the current route.
				String name = in.readLine(), courier = in.readLine();
				clientName = name != null ? name.trim() : "";
				if (courier != null)
					route = courier.trim();
			}
			// A successful sign-in always switches the program back to online mode.
			onlineMode = true;
			validated = true;
			return true;
		} catch (IOException e) {
			System.err.println("Error de validación con el servidor: " + e.getMessage());
			return false;
		}
	}

	// Versión completa solo con usuario validado por el servidor
	public final boolean isFullVersion() {
		// Volatile because login runs on a worker thread while this flag is read by others.
		return validated;
	}

	/**
	 * Datos del cliente para la cabecera de los ficheros de pedido.
	 */
	public final FieldValues toUserData() {
		FieldValues data = new FieldValues();
		data.setCustomerCode(userCode);
		data.setContactName(clientName);
		data.setCourierName(route);
		data.setSoftwareVersion(ATLmanager.VERSION);
		return data;
	}

	//--------------------------------------------------------------------------------
	// Servidores
	//--------------------------------------------------------------------------------

	// Servidor (host[:puerto]) para el script indicado
	public final String pickServer(String path) {
		// Returns the first configured server whatever path is given; an empty first entry yields
		// null, and so does every URL built from it.
		return servers.length > 0 && !servers[0].isEmpty() ? servers[0] : null;
	}

	public final String buildServerUrl(String path) {
		String host = pickServer(path);
		return host != null ? "http://" + host + "/" + path : null;
	}

	public final String[] getServerHosts() {
		// Returns the FTP server list, not SERVERS.
		return ftpServers;
	}

	public final int getBufferSize() { return bufferSize; }
	public final int getFtpMode() { return ftpMode; }
	public final void setFtpMode(int mode) { ftpMode = mode; }

	public final String getHelpUrl(String page) {
		return (helpUrl != null ? helpUrl : buildServerUrl("help/")) + page;
	}

	public final String getAdvertUrl() {
		return advertUrl;
	}

	public final boolean isAdvertSeen() {
		// An empty advert URL never counts as seen.
		return !advertUrl.isEmpty() && advertUrl.equals(advertSeen);
	}

	// La publicidad actual no se vuelve a mostrar
	public final void checkAdvertUpdate() {
		advertSeen = advertUrl;
		// Saved at once so the advert stays hidden after a restart.
		saveConfig(ATLmanager.iniFile());
	}

	//--------------------------------------------------------------------------------
	// Carpetas
	//--------------------------------------------------------------------------------

	public final String getOrdersFolder() { return ordersFolder; }
	public final void setOrdersFolder(String folder) { ordersFolder = folder; }

	// Comprueba que se pueden crear archivos en la carpeta de pedidos
	public final boolean validateOrdersFolder() {
		File root = new File(ordersFolder);
		// An existing folder is accepted as it is; otherwise it must be possible to create it.
		if (!root.isDirectory() && !root.mkdirs())
			return false;
		// The results of these mkdirs calls are not checked one by one; only the cart folder is
		// checked below, together with write access to the root.
		getCartFolder().mkdirs();
		getPreparingFolder().mkdirs();
		getCompletedFolder().mkdirs();
		getFavsFolder().mkdirs();
		return root.canWrite() && getCartFolder().isDirectory();
	}

	public final File getCartFolder() { return new File(ordersFolder, "cart"); }
	public final File getPreparingFolder() { return new File(ordersFolder, "preparing"); }
	public final File getCompletedFolder() { return new File(ordersFolder, "completed"); }
	public final File getFavsFolder() { return new File(ordersFolder, "favourites"); }

	/**
	 * Carpeta local de un pedido: el carrito, la de preparación o la de pedidos completados; 'null' si no hay.
	 */
	public final File getOrderFolder(ProductOrder order) {
		// Cart orders always live in the shared cart folder, whatever their number.
		if ("En carrito".equals(order.getStatus()))
			return getCartFolder();
		// Orders without a lab number use their own folder, even a null one, without checking that
		// it exists.
		if (order.getOrderNumber() <= 0)
			return order.getFolder();
		// For order 1000 this tries completed/1000 and then completed/svr-1000; the first that
		// exists wins.
		for (String name : new String[] { "" + order.getOrderNumber(), "svr-" + order.getOrderNumber() }) {
			File folder = new File(getCompletedFolder(), name);
			if (folder.isDirectory())
				return folder;
		}
		// Falls back to the order's own folder only if it exists on disk.
		return order.getFolder() != null && order.getFolder().isDirectory() ? order.getFolder() : null;
	}

	public final String getLastDirectory() { return lastDirectory; }
	public final void setLastDirectory(String dir) { lastDirectory = dir; }
	public final String getLastUserFolder() { return lastUserFolder; }
	public final void setLastUserFolder(String folder) { lastUserFolder = folder; }

	//--------------------------------------------------------------------------------
	// Preferencias
	//--------------------------------------------------------------------------------

	public final int getMaintenanceDays() { return maintenanceDays; }
	/**
	 * A null value resets to 0.
	 */
	public final void setMaintenanceDays(Integer days) { maintenanceDays = days != null ? days : 0; }
	public final boolean isDisableFirstOrderMessage() { return disableFirstOrderMessage; }
	public final void setDisableFirstOrderMessage(boolean value) { disableFirstOrderMessage = value; }
	public final boolean isDisableFinishMessage() { return disableFinishMessage; }
	public final void setDisableFinishMessage(boolean value) { disableFinishMessage = value; }
	public final boolean isDisableSortingMessage() { return disableSortingMessage; }
	public final void setDisableSortingMessage(boolean value) { disableSortingMessage = value; }
	public final boolean isDisableTintMessage() { return disableTintMessage; }
	public final void setDisableTintMessage(boolean value) { disableTintMessage = value; }
}
