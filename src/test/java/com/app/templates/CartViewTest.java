package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.OptionFile;
import com.ralrezo.MaskTemplate;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.AtlConfig;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import labserver.LabServer;

/**
 * Precios, promociones y productos del carrito, con el sustituto del servidor del laboratorio respondiendo.
 */
class CartViewTest {

	/**
	 * JUnit creates a new temporary folder for each test, so the lab folder, the cart and the
	 * order files never carry over between tests.
	 */
	@TempDir
	File dir;

	private LabServer server;
	private AtlConfig config;
	private final XmlDocument options = FxTestSupport.sampleOptions();

	@BeforeEach
	void startLab() throws Exception {
		// The config below takes its address from getHttpPort, so the test does not depend on a
		// fixed port.
		server = LabServer.start(0, 0, new File(dir, "lab"));
		config = FxTestSupport.configIn(dir, "localhost:" + server.getHttpPort());
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		config.setDisableFirstOrderMessage(true);
	}

	@AfterEach
	void stopLab() throws Exception {
		// Windows left open by a test are closed on the FX thread before the server stops.
		FxTestSupport.onFx(() -> { MainWindowTest.closeOtherWindows(null); return null; });
		server.stop();
	}

	// Muestra el carrito con el pedido, guardado en la carpeta del carrito
	private CartView show(ProductOrder order) throws Exception {
		// The order is saved in the cart folder itself, so renames made by the cart can be seen on
		// disk.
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
		return cart;
	}

	@Test
	void eachRowShowsWhatTheLabBillsForIt() throws Exception {
		// 2 copias 13x18 de una foto y una taza como complemento de las copias
		OptionFile photo = new OptionFile();
		photo.setName(new File(dir, "P1_COPIES_foto.jpg").getAbsolutePath());
		photo.setCopies(2);
		ProductOrder order = FxTestSupport.printOrder(options, photo);
		Product print = (Product) order.getProducts().get(0);
		print.setOptionValue("SIZE", "SIZE_13x18", options);
		Product mug = new Product("MUG", options);
		mug.setCategoryId(order.nextProductIndex());
		mug.setProductClassWithDefault(print.getComplements().get(0), print);
		order.addOrUpdateProduct(mug);

		CartView cart = show(order);
		// Formatted with the default locale, as the view is, so this reads 1,20 € or 1.20 €
		// depending on the JVM's decimal separator.
		List<String> expected = List.of(String.format("%.2f €", 1.20), String.format("%.2f €", 9.95));
		// Los precios de todas las filas llegan a la vez, con la respuesta del servidor
		MainWindowTest.waitFor(() -> !"?".equals(prices(cart).get(0)));
		assertEquals(expected, FxTestSupport.onFx(() -> prices(cart)));
	}

