/*
 * Checks the product model that is built from the lab options XML: products with their options,
 * editors and packs, order files that are written and read back, option conditions, validation
 * messages, and how repeated or inherited XML rules merge. Most tests use
 * FxTestSupport.sampleOptions as it is. Others use optionsWith, which edits the bundled
 * LabConfig.xml text by plain search-and-replace before parsing it. The last two tests cover mask
 * templates that are saved and reloaded, and the ImagePane viewport, which is driven inside
 * FxTestSupport.onFx.
 */
package com.ralrezo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.app.templates.FxTestSupport;
import com.app.templates.OptionLine;
import com.download.XmlDocument;

import javafx.geometry.Rectangle2D;

class ProductModelTest {

	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so sampleOptions is
	 * called once per test rather than once for the class.
	 */
	private final XmlDocument options = FxTestSupport.sampleOptions();

	@Test
	void sampleOptionsGiveProductsWithOptionsAndEditors() {
		Product print = new Product("PRINT", options);
		assertEquals("Copias fotográficas", print.getDescription());
		ProductOption size = print.findOption("SIZE");
		assertEquals(OptionType.COMBO, size.getType());
		assertEquals(2, size.getValueCount());
		assertEquals("SIZE_10x15", size.getDefaultKey());
		assertEquals(OptionType.TEXT, print.findOption("REFERENCE").getType());
		// getEditors returns elements that must be cast to ProductInfo; the first editor is
		// expected to be COPIES for PRINT and MODEL3D for MUG.
		assertEquals(EditorKind.COPIES, ((ProductInfo) print.getEditors().get(0)).getType());
		assertEquals(EditorKind.MODEL3D, ((ProductInfo) new Product("MUG", options).getEditors().get(0)).getType());
		assertTrue(new Product("PACK1", options).hasPack());
	}

	@Test
	void orderFileKeepsProductsAndValues(@TempDir Path dir) {
		ProductOrder order = new ProductOrder(options);
		Product print = new Product("PRINT", options);
		// The product takes the order's next product index as its category id before
		// addOrUpdateProduct stores it; the prefix test further down shows that this id is what
		// replaces the X in a PX_ option key.
		print.setCategoryId(order.nextProductIndex());
		print.setOptionValue("SIZE", "SIZE_13x18", options);
		print.setOptionValue("REFERENCE", "Mis fotos", options);
		order.addOrUpdateProduct(print);
		order.setClientReference("Pedido prueba");
		// The file name comes from the order itself, and the file sits in the JUnit temporary
		// directory, which JUnit deletes after the test.
		File lac = new File(dir.toFile(), order.getFileName());
		assertTrue(order.writeOrderFile(lac, new FieldValues()));

		// A fresh ProductOrder on the same options reads the file, so the asserts see only what
		// went through the written file.
		ProductOrder read = new ProductOrder(options);
		assertTrue(read.loadOrder(lac));
		assertEquals("Pedido prueba", read.getClientReference());
		Product back = (Product) read.getProducts().get(0);
		assertEquals("PRINT", back.getId());
		assertEquals("SIZE_13x18", back.getOptionValueText("SIZE"));
		assertEquals("Mis fotos", back.getOptionValueText("REFERENCE"));
	}

	@Test
	void conditionsAreEvaluatedOnTheOptionValues() throws Exception {
		Map<String, String> ctx = new HashMap<>();
		ctx.put("SIZE", "SIZE_13x18");
		// ctx holds only SIZE, so SURFACE is unset and !(SURFACE) is expected to be true: SIZE ==
		// 'SIZE_13x18' is true, && true gives true.
		assertTrue(OptionLine.evaluateCondition(ctx, "SIZE == 'SIZE_13x18' && !(SURFACE)"));
		// SIZE != 'SIZE_13x18' is false, and the regular expression 'SIZE_10.*' does not match
		// SIZE_13x18, so false || false gives false.
		assertFalse(OptionLine.evaluateCondition(ctx, "SIZE != 'SIZE_13x18' || SIZE =~ 'SIZE_10.*'"));
		// An unterminated quote and, on the next line, an unclosed parenthesis must both throw
		// rather than evaluate to false.
		assertThrows(Exception.class, () -> OptionLine.evaluateCondition(ctx, "SIZE == 'SIZE_13x18"));
		assertThrows(Exception.class, () -> OptionLine.evaluateCondition(ctx, "(SIZE == 'A'"));
	}

