package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.AtlConfig;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import labserver.LabServer;

/**
 * Un pedido guardado sin referencia la recibe en el resumen y se envía desde la lista de pedidos.
 */
class OrderReferenceTest {

	@Test
	void referenceTypedInTheSummaryLetsTheListSendTheOrder(@TempDir Path dir) throws Exception {
		// A server of its own, stopped in finally even when the test fails.
		LabServer server = LabServer.start(0, 21, dir.resolve("lab").toFile());
		try {
			AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:" + server.getHttpPort());
			config.setUserCode("000001");
			config.setUserPass("B12345678");
			FxTestSupport.startFx();
			XmlDocument options = FxTestSupport.sampleOptions();
			ProductOrder order = LabServerFlowTest.preparedOrder(config, options);
			// The order is saved again without a reference, which the list marks with a warning
			// button.
			order.setClientReference("");
			assertTrue(order.writeOrderFile(new File(order.getFolder(), order.getFileName()), config.toUserData()));

			OrdersView view = LabServerFlowTest.openOrders(options);
			MainWindowTest.waitFor(() -> view.getPane().lookup(".check-warning-button") != null);

			// Resumen desde la lista: se escribe la referencia y se confirma
			FxTestSupport.onFx(() -> { ((Button) view.getPane().lookup("#confirm-cell-button")).fire(); return null; });
			MainWindowTest.waitFor(() -> summaryField() != null);
			FxTestSupport.onFx(() -> {
				summaryField().setText("Boda");
				((Button) summaryField().getScene().lookup("#pay-button")).fire();
				return null;
			});

			MainWindowTest.waitFor(() -> view.getPane().lookup(".table-check-box") != null);
			// La celda de la casilla es la del pedido que muestra, no una celda vacía
			Object[] shown = FxTestSupport.onFx(() -> {
				Node box = view.getPane().lookup(".table-check-box");
				// The check box's user data and its cell's item must be the same order.
				return new Object[] { box.getUserData(), ((TableCell) box.getParent()).getItem() };
			});
			assertEquals(shown[0], shown[1]);
			FxTestSupport.onFx(() -> {
				((CheckBox) view.getPane().lookup(".table-check-box")).setSelected(true);
				((Button) view.getPane().lookup("#send-start-button")).fire();
				return null;
			});
			MainWindowTest.waitFor(() -> {
				// Exactly one order folder must arrive, holding <name>/<name>.lac.
				File[] received = server.getFtpRoot().listFiles();
				return received != null && received.length == 1
						&& new File(received[0], received[0].getName() + ".lac").isFile();
			});
			// El envío y la recarga de la lista terminan antes de borrar la carpeta temporal
			MainWindowTest.waitFor(() -> view.orderSenderTask == null && !view.scrollLoadService.isRunning());
			File folder = server.getFtpRoot().listFiles()[0];
			// The reference typed in the summary must be in the file the lab received.
			assertTrue(Files.readString(new File(folder, folder.getName() + ".lac").toPath()).contains("Boda"));
		} finally {
			FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
			server.stop();
		}
	}

	// Campo de referencia de la ventana de resumen abierta
	private static TextField summaryField() {
		for (Window w : new ArrayList<>(Window.getWindows()))
			if (w.getScene() != null && w.getScene().lookup("#reference-field") != null)
				return (TextField) w.getScene().lookup("#reference-field");
		return null;
	}
}
