/*
 * Background task that syncs the copies view's work folder with its current thumbnails and
 * rebuilds the owner's copies list from them. It first deletes the work file of each old list
 * entry that no longer has a thumbnail. Then, for each thumbnail in panel order, it copies the
 * image into the work folder under a prefixed name and records its path, copies, rotation, crop
 * frame and borders. A failed copy or a zero-length work file stores an error message on the
 * owner, closes the dialog and ends the save.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import com.fx.thumbnail.FxProgressDialog;
import com.fx.thumbnail.Thumbnail;
import com.ralrezo.OptionFile;
import com.ralrezo.ProductOrder;
import javafx.concurrent.Task;

final class SaveImagesTask extends Task {
	private final FxProgressDialog progressDialog;
	
	private CopiesView owner = null;
	
	SaveImagesTask(CopiesView owner, FxProgressDialog progressDialog) {
		this.owner = owner;
		this.progressDialog = progressDialog;
	}

	private Boolean saveAll() {
		
		// Eliminar los ficheros obsoletos
		if (owner.copiesList != null) {
			FxProgressDialog.runOnFxThread(() -> {
				updateMessage("Limpiando ficheros obsoletos...");
			});

			for (OptionFile item: owner.copiesList) {
				File imageFile = new File(item.getName());
				
				Thumbnail thumbnail = CopiesView.findThumbnailFor(owner, imageFile);
				if (thumbnail == null) {
					File workFile = new File(owner.workFolder, imageFile.getName());
					try {
						if (ATLmanager.debugMode)
							System.out.println(">> DEBUG >> Eliminando fichero: " + workFile.getAbsolutePath());
			            // A failed delete is only logged, so the rest of the cleanup and the save
			            // still run.
			            Files.delete(workFile.toPath());
			        } catch (IOException ex) {
			            ex.printStackTrace();
			        }
				}
			}
		}
		
		FxProgressDialog.runOnFxThread(() -> {
			updateMessage("Guardando imágenes...");
		});

		// The list is replaced before the loop. The progress update below reads the list's size
		// when the FX thread runs it and takes that as the count saved so far.
		owner.copiesList = new ArrayList<>();
		
		Iterator it = owner.thumbnailsPanel.getChildren().iterator();
		while (it.hasNext()) {
			Thumbnail thumbnail = (Thumbnail) it.next();
			File imageFile = thumbnail.getFile();
			
			FxProgressDialog.runOnFxThread(() -> {
				updateProgress(owner.copiesList.size(), owner.thumbnailsPanel.getChildren().size());
			});

			String fileName = null;
			
			// Si es un pack...
			if (imageFile.getPath().contains("FAV")) {
				// Obtener el índice 
				File cartFolder = ATLmanager.getConfig().getCartFolder();
				ProductOrder order = new ProductOrder(owner.model);
				order.loadOrder(new File(cartFolder, order.getFileName()));
				
				int j = order.nextProductIndex();
				
				// Si es una foto
				String photoName = "";
				// For PX_FILES_a.jpg, both leading parts are stripped and the photo name becomes
				// a.jpg.
				if (imageFile.getName().matches("PX_(FILES|COPIES)_.*")) {
					// La entrada debe sustiruir las dos primeras partes: PX_{FILE|COPY}
					photoName = imageFile.getName().substring(imageFile.getName().indexOf("_") + 1);
					if (photoName.matches("(FILES|COPIES)_.*")) {
						photoName = photoName.substring(photoName.indexOf("_") + 1);
					}
				}
				
				// With prefix PX_FOO and index 2, the prefix becomes P2_FOO and the file becomes
				// P2_FOO_a.jpg. The owner's prefix is overwritten, so later thumbnails start from
				// the new value.
				int si = owner.prefix.indexOf("_");
				owner.prefix = "P" + j + owner.prefix.substring(si);
				fileName = owner.prefix + "_" + photoName;
			} else {
				// Usar el nombre actual del fichero
				fileName = owner.prefix + "_" + thumbnail.getName();
			}

			File workFile = new File(owner.workFolder, fileName);

			if (!workFile.exists() || (imageFile.lastModified() != workFile.lastModified())) {
				try {
					if (ATLmanager.debugMode)
						System.out.println(">> DEBUG >> Copiando fichero: " + imageFile.getAbsolutePath() +
								" a " + workFile.getAbsolutePath());
					Files.copy(imageFile.toPath(), workFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					ex.printStackTrace();
					owner.errorMessage = "Error al copiar " + imageFile.getName();
					progressDialog.closeIfShowing();
					return null;
				}
			}

			// This check runs even when no copy was made, so an existing empty work file also
			// stops the save.
			if (workFile.length() == 0) {
				owner.errorMessage = imageFile.getName() + " (Tamaño 0 KB).";
				progressDialog.closeIfShowing();
				return null;
			}

			OptionFile imageItem = new OptionFile();
			imageItem.setName(workFile.getAbsolutePath());
			imageItem.setCopies(thumbnail.getCopies());
			imageItem.setAngle(thumbnail.getRotation());
			imageItem.setFrame(thumbnail.getCropFrame());
			imageItem.setBorders(CopiesView.getBorderFor(owner, thumbnail));
			
			owner.copiesList.add(imageItem);
		}

		progressDialog.closeIfShowing();

		return null;
	}
	
	@Override
	protected Object call() {

		return saveAll();
	}
}
