/*
 * Checks that cart products keep their editor state when reopened. A mug edited in the 3-D editor
 * is written to a cart order file with a saved favourite, reopened through the DialogsEditorsTest
 * window, checked for its image and text, then saved again with new values. A calendar template
 * saved with a margin must reopen with that margin, and the margin must widen the rendered sheet.
 * The views are driven on the FX thread through FxTestSupport.onFx, and each save is triggered by
 * canLeave(true).
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.AtlConfig;

/**
 * Productos de la cesta que se vuelven a editar: el diseño 3-D y el margen de las plantillas se conservan.
 */
class ReopenEditorsTest {

	@Test
	void mugReopenedFromTheCartKeepsItsImageAndText(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:1");
		XmlDocument doc = FxTestSupport.sampleOptions();
		File cart = config.getCartFolder(), image = new File(dir.toFile(), "foto.jpg");
		// Four arbitrary bytes are enough, because the test only checks that the reopened field
		// names an existing file.
		Files.write(image.toPath(), new byte[] { 1, 2, 3, 4 });
		Product mug = new Product("MUG", doc);
		mug.setCategoryId(1);
		mug.setOptionValue("COLOR", "COLOR_WHITE", doc);
		mug.setOptionValue("NUMCOPIES", "1", doc);
		EditorView first = new EditorView(doc);
		assertTrue(FxTestSupport.onFx(() -> {
			first.setEditor(mug, mug.findEditor("PX_MODEL"), cart);
			// getPane() is called before the imageFields and textFields maps are read by their
			// FRONT key.
			first.getPane();
			first.imageFields.get("FRONT").setText(image.getAbsolutePath());
			first.textFields.get("FRONT").setText("Feliz día");
			return first.canLeave(true);
		}));
		ProductOrder order = new ProductOrder(doc);
		order.addOrUpdateProduct(mug);
		// The order file goes into the cart folder under the order's own file name, where the
		// window reopens the first cart product.
		File lac = new File(cart, order.getFileName());
		assertTrue(order.writeOrderFile(lac, config.toUserData()));
		// Con un favorito guardado, que el catálogo carga al abrirse
		CartView cartView = new CartView(doc);
		cartView.setOrder(order);
		// run() is called on the test thread, so the favourite is saved before the window starts.
		new SaveFavouriteTask(cartView, mug).run();

		// Se reabre desde la cesta en la ventana principal: opciones y, tras SIGUIENTE, el editor 3-D
		DialogsEditorsTest window = new DialogsEditorsTest();
		// dir is set before start(false) so the window works inside this test's temporary folder.
		window.dir = dir.toFile();
		window.start(false);
		// The finally block closes the window and resets the static global label even when an
		// assertion fails, so neither is left for later tests.
		try {
			window.editFirstProductOfTheCart();
			DialogsEditorsTest.fire(window.bottomButton("SIGUIENTE"));
			window.find("#editor-pane");
			EditorView editor = (EditorView) window.currentView();
			assertTrue(new File(editor.imageFields.get("FRONT").getText()).isFile(), editor.imageFields.get("FRONT").getText());
			assertEquals("Feliz día", editor.textFields.get("FRONT").getText());
			// getReadyMessage is the failure message if the reopened mug does not validate.
			assertTrue(mug.validate(), mug.getReadyMessage());

			// Otra imagen y otro texto: sustituyen a los anteriores y el pedido nombra ficheros que existen
			File other = new File(dir.toFile(), "otra.jpg");
			Files.write(other.toPath(), new byte[] { 5, 6, 7 });
			FxTestSupport.onFx(() -> {
				editor.imageFields.get("FRONT").setText(other.getAbsolutePath());
				editor.textFields.get("FRONT").setText("Otro día");
				return null;
			});
			DialogsEditorsTest.fire(window.bottomButton("SIGUIENTE"));
			window.find("#title-product");
			// The order file is read as Cp1252, and each line like "3_NAME=foto.jpg" is cut after
			// its first '=' so that cart/foto.jpg must exist.
			for (String line : Files.readAllLines(lac.toPath(), java.nio.charset.Charset.forName("Cp1252")))
				if (line.matches("\\d+_NAME=.*"))
					assertTrue(new File(cart, line.substring(line.indexOf('=') + 1)).isFile(), line);
			// Exactly one FRONT image may remain, so the new image replaced the old one instead of
			// being added beside it.
			String[] images = cart.list((d, n) -> n.contains("_IMAGE_FRONT_"));
			assertEquals(1, images.length, String.join(", ", images));
			assertTrue(images[0].startsWith("P1_IMAGE_FRONT_"), images[0]);
		} finally {
			window.close();
			Product.setGlobalLabel("");
		}
	}

	@Test
	void templateSavedWithAMarginReopensWithIt(@TempDir Path dir) throws Exception {
		FxTestSupport.configIn(dir.toFile(), "localhost:1");
		XmlDocument doc = FxTestSupport.sampleOptions();
		Product calendar = new Product("CALENDAR", doc);
		File cart = new File(dir.toFile(), "orders/cart");
		TemplatesView first = new TemplatesView(doc);
		first.setEditor(calendar, calendar.findEditor("PX_TEMPLATES"), cart);
		FxTestSupport.onFx(() -> { first.onEnter(); return null; });
		// The view must be idle with exactly one family loaded before a family can be chosen;
		// choosing one then loads its template.
		MainWindowTest.waitFor(() -> !first.busy && first.familyCombo.getItems().size() == 1);
		FxTestSupport.onFx(() -> { first.familyCombo.setValue(first.familyCombo.getItems().get(0)); return null; });
		MainWindowTest.waitFor(() -> !first.busy && first.currentTemplate != null);
		assertTrue(FxTestSupport.onFx(() -> {
			first.marginSpinner.getValueFactory().setValue(10D);
			return first.canLeave(true);
		}));

		// Se reabre desde la cesta y se vuelve a guardar sin tocar nada
		TemplatesView again = new TemplatesView(doc);
		again.setEditor(calendar, calendar.findEditor("PX_TEMPLATES"), cart);
		FxTestSupport.onFx(() -> { again.onEnter(); return null; });
		MainWindowTest.waitFor(() -> !again.busy && again.currentTemplate != null);
		// The reopened view must show 10 from the saved state; its spinner is never set in this
		// part of the test.
		assertEquals(10D, FxTestSupport.onFx(() -> again.marginSpinner.getValue()));
		assertTrue(FxTestSupport.onFx(() -> again.canLeave(true)));
		BufferedImage sheet = ImageIO.read(new File(cart, "P1_TEMPLATES_01.jpg"));
		// Sheet width at 150 dpi with a 10 mm margin on each side of the 297-wide mask: 317 × 150
		// / 25.4 ≈ 1872.05, rounded to 1872, within 1 pixel.
		assertEquals(Math.round((297 + 2 * 10) * 150 / 25.4), sheet.getWidth(), 1);
	}
}
