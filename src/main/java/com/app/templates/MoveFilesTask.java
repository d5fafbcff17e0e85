/*
 * Background task that moves edited option files from the editor's temp folder into its work
 * folder, then deletes older matching files there. The name filter is the product's option prefix
 * followed by IMAGE or TEXT. Non-pack products use a fixed PX_ prefix instead when a global label
 * is set. Moved files whose names start with PX_ are renamed using the next product index from the
 * order saved in the cart folder. The task returns true on success or false after any failure, and
 * closes the progress dialog in both cases.
 */
package com.app.templates;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;
import es.qualavex.ATLmanager.ATLmanager;
import javafx.concurrent.Task;

final class MoveFilesTask extends Task {

	private final FxProgressDialog progressDialog;
	
	private EditorView panel = null;
	
	MoveFilesTask(EditorView panel, FxProgressDialog progressDialog) {
		this.panel = panel;
		this.progressDialog = progressDialog;
	}

	private Boolean moveFiles() {
		boolean isOption = true;
		if (Product.getGlobalLabel() == "") {
			isOption = false;
		}
		
		File[] images = {};
		File[] copies = {};
		if (!isOption) {
			images = panel.tempDir.listFiles(f -> f.getName().matches(panel.product.getOptionPrefix() + "(IMAGE|TEXT)_.*"));
			copies = panel.workDir.listFiles(f -> f.getName().matches(panel.product.getOptionPrefix() + "(IMAGE|TEXT)_.*"));
		} else if (panel.product.isPackComponent()) {
			images = panel.tempDir.listFiles(f -> f.getName().matches(panel.product.getOptionPrefix() + "(IMAGE|TEXT)_.*"));
			copies = panel.workDir.listFiles(f -> f.getName().matches(panel.product.getOptionPrefix() + "(IMAGE|TEXT)_.*"));
		} else {
			images = panel.tempDir.listFiles(f -> f.getName().matches("PX_(IMAGE|TEXT)_.*"));
			copies = panel.workDir.listFiles(f -> f.getName().matches("PX_(IMAGE|TEXT)_.*"));
		}
		
		try {
			List movedNames = new ArrayList<>();
			
			final int _imagesLength = images.length;
			final int _copiesLength = copies.length;
			
			FxProgressDialog.runOnFxThread(() -> {
				updateMessage("Moviendo ficheros...");
			});
			
			// Buscar el índice actual de producto del pedido...
			File cartFolder = ATLmanager.getConfig().getCartFolder();
			ProductOrder order = new ProductOrder(panel.model);
			order.loadOrder(new File(cartFolder, order.getFileName()));
			// The next product index in the saved order, used below to rename PX_ files.
			int i = order.nextProductIndex();
			
			int n = 0;
			
			for (File image: images) {
				String name = image.getName();
				// Si nombre empieza por PX_...
				// Sustituir el nombre en base al contador PX
				if (name.matches("PX_.*")) {
					// Replaces everything before the first underscore with the index. For example,
					// PX_IMAGE_a.jpg with index 3 becomes P3_IMAGE_a.jpg.
					name = "P" + i + name.substring(name.indexOf("_"));
				}
				
				File target = new File(panel.workDir, name);
				
				// REPLACE_EXISTING lets a move overwrite a work file that has the same name.
				Files.move(image.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				
				movedNames.add(name);
				
				++n;
				final int moved = n;
				FxProgressDialog.runOnFxThread(() -> {
					updateProgress(moved, _imagesLength);
				});
			}

			FxProgressDialog.runOnFxThread(() -> {
				updateMessage("Limpiando ficheros obsoletos...");
			});
			
			FxProgressDialog.runOnFxThread(() -> {
				updateProgress(_copiesLength, _copiesLength);
			});
			
			// Borrar los ficheros anteriores de la carpeta de trabajo
			// ...salvo los que se acaban de mover
			for (File copy: copies) {
				// The copies array was listed before the move, so skipping names that were just
				// moved keeps the new files from being deleted.
				if (!movedNames.contains(copy.getName())) {
					Files.delete(copy.toPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	finally {
			// Cerrar la ventana progressBar
			progressDialog.closeIfShowing();
		}
		
		return true;
	}
	
	@Override
	protected Object call() {

		return moveFiles();
	}
}
