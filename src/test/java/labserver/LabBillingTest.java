package labserver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reglas de facturación del sustituto del servidor del laboratorio. */
class LabBillingTest {

	private static final Map<String, String> PRICES = Map.of("PRINT", "0.35", "MUG", "9.95", "DELIVERY", "0");

	@Test
	void printWithCopiesIsBilledUnitsTimesCopies() {
		String lac = "[Products]\n1=PRINT\n[P1_Options]\nUNITS=2\nPX_COPIES=P1_COPIES\n"
				+ "[Files<P1_COPIES>]\n1_NAME=P1_COPIES_a.jpg\n1_COPIES=3\n2_NAME=P1_COPIES_b.jpg\n2_COPIES=2\n";
		LabBilling.Bill bill = LabBilling.compute(lac, PRICES);
		assertTrue(bill.xml().contains("<Quantity>10</Quantity>"), bill.xml());
		assertEquals("4.24", bill.total().toPlainString()); // 10 x 0.35 + 21 % IVA
	}

	@Test
	void complementKeepsItsOwnPriceRow() {
		String lac = "[Products]\n1=PRINT\n2=MUG\n[P1_Options]\nUNITS=1\n"
				+ "[P2_Options]\nPARENT=1\nPRODUCT_CLASS=ALBUM\nUNITS=1\n";
		String xml = LabBilling.compute(lac, PRICES).xml();
		assertTrue(xml.contains("<Line productIndex=\"2\"><Code>MUG</Code>"), xml);
		// la misma taza, contenido del pack 1, va a la fila del pack
		assertTrue(LabBilling.compute(lac + "[P1_Contents]\nGIFT=2\n", PRICES).xml()
				.contains("<Line productIndex=\"2\" packIndex=\"1\">"));
	}
}
