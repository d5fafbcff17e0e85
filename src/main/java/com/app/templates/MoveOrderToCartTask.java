/*
 * A background task that moves a saved order's files into the cart folder and makes that order
 * current. It clears the cart folder, copies each order file while reporting progress, and deletes
 * the order folder. It then replaces the current order in Dialogs with a fresh one loaded from the
 * copied file and marks it as in the cart. Any failure returns false.
 */
package com.app.templates;

import java.io.File;

import javafx.concurrent.Task;

import com.download.FileUtils;
import com.ralrezo.ProductOrder;

final class MoveOrderToCartTask extends Task {	
	private Dialogs app;
	private final File cartDir;
	private final File orderDir;
	private final ProductOrder order;
	
	MoveOrderToCartTask(final Dialogs app, final File cartDir, final File orderDir, final ProductOrder order) {
		this.app = app;
		this.cartDir = cartDir;
        this.orderDir = orderDir;
		this.order = order;
	}
	@Override
	protected Object call() {
		//Comprobamos carpeta del carrito
		this.updateMessage("Comprobando carpeta...");
		this.updateProgress(0, 0);
		// The cart folder is cleared with false here, while the order folder below is deleted with
		// true; if clearing fails, the task stops before any file is copied.
		if ( !FileUtils.deleteFolder(this.cartDir, false) ) {
			System.err.println("Error al acceder a la carpeta del carrito (" + this.cartDir.getAbsolutePath() + ")");
			return false;
		}
		
		//Movemos ficheros
		this.updateMessage("Moviendo archivos a carrito...");
		String[] files = this.orderDir.list();
		// The total counts every file plus two extra steps, the folder deletion and the state
		// update. For example, 3 files give 5 steps: progress reaches 3/5 after the copies, then
		// 4/5 and 5/5.
		int totalFiles = files.length + 2;
		int currentFile = 0;
		for (String filePath : files) {
			File oldPath = new File (this.orderDir, filePath);
			File newPath = new File (this.cartDir, filePath);
			if ( !FileUtils.copyFileOrFail(oldPath, newPath, true) ) {
				System.err.println ("Error al intentar pasar pedido '" + this.order.getClientReference() + "' al carrito (Error en fichero: " + new File(this.orderDir, filePath).getAbsolutePath());
				// A failed copy clears the cart folder again, so no partial order is left there.
				FileUtils.deleteFolder(this.cartDir, false);
				return false;
			}	
			
			//Actualizamos progreso
			currentFile++;
			this.updateProgress(currentFile, totalFiles);
		}
		
		//Eliminamos carpeta
		this.updateMessage("Confirmando...");
		currentFile++;
		this.updateProgress(currentFile, totalFiles);
		System.out.println("Eliminando carpeta " + this.orderDir.getAbsolutePath());
		// If the order folder cannot be deleted, only a warning is printed; the files are already
		// copied, so the task goes on.
		if ( !FileUtils.deleteFolder(this.orderDir, true) ) {
			System.err.println ("Aviso, no se ha podido eliminar carpeta del pedido (" + this.orderDir.getAbsolutePath() + ")");
		}
		
		//Actualizamos estado
		this.updateMessage("Actualizando estado");
		currentFile++;
		this.updateProgress(currentFile, totalFiles);
		// A new order built with Dialogs.defaultScale becomes current and is fetched back to load
		// the copied file named after the original order. If that load fails, the empty order
		// stays current and false is returned.
		this.app.setCurrentOrder(new ProductOrder(Dialogs.defaultScale), null, null, null, null);
		ProductOrder orderLoaded = this.app.getCurrentOrder();
		File finalLoadPath = new File(this.cartDir, this.order.getFileName());
        if ( !orderLoaded.loadOrder(finalLoadPath) ) {
			System.err.println ("Error al leer el fichero LAC (" + finalLoadPath.getAbsolutePath() + ")");
            return false;
		}
		
		//Seteamos la carpeta donde se ubica
		orderLoaded.setFolder(this.cartDir);
		orderLoaded.setStatus("En carrito");
		
		//Si todo ha ido bien, devolvemos y cargamos el pedido movido
		return true;
    }
}