	@Test
	void incompleteProductSaysWhatIsPending() {
		Product print = new Product("PRINT", options);
		// Only SIZE gets a value: REFERENCE stays empty and the Fotos editing step is never done,
		// so the ready message must name both pending items.
		print.findOption("SIZE").setValue("SIZE_10x15");
		assertFalse(print.validate());
		String message = print.getReadyMessage();
		assertTrue(message.contains("'REFERENCE' pendiente de completar"), message);
		assertTrue(message.contains("Pendente el paso de edición: 'Fotos'"), message);
	}

	// Opciones de ejemplo con cambios: cada par es el texto que se busca y el que lo sustituye
	private static XmlDocument optionsWith(String... edits) throws Exception {
		// The resource is looked up through FxTestSupport.class with an absolute path, so it
		// resolves from the classpath root; the text is decoded and later re-encoded as UTF-8.
		String xml = new String(FxTestSupport.class.getResourceAsStream("/com/digitalatl/atlmanager/LabConfig.xml").readAllBytes(), StandardCharsets.UTF_8);
		// Edits are taken in pairs of search text and replacement; an odd count makes edits[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < edits.length; i += 2) {
			// Each search text must be present, so a changed sample file fails here instead of
			// silently leaving the document unedited; String.replace changes every occurrence.
			assertTrue(xml.contains(edits[i]), edits[i]);
			xml = xml.replace(edits[i], edits[i + 1]);
		}
		XmlDocument doc = new XmlDocument();
		assertTrue(doc.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return doc;
	}

	@Test
	void redeclaredNeededOptionsAndFiltersKeepTheirChanges() throws Exception {
		// Each edit adds a second declaration with the same id that carries only one attribute: F1
		// gains exclude and REFERENCE gains hide.
		XmlDocument xml = optionsWith(
				"<OptionFilter id=\"F1\" defaultValue=\"SIZE_10x15\"/>",
				"<OptionFilter id=\"F1\" defaultValue=\"SIZE_10x15\"/><OptionFilter id=\"F1\" exclude=\"SIZE_13x18\"/>",
				"<NeededOption id=\"REFERENCE\"/>", "<NeededOption id=\"REFERENCE\"/><NeededOption id=\"REFERENCE\" hide=\"true\"/>");
		Product print = new Product("PRINT", xml);
		// F1 is reached through the needed option SIZE; the asserts expect the second F1 to merge
		// into the first, keeping defaultValue SIZE_10x15 and adding exclude SIZE_13x18.
		OptionFilter filter = (OptionFilter) NeededOption.findById("SIZE", print.getNeededOptions()).getFilters().get(0);
		assertEquals("SIZE_13x18", filter.getExclude());
		assertEquals("SIZE_10x15", filter.getDefaultValue());
		ProductOption reference = print.findOption("REFERENCE");
		// bindNeededOption must find REFERENCE among the needed options; only then is the hide
		// from the second declaration expected to show on the option.
		assertTrue(print.bindNeededOption(reference));
		assertTrue(reference.isHidden());
	}

	@Test
	void attributeWithoutGroupTakesTheFirstTextureAndItsDescription() throws Exception {
		// The attribute's value becomes WHITE. After refresh it is expected to be replaced by
		// COLOR_WHITE, the first texture, together with that texture's description.
		XmlDocument xml = optionsWith("<Attribute id=\"HANDLE\" value=\"COLOR_WHITE\"/>", "<Attribute id=\"HANDLE\" value=\"WHITE\"/>");
		Product mug = new Product("MUG", xml);
		ProductAttribute handle = mug.findAttribute("HANDLE");
		handle.refresh(xml, mug); // como OptionsView tras cada cambio
		assertEquals("COLOR_WHITE", handle.getValue());
		assertEquals("Blanco", handle.getTextureDescription());
	}

