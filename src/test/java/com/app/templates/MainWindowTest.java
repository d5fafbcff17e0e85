/*
 * Starts the whole application on the JavaFX thread from a config saved in a temporary folder,
 * waits for the catalogue, opens a product's options with a simulated click and returns with
 * ATRÁS. A second test raises a confirmation alert from a non-FX thread while a helper thread
 * presses its YES button, and checks that the caller receives that button. waitFor polls a
 * condition on the FX thread and closeOtherWindows closes extra stages; OrderReferenceTest and
 * ReopenEditorsTest also call waitFor.
 */
package com.app.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * El programa arranca con el fichero de opciones de ejemplo, muestra el catálogo y navega a las opciones.
 */
class MainWindowTest {

	// Espera a que la condición se cumpla en el hilo de JavaFX
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Up to 200 polls with 100 ms pauses give a condition about 20 seconds, plus the time of
		// each FX round trip, before the test fails.
		for (int i = 0; i < 200; i++) {
			if (FxTestSupport.onFx(condition))
				return;
			Thread.sleep(100);
		}
		// fail throws, so reaching this line ends the test with the message.
		fail("La condición no se cumplió a tiempo");
	}

	@Test
	void startsOnTheCatalogueAndOpensAProductsOptions(@TempDir Path dir) throws Exception {
		AtlConfig config = FxTestSupport.configIn(dir.toFile(), "localhost:1");
		config.setUserCode("000001");
		config.setUserPass("B12345678");
		config.setDisableFirstOrderMessage(true);
		// The config is saved to the path from ATLmanager.iniFile() before start() runs, so the
		// user code, password and first-order flag are already on disk when the application
		// starts.
		config.saveConfig(ATLmanager.iniFile());

		// The stage has to be created and started on the FX thread; onFx hands it back to the test
		// thread.
		Stage stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			new ATLmanager().start(s);
			return s;
		});
		BorderPane root = (BorderPane) stage.getScene().getRoot();
		// The null check comes first because the centre may not be set yet while startup is still
		// running.
		waitFor(() -> root.getCenter() != null && "catalogue-main-pane".equals(root.getCenter().getId()));
		assertTrue(stage.isShowing());
		assertTrue(Dialogs.isOptionsLoaded());
		// The catalogue node is kept so later waits can compare it by identity with the current
		// centre to detect navigation.
		Node catalogue = FxTestSupport.onFx(() -> root.getCenter());

		// Se elige el producto de la categoría "Copias"
		FxTestSupport.onFx(() -> {
			javafx.scene.control.TreeView tree = (javafx.scene.control.TreeView) catalogue.lookup(".tree-view");
			// Selects the first child of the tree's root, which the comment above takes to be the
			// "Copias" category.
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0));
			return null;
		});
		// Items appear after the selection, so the test waits here before itemNamed is used
		// without a null check.
		waitFor(() -> itemNamed(catalogue, "Copias fotográficas") != null);
		FxTestSupport.onFx(() -> {
			Node item = itemNamed(catalogue, "Copias fotográficas");
			// Builds one primary click, with click count 1, the primary-down and synthesized flags
			// set and no pick result, and fires it directly at the item's picture node.
			javafx.event.Event.fireEvent(item.lookup(".catalogue-item-picture"), new MouseEvent(MouseEvent.MOUSE_CLICKED,
					0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		// Both checks are needed: the centre may change before the new view contains
		// #product-title.
		waitFor(() -> root.getCenter() != catalogue && root.getCenter().lookup("#product-title") != null);
		assertEquals("Copias fotográficas", FxTestSupport.onFx(() -> ((Label) root.getCenter().lookup("#product-title")).getText()));

		// ATRÁS vuelve al catálogo
		FxTestSupport.onFx(() -> {
			// The bottom bar can hold several buttons; only a visible one labelled ATRÁS is
			// chosen, and get() throws NoSuchElementException if there is none.
			Button back = (Button) root.getBottom().lookupAll(".button").stream()
					.filter(n -> "ATRÁS".equals(((Button) n).getText()) && n.isVisible()).findFirst().get();
			back.fire();
			return null;
		});
		// Identity comparison: going back must show the same catalogue instance, not a rebuilt
		// one.
		waitFor(() -> root.getCenter() == catalogue);
		FxTestSupport.onFx(() -> { closeOtherWindows(stage); stage.close(); return null; });
	}

	// Ficha del catálogo con ese nombre
	private static Node itemNamed(Node catalogue, String name) {
		// Returns the first catalogue-item whose name label equals name exactly, or null, which
		// the waits treat as not ready yet.
		for (Node item : catalogue.lookupAll(".catalogue-item"))
			for (Node label : item.lookupAll(".catalogue-item-name"))
				if (name.equals(((Label) label).getText()))
					return item;
		return null;
	}

	static void closeOtherWindows(Stage main) {
		// The window list is copied to an array because closing a stage changes it during the
		// loop; with main null every Stage is closed.
		for (Window w : Window.getWindows().toArray(new Window[0]))
			if (w != main && w instanceof Stage)
				((Stage) w).close();
	}

	@Test
	void confirmationYesIsSeenByItsCaller() throws Exception {
		FxTestSupport.startFx();
		// Pulsa el botón SÍ de la alerta en cuanto se muestra
		Thread presser = new Thread(() -> {
			try {
				// Checks every 100 ms for up to 100 rounds, about 10 seconds, before the thread
				// gives up.
				for (int i = 0; i < 100; i++) {
					Thread.sleep(100);
					boolean pressed = FxTestSupport.onFx(() -> {
						for (Window w : Window.getWindows()) {
							Node pane = w.getScene() != null ? w.getScene().getRoot() : null;
							// A window counts as a dialog when its scene root is a DialogPane; the
							// first YES button found is fired, and the search stops.
							if (pane instanceof DialogPane) {
								DialogPane dp = (DialogPane) pane;
								for (ButtonType bt : dp.getButtonTypes())
									if (bt.getButtonData() == ButtonData.YES) {
										((Button) dp.lookupButton(bt)).fire();
										return true;
									}
							}
						}
						return false;
					});
					if (pressed)
						return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		presser.start();
		// Desde un hilo de trabajo, como lo hacen las tareas
		Optional<ButtonType> result = Dialogs.showAlert(Alert.AlertType.CONFIRMATION, "Prueba", "¿Seguro?", "Contenido");
		// The test joins the presser before asserting, so it has finished and any exception it
		// caught has been printed.
		presser.join();
		assertTrue(result.isPresent());
		assertEquals(ButtonData.YES, result.get().getButtonData());
	}
}
