/*
 * Tests EditorView on the MUG product from the sample options. Each test builds a fresh Product
 * from FxTestSupport.sampleOptions and opens its PX_MODEL editor through openEditor on the JavaFX
 * thread. It then fills the view's fields inside onFx jobs and checks what reached the product.
 * The first test covers the texture search of the HANDLE attribute. The second covers saving an
 * image and text, which must move the file into the cart and leave the product valid.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.OptionFile;
import com.ralrezo.Product;
import com.ralrezo.ProductOption;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * Pruebas del editor MODEL3D con el producto MUG de las opciones de ejemplo.
 */
class EditorViewTest {

	/**
	 * JUnit gives each test its own empty folder, so the cart and the image never carry over
	 * between tests.
	 */
	@TempDir
	File dir;

	// Vista con el producto MUG (prefijo P3_) y su editor PX_MODEL sobre la cesta de 'cart'
	private static EditorView openEditor(XmlDocument doc, Product mug, File cart) throws Exception {
		EditorView view = new EditorView(doc);
		// Setting the editor and building the pane happen in one job, so the editor is set before
		// getPane runs, and the method returns only after both are done on the JavaFX thread.
		FxTestSupport.onFx(() -> {
			view.setEditor(mug, mug.findEditor("PX_MODEL"), cart);
			view.getPane();
			return null;
		});
		return view;
	}

	@Test
	void searchFillsResultsWithMatchingTexturesAndClickSetsTheAttribute() throws Exception {
		XmlDocument doc = FxTestSupport.sampleOptions();
		Product mug = new Product("MUG", doc);
		EditorView view = openEditor(doc, mug, new File(dir, "cart"));

		VBox results = view.textureResults.get("HANDLE");
		assertNotNull(results, "Hay un buscador de texturas para el atributo HANDLE");
		String[] found = FxTestSupport.onFx(() -> {
			// With "ro" typed, the action event starts the search. The result buttons are read in
			// the same job, so the list is taken after the handler ran; the sample options give
			// exactly one match, "Rojo".
			view.textureFields.get("HANDLE").setText("ro");
			view.textureFields.get("HANDLE").fireEvent(new javafx.event.ActionEvent());
			return results.getChildren().stream().map(n -> ((Button) n).getText()).toArray(String[]::new);
		});
		assertEquals(1, found.length);
		assertEquals("Rojo", found[0]);

		// Firing the only result stores the key COLOR_RED as the attribute value and "Rojo" as its
		// texture description.
		FxTestSupport.onFx(() -> { ((Button) results.getChildren().get(0)).fire(); return null; });
		assertEquals("COLOR_RED", mug.findAttribute("HANDLE").getValue());
		assertEquals("Rojo", mug.findAttribute("HANDLE").getTextureDescription());
	}

	@Test
	void savingMovesTheImageIntoTheCartAndCompletesTheProduct() throws Exception {
		FxTestSupport.configIn(dir, "localhost:1");
		XmlDocument doc = FxTestSupport.sampleOptions();
		Product mug = new Product("MUG", doc);
		// Category 3 is what gives the P3_ prefix that is expected later in P3_IMAGE_FRONT and in
		// the moved file name.
		mug.setCategoryId(3);
		mug.setOptionValue("COLOR", "COLOR_WHITE", doc);
		mug.setOptionValue("NUMCOPIES", "1", doc);
		assertFalse(mug.validate(), "Sin imagen frontal falta el paso MODEL3D");
		assertTrue(mug.getReadyMessage().contains("modelo 3D"));

		File image = new File(dir, "foto.jpg");
		// Only four bytes, not a real picture; the check after saving relies on this length, 4, to
		// show the same file was moved.
		Files.write(image.toPath(), new byte[] { 1, 2, 3, 4 });
		File cart = new File(dir, "cart");
		EditorView view = openEditor(doc, mug, cart);

		boolean left = FxTestSupport.onFx(() -> {
			view.imageFields.get("FRONT").setText(image.getAbsolutePath());
			view.textFields.get("FRONT").setText("Feliz día");
			// canLeave(true) runs after both fields are set in the same job, so it sees the image
			// path and the text.
			return view.canLeave(true);
		});
		assertTrue(left);

		ProductOption imageOption = mug.findOption("IMAGE_FRONT");
		assertNotNull(imageOption);
		assertEquals("P3_IMAGE_FRONT", imageOption.getValueId());
		List files = imageOption.getFiles();
		assertEquals(1, files.size());
		File moved = new File(((OptionFile) files.get(0)).getName());
		// Comparing canonical files keeps relative paths or links from failing a check that is
		// about the folder only.
		assertEquals(cart.getCanonicalFile(), moved.getParentFile().getCanonicalFile());
		assertTrue(moved.getName().matches("P3_IMAGE_FRONT_.+\\.jpg"), moved.getName());
		assertEquals(4, moved.length());
		assertEquals(0, view.tempDir.listFiles().length, "La carpeta temporal queda vacía");
		assertEquals("Feliz día", mug.findOption("TEXT_FRONT").getTextValue());
		assertTrue(mug.validate(), mug.getReadyMessage());
	}
}
