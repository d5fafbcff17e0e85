/*
 * Drives the account view, the cart, the catalogue and the old-order cleaner through JavaFX, using
 * settings written under a temporary folder. Sign-in tests run against a LabServer or an
 * unreachable SERVERS port, then read the results both from the view's labels and from
 * ATLmanager's shared AtlConfig and its INI file. The favourites test saves products with
 * SaveFavouriteTask and reloads them from the favourites folder. The maintenance test ages one
 * completed-order folder and waits for the cleaner both to delete it and to close its dialog.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.download.XmlDocument;
import com.ralrezo.MaskTemplate;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import es.qualavex.ATLmanager.OldOrdersCleaner;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import labserver.LabServer;

/**
 * Identificación en la cuenta, favoritos en el catálogo y borrado de pedidos antiguos.
 */
class AccountFavouritesMaintenanceTest {

	@Test
	void signInLeavesTheClientNameInTheProgramsSettings(@TempDir Path dir) throws Exception {
		LabServer server = LabServer.start(0, 0, dir.resolve("lab").toFile());
		try {
			// Points SERVERS at the LabServer's HTTP port, so login from the view reaches it.
			FxTestSupport.configIn(dir.toFile(), "localhost:" + server.getHttpPort());
			AccountView view = new AccountView(FxTestSupport.sampleOptions());
			Stage stage = FxTestSupport.onFx(() -> {
				Stage s = new Stage();
				s.setScene(new Scene(view.getPane(), 1000, 700));
				s.show();
				view.onEnter();
				return s;
			});
			// La comprobación inicial, sin usuario, termina antes de GUARDAR
			Label status = (Label) view.getPane().lookup("#account-validate-label");
			// The view checks the empty credentials on entry; the test waits for that check to end
			// before typing.
			MainWindowTest.waitFor(() -> "Usuario y/o contraseña NO VÁLIDOS".equals(status.getText()));
			// Una identificación nueva con una carpeta rechazada no guarda esa carpeta ni la deja en el programa
			Node[] fields = view.getPane().lookupAll(".account-client-text").toArray(new Node[0]);
			TextField folder = (TextField) view.getPane().lookup("#account-folder-text");
			// The refused path lies under the INI file itself, so no orders folder can be created
			// there.
			String oldFolder = ATLmanager.getConfig().getOrdersFolder(), refusedFolder = new File(ATLmanager.iniFile(), "orders").getPath();
			// Confirms with OK any dialog that canLeave opens until it is interrupted after the
			// second attempt.
			Thread accept = DialogsEditorsTest.answer(ButtonData.OK_DONE);
			boolean refused = FxTestSupport.onFx(() -> {
				((TextField) fields[0]).setText("000001");
				((TextField) fields[1]).setText("B12345678");
				folder.setText(refusedFolder);
				return view.canLeave(true);
			});
			assertFalse(refused);
			AtlConfig config = ATLmanager.getConfig();
			assertEquals(oldFolder, config.getOrdersFolder());
			// A refused folder must not reach the INI file, nor the config in memory.
			assertFalse(Files.readString(ATLmanager.iniFile().toPath()).contains(refusedFolder));

			// Tras la carpeta rechazada, una carpeta válida se guarda con el nombre que responde el laboratorio
			File other = new File(dir.toFile(), "other");
			// The same credentials with a creatable folder let the view close, and sign-in fills
			// the client name from the lab's reply.
			boolean left = FxTestSupport.onFx(() -> { folder.setText(other.getPath()); return view.canLeave(true); });
			accept.interrupt();
			assertTrue(left);
			assertEquals("Foto Estudio Demo", config.getClientName());
			assertTrue(config.isFullVersion());
			String ini = Files.readString(ATLmanager.iniFile().toPath());
			assertTrue(ini.contains("CLIENT_NAME=Foto Estudio Demo") && ini.contains("ORDERS_FOLDER=" + other.getPath()));

			// Una contraseña rechazada por VALIDAR y luego CANCELAR no cambia la configuración del programa
			FxTestSupport.onFx(() -> {
				((TextField) fields[1]).setText("X7654321Z");
				((Button) view.getPane().lookup("#account-validate-button")).fire();
				return null;
			});
			MainWindowTest.waitFor(() -> "Usuario y/o contraseña NO VÁLIDOS".equals(status.getText()));
			assertTrue(FxTestSupport.onFx(() -> view.canLeave(false)));
			// The saved password and the earlier validation stay as they were.
			assertEquals("B12345678", config.getUserPass());
			assertTrue(config.isFullVersion());

			FxTestSupport.onFx(() -> { stage.close(); return null; });
		} finally {
			server.stop();
		}
	}

