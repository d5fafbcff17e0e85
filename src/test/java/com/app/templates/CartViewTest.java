package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.Label2;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.AtlConfig;
import javafx.scene.Scene;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import labserver.LabServer;

/**
 * Precios del carrito, con el sustituto del servidor del laboratorio respondiendo.
 */
class CartViewTest {

	@Test
	void eachRowShowsWhatTheLabBillsForIt(@TempDir Path dir) throws Exception {
		LabServer server = LabServer.start(0, 0, dir.resolve("lab").toFile());
		try {
			AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:" + server.getHttpPort());
			config.setUserCode("000001");
			config.setUserPass("B12345678");
			config.setDisableFirstOrderMessage(true);
			XmlDocument options = FxTestSupport.sampleOptions();
			// 2 copias 13x18 de una foto y una taza como complemento de las copias
			Label2 photo = new Label2();
			photo.setName(new File(dir.toFile(), "P1_COPIES_foto.jpg").getAbsolutePath());
			photo.setColumns(2);
			ProductOrder order = FxTestSupport.printOrder(options, photo);
			Product print = (Product) order.getProducts().get(0);
			print.setOptionValue("SIZE", "SIZE_13x18", options);
			Product mug = new Product("MUG", options);
			mug.setCategoryId(order.nextProductIndex());
			mug.setProductClassWithDefault(print.getComplements().get(0), print);
			order.addOrUpdateProduct(mug);
			order.setFolder(config.getCartFolder());

			CartView cart = new CartView(options);
			cart.setOrder(order);
			FxTestSupport.onFx(() -> {
				Stage s = new Stage();
				s.setScene(new Scene(cart.getPane(), 1000, 700));
				s.show();
				cart.onEnter();
				return null;
			});
			List<String> expected = List.of(String.format("%.2f €", 1.20), String.format("%.2f €", 9.95));
			// Los precios de todas las filas llegan a la vez, con la respuesta del servidor
			MainWindowTest.waitFor(() -> !"?".equals(prices(cart).get(0)));
			assertEquals(expected, FxTestSupport.onFx(() -> prices(cart)));
		} finally {
			FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
			server.stop();
		}
	}

	private static List<String> prices(CartView cart) {
		return cart.getPane().lookupAll(".product-price-text").stream().map(n -> ((Text) n).getText()).collect(Collectors.toList());
	}
}
