/*
 * Runs the client's network paths against one LabServer that is started before all tests and
 * stopped after them. Each test writes a fresh configuration in its own temporary folder that
 * points at the server through host(). Orders are prepared on disk with preparedOrder and sent by
 * calling OrderSenderTask.run directly. The server's FTP root is then inspected, and OrdersView
 * windows opened by openOrders are checked once the view has finished loading. The remaining tests
 * cover login, a secure upload to a plain FTP server, and a download that must be complete to
 * count.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.DownloadTask;
import com.download.XmlDocument;
import com.ralrezo.OptionFile;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.AtlConfig;
import es.qualavex.ATLmanager.FtpUploader;
import es.qualavex.ATLmanager.UploadListener;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import labserver.LabServer;

/**
 * Envío de un pedido al sustituto del servidor del laboratorio, lista de pedidos y validación de usuario.
 */
class LabServerFlowTest {

	/**
	 * Shared by every test. Its HTTP port forms the host string, and its FTP root is where sent
	 * files are looked for.
	 */
	private static LabServer server;
	private static Path serverDir;

	@BeforeAll
	static void startServer() throws Exception {
		serverDir = Files.createTempDirectory("labserver");
		// The real HTTP port is read back later through getHttpPort in host().
		server = LabServer.start(0, 21, serverDir.toFile());
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static String host() {
		// Gives "localhost:<port>", the form that configIn writes as the SERVERS entry.
		return "localhost:" + server.getHttpPort();
	}

	// Pedido con un producto de copias completo en la carpeta de preparación
	static ProductOrder preparedOrder(AtlConfig config, XmlDocument options) throws Exception {
		// The folder name is fixed, so every call for the same configuration writes into the same
		// preparing folder.
		File folder = new File(config.getPreparingFolder(), "20260101120000");
		folder.mkdirs();
		File photo = new File(folder, "P1_COPIES_foto.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		OptionFile label = new OptionFile();
		label.setName(photo.getAbsolutePath());
		// Two copies of the one photo; the photo's content is irrelevant, only its arrival on the
		// server is checked.
		label.setCopies(2);
		ProductOrder order = FxTestSupport.printOrder(options, label);
		order.setFolder(folder);
		order.setClientReference("Fotos de prueba");
		// The order file must be written, or the sender and the orders list would have nothing to
		// read.
		assertTrue(order.writeOrderFile(new File(folder, order.getFileName()), config.toUserData()));
		return order;
	}

	// Lista de pedidos en su propia ventana, como al pulsar PEDIDOS
	static OrdersView openOrders(XmlDocument options) throws Exception {
		return FxTestSupport.onFx(() -> {
			// The view gets its own shown Stage before onEnter, so
			// getPane().getScene().getWindow() works later. It is built with null and an empty
			// queue.
			OrdersView v = new OrdersView(options, null, new java.util.concurrent.ConcurrentLinkedQueue());
			Stage s = new Stage();
			s.setScene(new Scene(v.getPane(), 1000, 600));
			s.show();
			v.onEnter();
			return v;
		});
	}

	@Test
	void sentOrderArrivesAndIsListedInTheOrdersTable(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), host());
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		FxTestSupport.startFx();
		XmlDocument options = FxTestSupport.sampleOptions();
		ProductOrder order = preparedOrder(config, options);
		assertTrue(order.isValid());

		List<ProductOrder> queue = new ArrayList<>();
		queue.add(order);
		OrderSenderTask sender = new OrderSenderTask(queue);
		// Called in the test thread, so the upload has finished before the assertions below.
		sender.run();

		int number = order.getOrderNumber();
		assertTrue(number > 0);
		// With order number 7, for example, the server must hold 7/7.lac and 7/P1_COPIES_foto.jpg.
		File received = new File(server.getFtpRoot(), number + "/" + number + ".lac");
		assertTrue(received.isFile(), "No ha llegado " + received);
		assertTrue(new File(server.getFtpRoot(), number + "/P1_COPIES_foto.jpg").isFile());
		// After sending, the order's folder has moved into the completed folder under the order
		// number.
		assertEquals(new File(config.getCompletedFolder(), "" + number), order.getFolder());

		OrdersView view = openOrders(options);
		// Waits because the table fills after onEnter rather than at once.
		MainWindowTest.waitFor(() -> view.ordersTable.getItems().stream()
				.anyMatch(o -> ((ProductOrder) o).getOrderNumber() == number));

		// "Ver" abre el detalle del pedido enviado, de solo lectura, con sus productos
		Window ordersWindow = FxTestSupport.onFx(() -> view.getPane().getScene().getWindow());
		MainWindowTest.waitFor(() -> view.getPane().lookup("#see-cell-button") != null);
		FxTestSupport.onFx(() -> { ((Button) view.getPane().lookup("#see-cell-button")).fire(); return null; });
		// The detail window is any other window whose labels show "Copias fotográficas", compared
		// without case through showsText.
		MainWindowTest.waitFor(() -> new ArrayList<>(Window.getWindows()).stream()
				.anyMatch(w -> w != ordersWindow && w.getScene() != null && showsText(w, "Copias fotográficas")));
		// Waits for the scroll loading to stop so the test ends with no load still running when
		// the windows close.
		MainWindowTest.waitFor(() -> !view.scrollLoadService.isRunning());
		FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
	}