	@Test
	void aCheckThatFailsStopsTheProgressAndSaysSo(@TempDir Path dir) throws Exception {
		// Un puerto mal escrito en SERVERS: la comprobación con el servidor termina en una excepción
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:99999");
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		AccountView view = new AccountView(FxTestSupport.sampleOptions());
		Stage stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(view.getPane(), 1000, 700));
			s.show();
			view.onEnter();
			((Button) view.getPane().lookup("#account-validate-button")).fire();
			return s;
		});
		// The progress indicator hides once the check has ended, whether it succeeded or not.
		MainWindowTest.waitFor(() -> !view.getPane().lookup("#account-validate-progress").isVisible());
		assertEquals("Error al comprobar los datos de usuario",
				FxTestSupport.onFx(() -> ((Label) view.getPane().lookup("#account-validate-label")).getText()));
		// After the error the view reports neither valid credentials nor a check in progress.
		assertFalse(view.isCredentialsValid() || view.isValidating());
		FxTestSupport.onFx(() -> { stage.close(); return null; });
	}

	@Test
	void favouriteSavedFromTheCartIsListedByTheCatalogue(@TempDir Path dir) throws Exception {
		// No LabServer is started for this test; SERVERS just points at port 1 on localhost.
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:1");
		XmlDocument options = FxTestSupport.sampleOptions();
		ProductOrder order = LabServerFlowTest.preparedOrder(config, options);
		FxTestSupport.startFx();
		CartView cart = new CartView(options);
		cart.setOrder(order);
		SaveFavouriteTask save = new SaveFavouriteTask(cart, (Product) order.getProducts().get(0));
		// Runs on the test thread, so get() returns the finished result at once.
		save.run();
		assertEquals(Boolean.TRUE, save.get());

		CatalogueView catalogue = new CatalogueView(options);
		String[] favourites = FxTestSupport.onFx(() -> {
			catalogue.getPane();
			catalogue.onEnter();
			TreeItem first = (TreeItem) ((TreeView) catalogue.getPane().lookup(".tree-view")).getRoot().getChildren().get(0);
			CatalogueItem category = (CatalogueItem) first.getValue();
			// Reads the first root category of the catalogue tree and the label of its first
			// child.
			return new String[] { category.getLabel(), ((CatalogueItem) category.getChildren().get(0)).getLabel() };
		});
		assertEquals("Favoritos", favourites[0]);
		assertEquals("Verano", favourites[1]);
		// De nuevo en la vista (ATRÁS, favorito borrado): una categoría elegida se atiende una sola vez
		int[] selections = new int[1];
		FxTestSupport.onFx(() -> {
			catalogue.onEnter();
			catalogue.setItemSelectionListener(item -> selections[0]++);
			TreeView tree = (TreeView) catalogue.getPane().lookup(".tree-view");
			// Entering the view a second time must not leave two listeners, so a single selection
			// counts once.
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(1));
			return null;
		});
		assertEquals(1, selections[0]);

		// Un calendario con la foto de su plantilla: el favorito guarda la foto y su plantilla se carga completa
		Product calendar = CartViewTest.addCalendar(order, options, order.getFolder());
		SaveFavouriteTask saveCalendar = new SaveFavouriteTask(cart, calendar);
		saveCalendar.run();
		assertEquals(Boolean.TRUE, saveCalendar.get());
		File favourite = new File(config.getFavsFolder(), "FAV01");
		// The template's photo is copied into the favourite under its own name.
		assertTrue(new File(favourite, "PX_TEMPLATES_01_Foto.jpg").isFile());
		ProductOrder reopened = new ProductOrder(options);
		assertTrue(reopened.loadOrderNamed(new File(favourite, "fav.lac")));
		Product saved = (Product) reopened.getProducts().get(0);
		assertTrue(((MaskTemplate) saved.findOption("PX_TEMPLATES").getTemplates().get(0)).isComplete());
	}

	@Test
	void cleaningOldOrdersEndsWithItsDialogClosed(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:1");
		// Completed orders older than 30 days are due for removal.
		config.setMaintenanceDays(30);
		File old = new File(config.getCompletedFolder(), "1000"), recent = new File(config.getCompletedFolder(), "1001");
		old.mkdirs();
		recent.mkdirs();
		// 60 days back is 5,184,000,000 ms, more than an int holds, hence the long literal.
		old.setLastModified(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);

		FxTestSupport.onFx(() -> { new OldOrdersCleaner().removeOldOrders(); return null; });
		// getWindows is a live list, so it is copied before streaming; the test ends only when the
		// folder is gone and the "Mantenimiento" window has closed.
		MainWindowTest.waitFor(() -> !old.exists() && new ArrayList<>(Window.getWindows()).stream()
				.noneMatch(w -> w instanceof Stage && "Mantenimiento".equals(((Stage) w).getTitle())));
		// The folder with the current date is left in place.
		assertTrue(recent.isDirectory());
	}
}
