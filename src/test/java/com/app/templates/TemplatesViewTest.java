/*
 * Tests the calendar's PX_TEMPLATES editor, built by newView with a temporary config. The tests
 * load the single family of the sample options, edit a template and save it with its preview and
 * sheet into orders/cart, and refuse a crop beyond the limit when the warning is answered No.
 * newView also stores the product in a field so a test can inspect the option the editor writes.
 * openFirstFamily shows the required order of calls: onEnter, wait for the families, pick one,
 * then wait for the template.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.MaskTemplate;
import com.ralrezo.Product;
import com.ralrezo.ProductOption;
import com.ralrezo.TemplateElement;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Editor de plantillas: carga de familias, guardado en la carpeta del pedido y límite de recorte.
 */
class TemplatesViewTest {

	/**
	 * Set by newView; JUnit creates a new test instance for each test method by default, so tests
	 * do not share it.
	 */
	private Product product;

	// Vista del editor PX_TEMPLATES del calendario de las opciones de ejemplo
	private TemplatesView newView(File dir) throws Exception {
		FxTestSupport.configIn(dir, "localhost:1");
		XmlDocument options = FxTestSupport.sampleOptions();
		product = new Product("CALENDAR", options);
		TemplatesView view = new TemplatesView(options);
		view.setEditor(product, product.findEditor("PX_TEMPLATES"), new File(dir, "orders/cart"));
		return view;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 polls of 100 ms give about 30 seconds, longer than MainWindowTest's 20.
		for (int i = 0; i < 300; i++) {
			if (FxTestSupport.onFx(condition))
				return;
			Thread.sleep(100);
		}
		fail("La condición no se cumplió a tiempo");
	}

	// Carga las familias y elige la primera; espera a que la plantilla esté abierta
	private static void openFirstFamily(TemplatesView view) throws Exception {
		FxTestSupport.onFx(() -> { view.onEnter(); return null; });
		// Both conditions are waited on: the view must be idle and hold exactly one family before
		// one is chosen.
		waitFor(() -> !view.busy && view.familyCombo.getItems().size() == 1);
		FxTestSupport.onFx(() -> { view.familyCombo.setValue(view.familyCombo.getItems().get(0)); return null; });
		waitFor(() -> !view.busy && view.currentTemplate != null);
	}

	@Test
	void loadsTheFamiliesOfTheSampleOptions(@TempDir Path dir) throws Exception {
		TemplatesView view = newView(dir.toFile());
		// The group count is already known from setEditor, before onEnter loads anything.
		assertEquals(1, view.groups.size());

		FxTestSupport.onFx(() -> { view.onEnter(); return null; });
		waitFor(() -> !view.busy && view.familyCombo.getItems().size() == 1);

		OptionDefinition family = view.familyCombo.getItems().get(0);
		assertEquals("CAL_CLASSIC", family.getKey());
		assertEquals("Clásico", family.getLabel());
		assertEquals("CAL_CLASSIC.A4.zip", family.getPackageName());
		assertEquals(1, family.getRules().size());
		assertEquals("CAL_CLASSIC_COVER", family.getRules().get(0).getTemplates().get(0));
		// La familia se precargó: su plantilla se generó desde el XML
		File template = new File(view.folder, "_packages/CAL_CLASSIC/CAL_CLASSIC_COVER.template");
		MaskTemplate mask = new MaskTemplate(template);
		assertTrue(mask.load());
		assertEquals(297F, mask.getMaskWidth());
		assertEquals(1, mask.getLayer(0).size());
		assertEquals("Mi calendario", ((TemplateElement) mask.getLayer(1).get(0)).getText());
	}