	@Test
	void complementInheritsEveryRuleOfItsClass() throws Exception {
		// Adds a BODY attribute to MUG and a BOX complement class that includes PRINT. BOX
		// inherits HANDLE and BODY through two separate InheritAttributes entries with the same
		// parent, copies COLOR with dstValue COLOR_BLUE, and hides REFERENCE through an override.
		XmlDocument xml = optionsWith("<Attributes><Attribute id=\"HANDLE\" value=\"COLOR_WHITE\"/></Attributes>",
				"<Attributes><Attribute id=\"HANDLE\" value=\"COLOR_WHITE\"/><Attribute id=\"BODY\" value=\"COLOR_RED\"/></Attributes>"
				+ "<Complements><ProductClass id=\"BOX\" description=\"Caja\"><IncludedProducts><IncludedProductsCondition include=\"PRINT\"/></IncludedProducts>"
				+ "<Inheritance><InheritAttributes parentId=\"MUG\" attribs=\"HANDLE\"/><InheritAttributes parentId=\"MUG\" attribs=\"BODY\"/>"
				+ "<InheritOptions parentId=\"MUG\"><InheritedOptionsFilter srcOption=\"COLOR\" dstOption=\"COLOR\" dstValue=\"COLOR_BLUE\"/></InheritOptions>"
				+ "</Inheritance><Overrides><OptionsOverride><NeededOption id=\"REFERENCE\" hide=\"true\"/></OptionsOverride></Overrides>"
				+ "</ProductClass></Complements>");
		Product mug = new Product("MUG", xml);
		mug.setOptionValue("COLOR", "COLOR_WHITE", xml);
		Product print = new Product("PRINT", xml);
		print.setProductClassWithDefault(mug.getComplements().get(0), mug); // como CartView al añadir el complemento
		// Both inherited attributes must reach the extra fields, so the second InheritAttributes
		// entry for MUG must not replace the first.
		assertEquals("COLOR_WHITE", print.getExtraFields().get("HANDLE"));
		assertEquals("COLOR_RED", print.getExtraFields().get("BODY"));
		// MUG's COLOR is COLOR_WHITE, but the inheritance filter's dstValue COLOR_BLUE is what
		// PRINT's editor is expected to receive.
		assertEquals("COLOR_BLUE", print.getEditorProperty("COLOR"));
		ProductOption reference = print.findOption("REFERENCE");
		assertTrue(print.bindNeededOption(reference));
		assertTrue(reference.isHidden()); // la clase oculta una opción que el producto ya tenía
	}

	@Test
	void newPrefixKeepsTheValueAndLabelOfTheOption() throws Exception {
		// PX_COPIES gets a single value whose id equals the option id, with its own value SUELTAS
		// and description.
		XmlDocument xml = optionsWith("<ProductOption id=\"PX_COPIES\" description=\"Fotos\" type=\"COMBO\"/>",
				"<ProductOption id=\"PX_COPIES\" description=\"Fotos\" type=\"COMBO\"><ProductOptionValue id=\"PX_COPIES\" description=\"Fotos sueltas\" value=\"SUELTAS\"/></ProductOption>");
		Product print = new Product("PRINT", xml);
		print.setCategoryId(2);
		print.setOptionValue("PX_COPIES", "PX_COPIES", xml);
		// With category id 2, the key PX_COPIES is expected to become P2_COPIES, while the value
		// and display text stay those of the original option value.
		print.applyOptionPrefix();
		OptionValue value = print.findOption("PX_COPIES").getOptionValue();
		assertEquals("P2_COPIES", value.getKey());
		assertEquals("SUELTAS", value.getValue());
		assertEquals("Fotos sueltas", value.getDisplayText());
	}