	@Test
	void removingAProductLeavesEveryFileTheOrderNamesInTheCart() throws Exception {
		// Dos copias con su foto, un calendario con su plantilla y una taza con su imagen y su texto; se quita la primera
		File folder = config.getCartFolder();
		// The photos are created inside the cart folder so that renumbering has real files to
		// rename.
		ProductOrder order = FxTestSupport.printOrder(options, DialogsEditorsTest.photo(new File(folder, "P1_COPIES_a.jpg")));
		Product second = (Product) FxTestSupport.printOrder(options,
				DialogsEditorsTest.photo(new File(folder, "P2_COPIES_b.jpg"))).getProducts().get(0);
		second.setCategoryId(order.nextProductIndex());
		// printOrder always names the copies option P1_COPIES, so the second product gets its own
		// P2 value to match its file name.
		second.setOptionValue("PX_COPIES", "P2_COPIES", options);
		order.addOrUpdateProduct(second);
		Product calendar = addCalendar(order, options, folder);
		// La taza llega con un hueco en la numeración (como tras quitar una parte de un pack): el carrito lo cierra
		Product mug = new Product("MUG", options);
		// With the order at P1, P2 and P3, number 4 is skipped on purpose.
		mug.setCategoryId(5);
		mug.setOptionValue("IMAGE_FRONT", "P5_IMAGE_FRONT", options);
		mug.setOptionFiles("IMAGE_FRONT", new java.util.ArrayList(List.of(DialogsEditorsTest.photo(new File(folder, "P5_IMAGE_FRONT_t.jpg")))));
		// This file is not attached to any option; it is found only by its P5_ prefix and must
		// still be renamed as P3_TEXT_FRONT_t.txt.
		Files.writeString(new File(folder, "P5_TEXT_FRONT_t.txt").toPath(), "Hola");
		order.addOrUpdateProduct(mug);
		CartView cart = show(order);
		MainWindowTest.waitFor(() -> total(cart).matches("[1-9]\\d*[.,]\\d\\d €"));
		String both = FxTestSupport.onFx(() -> total(cart));

		// The answer thread must be running before fire(): the confirmation is modal, and onFx
		// would otherwise wait on it until its timeout.
		Thread yes = DialogsEditorsTest.answer(ButtonData.YES);
		FxTestSupport.onFx(() -> { ((Button) cart.getPane().lookup(".product-remove-button")).fire(); return null; });
		yes.interrupt();
		// La vista se rehace y la factura del pedido que queda se escribe en el carrito: se espera a que termine
		MainWindowTest.waitFor(() -> total(cart).matches("[1-9]\\d*[.,]\\d\\d €") && !total(cart).equals(both));
		String lac = Files.readString(new File(config.getCartFolder(), order.getFileName()).toPath(), java.nio.charset.Charset.forName("Cp1252"));
		Matcher named = Pattern.compile("\\d+_NAME=(.*)").matcher(lac);
		List<String> names = new java.util.ArrayList<>();
		while (named.find()) names.add(named.group(1).trim());
		// After the first product is removed, b.jpg moves from P2 to P1, the calendar from P3 to
		// P2, and the mug closes the gap from P5 to P3.
		assertEquals(List.of("P1_COPIES_b.jpg", "P2_TEMPLATES_01", "P3_IMAGE_FRONT_t.jpg"), names);
		assertTrue(new File(folder, "P1_COPIES_b.jpg").isFile());
		assertTrue(new File(folder, "P3_IMAGE_FRONT_t.jpg").isFile());
		assertTrue(new File(folder, "P3_TEXT_FRONT_t.txt").isFile());
		// La plantilla del calendario sigue a su número con su foto
		MaskTemplate moved = (MaskTemplate) calendar.findOption("PX_TEMPLATES").getTemplates().get(0);
		assertEquals(new File(folder, "P2_TEMPLATES_01.template"), moved.getTemplateFile());
		assertTrue(moved.getTemplateFile().isFile() && moved.isComplete());
	}

	@Test
	void aRefusedPromotionCodeLeavesTheTotalsInEuros() throws Exception {
		ProductOrder order = FxTestSupport.printOrder(options, DialogsEditorsTest.photo(new File(config.getCartFolder(), "P1_COPIES_a.jpg")));
		CartView cart = show(order);
		MainWindowTest.waitFor(() -> total(cart).matches("[1-9]\\d*[.,]\\d\\d €"));

		FxTestSupport.onFx(() -> {
			((TextField) cart.getPane().lookup("#promo-field")).setText("VERANO10");
			((Button) cart.getPane().lookup("#promo-button")).fire();
			return null;
		});
		// El servidor rechaza el código y el carrito lo quita del pedido; luego vuelve a pedir los totales
		MainWindowTest.waitFor(() -> order.getPromotionCodes().isEmpty());
		// Waits for every FX task queued before this one, since runLater runs them in order.
		FxTestSupport.onFx(() -> null);
		// This pattern allows a leading zero. It only checks that an amount in euros is shown
		// again rather than "?".
		MainWindowTest.waitFor(() -> total(cart).matches("\\d+[.,]\\d\\d €"));
	}

	// Un calendario con el siguiente número del pedido, su plantilla y la foto de esta en la carpeta
	static Product addCalendar(ProductOrder order, XmlDocument options, File folder) throws Exception {
		Product calendar = new Product("CALENDAR", options);
		calendar.setCategoryId(order.nextProductIndex());
		// The template and its photo are named from the product's prefix, so the cart renames them
		// along with the product.
		String prefix = calendar.getOptionPrefix() + "TEMPLATES";
		File template = new File(folder, prefix + "_01.template");
		// Fails at once if the template cannot be written, rather than later in the cart.
		assertTrue(MaskTemplate.createTemplate(template, 297, 210, true, false));
		DialogsEditorsTest.photo(new File(folder, prefix + "_01_Foto.jpg"));
		calendar.setOptionValue("PX_TEMPLATES", prefix, options);
		calendar.setOptionTemplates("PX_TEMPLATES", List.of(template));
		order.addOrUpdateProduct(calendar);
		return calendar;
	}

	// El total que muestra el carrito; la vista lo crea de nuevo cada vez que se rehace
	private static String total(CartView cart) {
		return ((Label) cart.getPane().lookup("#total-price-label")).getText();
	}

	private static List<String> prices(CartView cart) {
		return cart.getPane().lookupAll(".product-price-text").stream().map(n -> ((Text) n).getText()).collect(Collectors.toList());
	}
}
