package com.ralrezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.app.templates.FxTestSupport;
import com.app.templates.OptionLine;
import com.download.XmlDocument;

class ProductModelTest {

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
		assertEquals(EditorKind.COPIES, ((ProductInfo) print.getEditors().get(0)).getType());
		assertEquals(EditorKind.MODEL3D, ((ProductInfo) new Product("MUG", options).getEditors().get(0)).getType());
		assertTrue(new Product("PACK1", options).hasPack());
	}

	@Test
	void orderFileKeepsProductsAndValues(@TempDir Path dir) {
		ProductOrder order = new ProductOrder(options);
		Product print = new Product("PRINT", options);
		print.setCategoryId(order.nextProductIndex());
		print.setOptionValue("SIZE", "SIZE_13x18", options);
		print.setOptionValue("REFERENCE", "Mis fotos", options);
		order.addOrUpdateProduct(print);
		order.setClientReference("Pedido prueba");
		File lac = new File(dir.toFile(), order.getFileName());
		assertTrue(order.writeOrderFile(lac, new FieldValues()));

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
		assertTrue(OptionLine.evaluateCondition(ctx, "SIZE == 'SIZE_13x18' && !(SURFACE)"));
		assertFalse(OptionLine.evaluateCondition(ctx, "SIZE != 'SIZE_13x18' || SIZE =~ 'SIZE_10.*'"));
		assertThrows(Exception.class, () -> OptionLine.evaluateCondition(ctx, "SIZE == 'SIZE_13x18"));
		assertThrows(Exception.class, () -> OptionLine.evaluateCondition(ctx, "(SIZE == 'A'"));
	}

	@Test
	void incompleteProductSaysWhatIsPending() {
		Product print = new Product("PRINT", options);
		print.findOption("SIZE").setValue("SIZE_10x15");
		assertFalse(print.validate());
		String message = print.getReadyMessage();
		assertTrue(message.contains("'REFERENCE' pendiente de completar"), message);
		assertTrue(message.contains("Pendente el paso de edición: 'Fotos'"), message);
	}
}
