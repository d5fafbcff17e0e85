package es.qualavex.ATLmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlConfigTest {

	@Test
	void settingsSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
		AtlConfig config = new AtlConfig();
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		config.setOrdersFolder(new File(dir.toFile(), "orders").getAbsolutePath());
		config.setMaintenanceDays(30);
		config.setFtpMode(1);
		config.setDisableFinishMessage(true);
		File ini = new File(dir.toFile(), "ATLmanager.ini");
		assertTrue(config.saveConfig(ini));

		AtlConfig read = new AtlConfig();
		read.load(ini);
		assertEquals("000001", read.getUserCode());
		assertEquals("B12345678", read.getPassword());
		assertEquals(30, read.getMaintenanceDays());
		assertEquals(1, read.getFtpMode());
		assertTrue(read.isFinishMessageDisabled());
		assertFalse(read.isDisableFirstOrderMessage());
		assertEquals(new File(dir.toFile(), "orders/preparing"), read.getPreparingFolder());
		assertTrue(read.validateOrdersFolder());
		assertTrue(read.getCartFolder().isDirectory());
	}
}