	@Test
	void savesTheEditedTemplateAndItsSheetsIntoTheOrderFolder(@TempDir Path dir) throws Exception {
		TemplatesView view = newView(dir.toFile());
		openFirstFamily(view);
		assertEquals(1, view.templateFiles.size());
		// The editor's working copy is named after PX_TEMPLATES, while the saved files use the
		// P1_TEMPLATES prefix checked below.
		assertEquals("PX_TEMPLATES_01.template", view.templateFiles.get(0).getName());

		// Se edita el texto seleccionado y se continúa
		boolean left = FxTestSupport.onFx(() -> {
			view.textField.setText("Feliz 2025");
			return view.canLeave(true);
		});
		assertTrue(left, "Error: " + view.errorMessage);

		File cart = new File(dir.toFile(), "orders/cart");
		File saved = new File(cart, "P1_TEMPLATES_01.template");
		assertTrue(saved.isFile());
		assertTrue(new File(cart, "P1_TEMPLATES_01__PREVIEW.png").length() > 0);
		BufferedImage sheet = ImageIO.read(new File(cart, "P1_TEMPLATES_01.jpg"));
		// At 150 dpi, 297 × 150 / 25.4 ≈ 1753.94, which rounds to 1754, allowed to differ by 1
		// pixel.
		assertEquals(Math.round(297 * 150 / 25.4), sheet.getWidth(), 1);
		MaskTemplate mask = new MaskTemplate(saved);
		assertTrue(mask.load());
		assertEquals("Feliz 2025", ((TemplateElement) mask.getLayer(1).get(0)).getText());

		// Las plantillas quedan en la opción del editor
		ProductOption option = product.findOption("PX_TEMPLATES");
		assertNotNull(option);
		// The option records the saved prefix and a count of 1, matching the single template
		// saved.
		assertEquals("P1_TEMPLATES", option.getValueId());
		assertEquals(1, option.getTemplateCount());
	}

	@Test
	void refusesATemplateCroppedBeyondTheLimit(@TempDir Path dir) throws Exception {
		TemplatesView view = newView(dir.toFile());
		// Plantilla cuadrada de una sola foto apaisada 2:1: se recortaría un 100 %
		File template = new File(view.folder, "PX_TEMPLATES_01.template");
		// The template is written as Cp1252 with CRLF lines: a 100 × 100 mask with one image slot
		// covering all of it, paired with a 200 × 100 photo named after the template base and the
		// slot name.
		Files.write(template.toPath(), ("[MASK]\r\nMASK_TYPENAME=Cuadrada\r\nMASK_W=100\r\nMASK_H=100\r\n\r\n[IMAGE1]\r\n"
				+ "IMAGE1_NAME=Foto\r\nIMAGE1_X=0\r\nIMAGE1_Y=0\r\nIMAGE1_W=100\r\nIMAGE1_H=100\r\n").getBytes(Charset.forName("Cp1252")));
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(view.folder, "PX_TEMPLATES_01_Foto.jpg"));
		// Registered directly in templateFiles, with no onEnter, so only this hand-made template
		// is checked.
		view.templateFiles.add(template);
		view.setMaxCrop(20D);

		// Responde "No" al aviso de recorte
		AtomicInteger answered = new AtomicInteger();
		// Every 200 ms a search for a No button is queued on the FX thread; each No button found
		// increments the counter, and only the one that saw 0 is fired.
		Thread answer = new Thread(() -> {
			while (answered.get() == 0 && !Thread.currentThread().isInterrupted()) {
				Platform.runLater(() -> {
					for (Window w : new java.util.ArrayList<>(Window.getWindows())) {
						if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
							DialogPane pane = (DialogPane) w.getScene().getRoot();
							for (ButtonType type : pane.getButtonTypes()) {
								if (type.getButtonData() == ButtonData.NO && answered.getAndIncrement() == 0)
									((Button) pane.lookupButton(type)).fire();
							}
						}
					}
				});
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
		});
		// Daemon, so the thread cannot keep the JVM alive if it is never interrupted.
		answer.setDaemon(true);
		FxTestSupport.onFx(() -> { view.getPane(); return null; });
		answer.start();
		// canLeave(true) returns only after the warning is answered, so the answering thread is
		// started first.
		boolean left = FxTestSupport.onFx(() -> view.canLeave(true));
		answer.interrupt();

		// Exactly one No must have been seen; 0 means no warning appeared.
		assertEquals(1, answered.get(), "Se esperaba el aviso de recorte");
		assertFalse(left);
		assertFalse(view.cropAccepted);
		// A refused crop must leave nothing saved in the cart.
		assertFalse(new File(dir.toFile(), "orders/cart/P1_TEMPLATES_01.template").exists());
	}
}