	@Test
	void aSentOrderPastAPageOfOrdersNotReceivedIsListed(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), host());
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		FxTestSupport.startFx();
		XmlDocument options = FxTestSupport.sampleOptions();
		// Un pedido enviado y, tras él, una página entera (24) de pedidos registrados que no llegaron al laboratorio
		ProductOrder order = preparedOrder(config, options);
		new OrderSenderTask(new ArrayList<>(List.of(order))).run();
		// Each of the 24 registrations must get a number above the sent order's, so the sent order
		// lies past a full page of newer ones.
		for (int i = 0; i < 24; i++)
			assertTrue((int) OrderSenderTask.registerOrder(order, config).getKey() > order.getOrderNumber());

		OrdersView view = openOrders(options);
		// A one-element array acts as a flag the lambda can change, since captured locals must be
		// effectively final.
		boolean[] offFxThread = { false };
		FxTestSupport.onFx(() -> {
			// Any change to the items made off the JavaFX thread sets the flag, and it stays set.
			view.ordersTable.getItems().addListener((ListChangeListener) c -> offFxThread[0] |= !Platform.isFxApplicationThread());
			return null;
		});
		MainWindowTest.waitFor(() -> view.ordersTable.getItems().stream()
				.anyMatch(o -> ((ProductOrder) o).getOrderNumber() == order.getOrderNumber()));
		MainWindowTest.waitFor(() -> !view.scrollLoadService.isRunning());
		assertFalse(offFxThread[0], "La tabla de pedidos se cambió fuera del hilo de JavaFX");
		FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
	}

	@Test
	void aCopyThatFailsLeavesTheOriginalOrderAsItWas(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), host());
		FxTestSupport.startFx();
		XmlDocument options = FxTestSupport.sampleOptions();
		preparedOrder(config, options);
		OrdersView view = openOrders(options);
		// The date key is kept to show later that the failed copy did not change the original.
		ProductOrder original = (ProductOrder) view.ordersTable.getItems().get(0);
		String date = original.getDateKey();
		// Dos copias seguidas en el mismo segundo: la segunda no puede crear su carpeta (ya existe)
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		CopyOrderTask first = new CopyOrderTask(view, 0), second = new CopyOrderTask(view, 0);
		first.run();
		second.run();
		// Only the first copy succeeds; the second leaves the original's reference and date key
		// untouched.
		assertTrue(first.get());
		assertFalse(second.get());
		assertEquals("Fotos de prueba", original.getClientReference());
		assertEquals(date, original.getDateKey());
		FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
	}

	private static boolean showsText(Window w, String text) {
		// Only Labeled nodes among the .label matches count, and text is compared ignoring case.
		for (Node n : w.getScene().getRoot().lookupAll(".label"))
			if (n instanceof Labeled && text.equalsIgnoreCase(((Labeled) n).getText()))
				return true;
		return false;
	}

	@Test
	void loginChecksThePasswordWithTheServer(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), host());
		config.setUserCode("000001");
		config.setUserPass("MAL");
		// A wrong password fails the login and leaves the full version off; the right one succeeds
		// and brings the client name from the server.
		assertFalse(config.login());
		assertFalse(config.isFullVersion());
		config.setUserPass("B12345678");
		assertTrue(config.login());
		assertEquals("Foto Estudio Demo", config.getClientName());
	}

	// FTPS contra un servidor sin TLS: el envío no se da por hecho en claro, se avisa del error
	@Test
	void secureUploadToAPlainServerFails(@TempDir Path dir) throws Exception {
		File photo = new File(dir.toFile(), "foto.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		FtpUploader ftp = new FtpUploader();
		ftp.setSecure(true);
		ftp.setServers(new String[] { "localhost" }, "AM000001", "B12345678");
		ftp.addFile(photo, "/ftps/foto.jpg");
		CompletableFuture<String> result = new CompletableFuture<>();
		ftp.addListener(new UploadListener() {
			public void onFileStart(File file) { }
			public void onProgress(double rate, long bytesSent, long total) { }
			public void onFileCompleted(int doneFiles, int totalFiles) { }
			// On error the upload is cancelled and the message completes the future. Since a
			// future completes only once, a finished upload would instead show "Enviado: ..." and
			// fail the assertion.
			public void onError(String message) { ftp.cancel(); result.complete(message); }
		});
		Thread upload = new Thread(() -> result.complete("Enviado: " + ftp.upload()));
		// A daemon thread does not keep the JVM alive if the upload hangs.
		upload.setDaemon(true);
		upload.start();
		assertEquals("Falló la conexión con el servidor", result.get(30, TimeUnit.SECONDS));
		assertFalse(new File(server.getFtpRoot(), "ftps/foto.jpg").exists());
	}

	// Descarga como la del instalador (ACTUALIZAR): espera a que termine y devuelve su estado
	private static int download(String url, File target) throws Exception {
		DownloadTask task = new DownloadTask(new URL(url), target);
		CompletableFuture<Integer> end = new CompletableFuture<>();
		// Both the success and the error listener complete the same future with the task state, so
		// the caller waits for whichever comes first, up to 20 seconds.
		task.setCompletionListener(t -> end.complete(t.getState()));
		task.setErrorListener(t -> end.complete(t.getState()));
		task.start();
		return end.get(20, TimeUnit.SECONDS);
	}

	@Test
	void aDownloadIsCompleteOnlyWithAllItsBytes(@TempDir Path dir) throws Exception {
		String url = "http://" + host() + "/version.txt";
		File target = dir.resolve("version.txt").toFile();
		assertEquals(DownloadTask.COMPLETE, download(url, target));
		// A second fetch of the same URL must match the saved file byte for byte.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(target.toPath()));
		}

		// La conexión se corta a mitad: error, y el temporizador del progreso se para
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[4096]);
					// The fake server promises 1000 bytes in Content-Length but sends only 10 and
					// closes, so the download ends short and must be reported as an error.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes("US-ASCII"));
				} catch (IOException e) { }
			}).start();
			assertEquals(DownloadTask.ERROR, download("http://localhost:" + cut.getLocalPort() + "/setup.bin", target));
		}
		// Timer threads are named "Timer-" by default, so any such thread not in the snapshot
		// taken before the cut download must have ended.
		MainWindowTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}
}