	@Test
	void templateKeepsTextFlagsAndHolidayColoursWhenSaved(@TempDir Path dir) throws Exception {
		File file = new File(dir.toFile(), "P1_TEMPLATES_01.template");
		// Written as ISO-8859-1 with CRLF line ends. TEXT1_COLOR=10,20,30 should come back as
		// third = 30, HOLYDAY_COLOR_FG=200,0,0 as error colour first = 200, and
		// HOLYDAY_COLOR_BG=0,0,200 as highlight fill third = 200.
		Files.write(file.toPath(), ("[MASK]\r\nMASK_W=100\r\nMASK_H=100\r\n\r\n[TEXT1]\r\nTEXT1_NAME=Titulo\r\nTEXT1_FONT=Arial\r\n"
				+ "TEXT1_SIZE=20\r\nTEXT1_COLOR=10,20,30\r\nTEXT1_FIXEDFONT=true\r\nTEXT1_FIXEDCOLOR=true\r\nTEXT1_TEXT=Hola\r\n\r\n"
				+ "[CALENDAR_MONTH1]\r\nHOLYDAY_COLOR_FG=200,0,0\r\nHOLYDAY_COLOR_BG=0,0,200\r\n").getBytes(StandardCharsets.ISO_8859_1));
		MaskTemplate template = new MaskTemplate(file);
		assertTrue(template.load());
		assertTrue(template.save(file)); // como TemplatesView al dejar la plantilla
		// The template is loaded again after saving, so every assert checks what save wrote rather
		// than the first load.
		assertTrue(template.load());
		TemplateElement text = (TemplateElement) template.getLayer(1).get(0);
		assertEquals("Arial", text.getFillStyle().getName());
		assertEquals(30, text.getColor().third);
		// With both TEXT1_FIXEDFONT and TEXT1_FIXEDCOLOR set to true, the reloaded text element is
		// expected to report shrink and multiline.
		assertTrue(text.isShrink());
		assertTrue(text.isMultiline());
		TemplateElement month = (TemplateElement) template.getLayer(5).get(0);
		assertEquals(200, month.getErrorColor().first);
		assertEquals(200, month.getHighlightFill().third);
	}

	@Test
	void imagePaneLaysOutEachNewImageInItsOwnBox(@TempDir Path dir) throws Exception {
		// Two valid 400x200 JPEGs and one text file with a .jpg name, which loadImage must refuse.
		File wide = new File(dir.toFile(), "wide.jpg"), other = new File(dir.toFile(), "other.jpg"), bad = new File(dir.toFile(), "bad.jpg");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", wide);
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", other);
		Files.write(bad.toPath(), "no es una foto".getBytes(StandardCharsets.UTF_8));
		// The pane is built and used only inside FxTestSupport.onFx; the results come out as a
		// double array, and the asserts run outside.
		double[] shapes = FxTestSupport.onFx(() -> {
			ImagePane pane = new ImagePane(200, 100);
			pane.loadImage(wide, true);
			pane.setRotation(90); // "Rotar a la derecha"
			boolean loaded = pane.loadImage(other, true); // otra foto, sin giro
			// The viewport is read right after the second image is loaded; a 2.0 ratio means the
			// earlier 90° rotation was not carried over to the new image.
			Rectangle2D afterLoad = pane.getOriginalViewport();
			// The refused load must leave the second image in place, so the next rotation still
			// applies to it.
			boolean refused = !pane.loadImage(bad, true);
			pane.setRotation(90);
			Rectangle2D afterRotation = pane.getOriginalViewport();
			// Both load results are packed into the first slot as 1 or 0 because the lambda
			// returns doubles only.
			return new double[] { loaded && refused ? 1 : 0, afterLoad.getWidth() / afterLoad.getHeight(), afterRotation.getWidth() / afterRotation.getHeight() };
		});
		assertEquals(1, shapes[0]);
		assertEquals(2.0, shapes[1], 0.01); // caja apaisada de 200x100
		assertEquals(0.5, shapes[2], 0.01); // girada, con la foto que sigue a la vista
	}
}
