/*
 * Exercises the order summary and payment flow against a LabServer started once for the class,
 * with a config, sample options and the FX toolkit shared by every test. openSummary writes a
 * three-copy print order into its own preparing subfolder, shows a SummaryView and waits until the
 * order check finishes; payByCard then picks a payment option and fires PAGAR. The tests compare
 * the total with BillingClient, read the order status over HTTP, or start short-lived HttpServer
 * instances that fake or record replies. server.setPaid is shared state, so each payment test sets
 * it before opening its summary.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.app.client.billing.BillingClient;
import com.download.XmlDocument;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;
import com.sun.net.httpserver.HttpServer;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import labserver.LabServer;

/**
 * Resumen y pago de un pedido contra el sustituto del servidor del laboratorio (stubs/).
 */
class SummaryViewTest {

	@TempDir
	static File dir;
	static LabServer server;
	static AtlConfig config;
	static XmlDocument options;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server choose a free port; the config is built afterwards from
		// getHttpPort().
		server = LabServer.start(0, 0, new File(dir, "lab"));
		config = FxTestSupport.configIn(dir, "localhost:" + server.getHttpPort());
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		options = FxTestSupport.sampleOptions();
		FxTestSupport.startFx();
	}

	@AfterAll
	static void stop() throws Exception {
		// Every remaining Stage is closed on the FX thread; the list is copied because closing
		// changes it during the loop.
		FxTestSupport.onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows()))
				if (w instanceof Stage) ((Stage) w).close();
			return null;
		});
		server.stop();
	}

	// Pedido con 3 copias 10x15 en su carpeta, con su .lac, mostrado en la ventana de resumen
	private SummaryView openSummary(String name) throws Exception {
		// Each test passes a different name, so folders and client references do not collide
		// between tests.
		File folder = new File(config.getPreparingFolder(), name);
		folder.mkdirs();
		ProductOrder order = new ProductOrder(options);
		order.setClientReference("Prueba " + name);
		order.setDescription("Copias");
		Product print = new Product("PRINT", options);
		print.setCategoryId(1);
		print.setOptionValue("SIZE", "SIZE_10x15", options);
		print.setMultiplier(3);
		order.addOrUpdateProduct(print);
		order.setFolder(folder);
		assertTrue(order.writeOrderFile(new File(folder, "order.lac"), config.toUserData()));

		SummaryView view = FxTestSupport.onFx(() -> {
			SummaryView v = new SummaryView(options);
			v.setTitle("Confirmación Pedido");
			v.setOrder(order);
			// Shown with no owner window.
			v.show(null);
			return v;
		});
		// CheckOrderTask terminado: cadena de pago recibida y progreso oculto
		waitFor(() -> view.paymentToken != null && !view.orderProgress.isVisible());
		return view;
	}

	// Elige pago con tarjeta y pulsa PAGAR (registra el pedido y abre el TPV)
	private void payByCard(SummaryView view) throws Exception {
		FxTestSupport.onFx(() -> {
			((ComboBox<Integer>) view.getPane().lookup("#payment-combo")).setValue(1);
			Button pay = (Button) view.getPane().lookup("#pay-button");
			assertEquals("PAGAR", pay.getText());
			pay.fire();
			return null;
		});
		// Checked right after fire() with no wait, so the order number must already be set when
		// the handler returns.
		assertTrue(view.order.getOrderNumber() > 0, "Pedido registrado en el servidor");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// An absolute 30-second deadline; assertTrue fails the test once it has passed.
		long end = System.currentTimeMillis() + 30000;
		while (!FxTestSupport.onFx(condition)) {
			assertTrue(System.currentTimeMillis() < end, "Tiempo de espera agotado");
			Thread.sleep(100);
		}
	}

	// Estado del pedido en el servidor
	private static String serverState(int order) throws Exception {
		// The order number is added as the order query parameter, and the trimmed body is the
		// status name, for example "Pago pendiente".
		try (InputStream in = new URL(config.buildServerUrl("atl/get_status_name.php") + "?order=" + order).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	@Test
	void summaryShowsTheTotalBilledByTheServer() throws Exception {
		SummaryView view = openSummary("total");
		File lac = new File(view.order.getFolder(), view.order.getFileName());
		// The total is calculated again from the order file's contents with the same credentials
		// and must match view.total to within 1e-9.
		double billed = new BillingClient(config.buildServerUrl("atl/atlbilling.php"), "000001", "B12345678")
				.calculateTotal(ProductOrder.readFileContents(lac));
		assertTrue(view.total > 0);
		assertEquals(billed, view.total, 1e-9);
		assertTrue(FxTestSupport.onFx(() -> view.orderTitleLabel.getText()).startsWith("Datos del pedido"));
	}

	// Una línea de la factura con solo el índice de pack cuenta en el total
	@Test
	void billLineWithOnlyItsPackIndexCountsInTheTotal() throws Exception {
		HttpServer bill = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		bill.createContext("/", ex -> {
			// A fixed bill with one line: quantity 2 at unit price 5, no discount, IVA 21, so 2 ×
			// 5 = 10 plus 21 % gives the 12.1 expected below.
			byte[] xml = ("<Bill><Lines><Line packIndex=\"1\"><Code>PACK</Code><Description>Pack</Description><Quantity>2</Quantity>"
					+ "<Discount>0</Discount><UnitPrice>5</UnitPrice><IVA>21</IVA></Line></Lines></Bill>").getBytes(StandardCharsets.UTF_8);
			// The request body is read in full before the reply is sent.
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		bill.start();
		try {
			assertEquals(12.1, new BillingClient("http://localhost:" + bill.getAddress().getPort() + "/atl/atlbilling.php",
					"000001", "B12345678").calculateTotal("[Products]\n1=PACK\n"), 1e-9);
		} finally {
			bill.stop(0);
		}
	}

	@Test
	void deniedPaymentLeavesTheOrderPending() throws Exception {
		// Set before the summary opens, so the payment made below is denied.
		server.setPaid(false);
		SummaryView view = openSummary("denied");
		payByCard(view);
		waitFor(() -> view.orderTitleLabel.getText().contains("denegado"));
		// The form was submitted even though payment was denied; both the local and the server
		// status must stay "Pago pendiente".
		assertTrue(view.formSubmitted);
		assertEquals("Pago pendiente", FxTestSupport.onFx(() -> view.order.getStatus()));
		assertEquals("Pago pendiente", serverState(view.order.getOrderNumber()));
	}

	// Confirmación de un pago aceptado (ConfirmPaymentTask, en su hilo) con el laboratorio en 'host'
	private static boolean confirmPayment(SummaryView view, String host) throws Exception {
		// A second config in dir/other points at host; the finally block sets atlmanager.home and
		// ATLmanager's config back to the class's own folder and config so later tests do not use
		// it.
		AtlConfig lab = FxTestSupport.configIn(new File(dir, "other"), host);
		lab.setUserCode("000001");
		lab.setUserPass("B12345678");
		// The thread from answer presses OK_DONE on a dialog and is interrupted in the finally
		// block whether or not a dialog appeared.
		Thread accept = DialogsEditorsTest.answer(ButtonData.OK_DONE);
		try {
			ConfirmPaymentTask task = new ConfirmPaymentTask(view, 2, FxTestSupport.onFx(() -> new FxProgressDialog(null, "Pagar pedido")));
			// run() executes the task on the test thread, so get() returns its result at once.
			task.run();
			return task.get();
		} finally {
			accept.interrupt();
			System.setProperty("atlmanager.home", dir.getAbsolutePath());
			ATLmanager.setConfig(config);
		}
	}

	@Test
	void paymentConfirmationSendsThePasswordInThePostBodyAndFailsWithoutAServer() throws Exception {
		SummaryView view = openSummary("confirm");
		// Un laboratorio que anota la URL y el cuerpo de cada petición y responde OK
		List<String> requests = new ArrayList<>();
		HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		recorder.createContext("/", ex -> {
			// Each request is stored as "URI | body", which the assertions below split apart
			// again.
			requests.add(ex.getRequestURI() + " | " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The declared length 3 matches the three bytes of "OK\n".
			ex.sendResponseHeaders(200, 3);
			try (OutputStream out = ex.getResponseBody()) { out.write("OK\n".getBytes(StandardCharsets.UTF_8)); }
		});
		recorder.start();
		try {
			assertTrue(confirmPayment(view, "localhost:" + recorder.getAddress().getPort()));
		} finally {
			recorder.stop(0);
		}
		assertEquals(1, requests.size());
		String[] request = requests.get(0).split(" \\| ");
		// The password must not appear in the URL; it has to be in the POST body as p=, with the
		// user code as u=.
		assertTrue(request[0].startsWith("/atl/finishpayment.php?") && !request[0].contains("B12345678"), request[0]);
		assertTrue(request[1].contains("p=B12345678") && request[1].contains("u=000001"), request[1]);

		// Sin servidor al que confirmar, el pago no se da por confirmado y el progreso se oculta
		assertFalse(confirmPayment(view, ""));
		assertFalse(FxTestSupport.onFx(() -> view.orderProgress.isVisible()));
	}

	@Test
	void acceptedPaymentMarksTheOrderPaid() throws Exception {
		server.setPaid(true);
		SummaryView view = openSummary("paid");
		payByCard(view);
		// Once paid, the order file is named after the server number; for order 57 that is 57.lac,
		// containing OrderReference=57, and the button then reads CONFIRMAR.
		waitFor(() -> "Pagado / No enviado".equals(view.order.getStatus()));
		int n = view.order.getOrderNumber();
		assertEquals("Pagado / No enviado", serverState(n));
		File lac = new File(view.order.getFolder(), n + ".lac");
		assertTrue(lac.isFile());
		assertTrue(Files.readString(lac.toPath()).contains("OrderReference=" + n));
		assertEquals("CONFIRMAR", FxTestSupport.onFx(() -> ((Button) view.getPane().lookup("#pay-button")).getText()));
	}
}
