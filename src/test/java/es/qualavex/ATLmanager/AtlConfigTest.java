/*
 * Checks that AtlConfig settings survive saveConfig followed by load on a new instance, and that
 * login sends the user code and password to the server. The login test starts a JDK HttpServer on
 * a free local port, puts that port into SERVERS in the INI file, and records each request as
 * method, raw query and body so the assert can see where the credentials travelled.
 */
package es.qualavex.ATLmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AtlConfigTest {

	@Test
	void settingsSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
		AtlConfig config = new AtlConfig();
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		config.setOrdersFolder(new File(dir.toFile(), "orders").getAbsolutePath());
		config.setMaintenanceDays(30);
		config.setFtpMode(1);
		config.setDisableFinishMessage(true);
		File ini = new File(dir.toFile(), "ATLmanager.ini");
		assertTrue(config.saveConfig(ini));

		AtlConfig read = new AtlConfig();
		read.load(ini);
		assertEquals("000001", read.getUserCode());
		assertEquals("B12345678", read.getUserPass());
		assertEquals(30, read.getMaintenanceDays());
		assertEquals(1, read.getFtpMode());
		assertTrue(read.isDisableFinishMessage());
		assertFalse(read.isDisableFirstOrderMessage());
		// The preparing folder is expected to be derived from the saved orders folder as its
		// preparing subfolder.
		assertEquals(new File(dir.toFile(), "orders/preparing"), read.getPreparingFolder());
		assertTrue(read.validateOrdersFolder());
		// After validateOrdersFolder succeeds, the cart folder is expected to exist as a
		// directory.
		assertTrue(read.getCartFolder().isDirectory());
	}

	// La validación envía usuario y contraseña en el cuerpo de un POST, no en la dirección
	@Test
	void loginSendsTheCredentialsInAPostBody(@TempDir Path dir) throws Exception {
		List<String> requests = new ArrayList<>();
		// Port 0 lets the system choose a free port; the INI is later written with the port read
		// back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/atl/login.php", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The reply's first line OK marks success and the second line is expected to become
			// the client name.
			byte[] body = "OK\nFoto Estudio Demo\nR1\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			File ini = new File(dir.toFile(), "ATLmanager.ini");
			Files.write(ini.toPath(), ("[Config]\nSERVERS=localhost:" + server.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
			AtlConfig config = new AtlConfig();
			config.load(ini);
			config.setUserCode("000001");
			config.setUserPass("B12345678");
			assertTrue(config.login());
			assertEquals("Foto Estudio Demo", config.getClientName());
			// getRawQuery returns null when the URI has no query, so "POST null …" proves the
			// credentials went only in the form body.
			assertEquals(List.of("POST null u=000001&p=B12345678"), requests);
		} finally {
			// The server is stopped in finally so its port is released even when an assert fails.
			server.stop(0);
		}
	}
}
