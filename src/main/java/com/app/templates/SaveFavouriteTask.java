/*
 * A background task that saves a product as a favourite. It creates the next free FAVnn folder,
 * builds an order holding the product and its pack contents, and copies every file from their
 * option maps into the folder. It then has the cart view rename the files and writes the products
 * to fav.lac. The cart view's favouriteSaving flag is set while it runs, and a failed copy or save
 * deletes the new folder and returns false.
 */
package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javafx.concurrent.Task;

import com.download.FileUtils;
import com.ralrezo.Product;
import com.ralrezo.ProductClass;
import com.ralrezo.ProductOrder;

final class SaveFavouriteTask extends Task {
	private CartView app;
	private final Product product;
	
	SaveFavouriteTask(final CartView app, final Product product) {
		this.app = app;
		this.product = product;
	}
	
	private Boolean saveFavourite () {
		try {
			this.app.favouriteSaving = true;
			
			//Comprobamos la carpeta donde se guarda el favorito
			this.updateMessage("Preparando carpetas...");
			this.updateProgress(0, 0);
			
			int favFolderIndex = 0;
			
			//Comprobamos la carpeta de favoritos existe
			if ( !ATLmanager.getConfig().getFavsFolder().exists() ) {
				// mkdirs creates any missing parent folders, so the single-level mkdir of the
				// FAVnn folder below has a parent to work in.
				ATLmanager.getConfig().getFavsFolder().mkdirs();
			}
			
			//Buscamos un id de carpeta válido
			File currentFavFolder = new File(ATLmanager.getConfig().getFavsFolder(), "FAV" + String.format("%02d", favFolderIndex));
			// Folders are numbered upward from FAV00 with at least two digits. If FAV00 and FAV01
			// exist, the loop stops at FAV02; past 99 the number simply widens, as in FAV100.
			while (currentFavFolder.exists()) {
				favFolderIndex++;
				currentFavFolder = new File(ATLmanager.getConfig().getFavsFolder(), "FAV" + String.format("%02d", favFolderIndex));
			}
			
			//Creamos la carpeta
			if ( !currentFavFolder.mkdir() ) {
				System.err.println("[CartView.saveFavouriteProduct()] No se ha podido crear carpeta para el producto favorito en " + currentFavFolder.getAbsolutePath());
				return false;
			}
			
			this.updateMessage("Guardando favorito...");
			
			//Guardamos los ficheros
			ProductOrder favouriteOrder = new ProductOrder(this.app.model);
            favouriteOrder.addOrUpdateProduct(this.product);
			ProductOrder originOrder = this.app.order;
			// Each pack product's map is merged into the main product's map; putAll overwrites
			// entries that share an option key, so the pack product's files win for that key.
			Map productOptionMap = ProductOrder.getProductOptionMap(this.product);
			
			if ( this.product.hasPack() ) {
				for (ProductClass productClass : this.product.packContents.keySet()) {
					Product packProduct = this.product.packContents.get(productClass);
					// Pack classes with no product assigned are skipped.
					if (packProduct == null) continue;
					
					favouriteOrder.addOrUpdateProduct(packProduct);
					productOptionMap.putAll(ProductOrder.getProductOptionMap(packProduct));
				}
			}
			
			//Copiamos los ficheros a la nueva carpeta
			File copyFile;
			File originFile;
			Iterator iterator = productOptionMap.keySet().iterator();
			while (iterator.hasNext()) {
				String optionKey = (String) iterator.next();
				ArrayList productFiles = (ArrayList) productOptionMap.get(optionKey);
				Iterator fileIterator = productFiles.iterator();
				
				while (fileIterator.hasNext()) {
					originFile = (File) fileIterator.next();
					// Null file entries are skipped. Copies keep only the file name, so files from
					// different places that share a name go to the same target in the folder.
					if (originFile == null) continue;
					copyFile = new File(currentFavFolder, originFile.getName());
					if ( !FileUtils.copyFileOrFail(originFile, copyFile, true) ) {
						System.err.println("[CartView.saveFavouriteProduct()] Error al guardar el fichero " + originFile.getAbsolutePath());
						FileUtils.deleteFolder(currentFavFolder, true);
						return false;
					}
				}
			}
			
			//Guardamos las imágenes del producto en la carpeta
			this.app.renameFilesWithPxPrefix(currentFavFolder);
			
			//Guardamos el LAC
			File saveFile = new File(currentFavFolder, "fav.lac");
			// On failure the whole folder is deleted with true, as after a failed copy, so no
			// partial favourite remains.
			if ( !favouriteOrder.saveProductsFile(saveFile) ) {
				System.err.println("[CartView.saveFavouriteProduct()] No se ha podido guardar el producto " + this.product.getDescription() + " como favorito en " + currentFavFolder.getAbsolutePath());
				FileUtils.deleteFolder(currentFavFolder, true);
				return false;
			}
			
			return true;
		}
		catch (Exception ex) {
			// Any exception is logged and turned into false.
			System.err.println("[CartView.saveFavouriteProduct()] Excepción: " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		finally {
			// Resetting the flag in finally clears it after a success, an early return or an
			// exception alike.
			this.app.favouriteSaving = false;
		}	
	}

	@Override
	protected Object call() {
		return saveFavourite();
	}
}
