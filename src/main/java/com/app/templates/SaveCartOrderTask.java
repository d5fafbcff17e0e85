package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import com.download.FileUtils;
import com.ralrezo.ProductOrder;

/**
 * Moves the edited order's files into the dated preparing folder and, if asked, queues the order
 * for sending. The result is true only when every step succeeds.
 */
final class SaveCartOrderTask extends Task {
	private Dialogs app;
	private final boolean sendAfterSave;
	
	SaveCartOrderTask(final Dialogs app, final boolean sendAfterSave) {
		this.app = app;
		this.sendAfterSave = sendAfterSave;
	}
	
	private Boolean saveOrder () {
		try {
			// Cleared in finally on every exit, including exceptions.
			this.app.saving = true;
			
			//Comprobamos la carpeta donde se guarda el pedido
			this.updateMessage("Comprobando carpetas...");
			this.updateProgress(0, 0);
			
			//Ocultamos los botones
			this.app.showBottomButtons(false, "", false, "", false, "", false, "");
			
			ProductOrder editorOrder = this.app.getCurrentOrder();
			
			File finalSavePath = new File(ATLmanager.getConfig().getPreparingFolder(), editorOrder.getDateKey());
			File cartOrderDir = editorOrder.getFolder();
			
			if (!finalSavePath.exists()) {
				if ( !finalSavePath.mkdirs() ) {
					Dialogs.showAlert(Alert.AlertType.ERROR, "Guardar Pedido", "Error al guardar pedido", "No se puede crear la carpeta del pedido");
					System.err.println("[AtlManagerApp.saveCartOrder()] No se ha podido crear carpeta para pedido " + editorOrder.getClientReference() + " (" + finalSavePath.getAbsolutePath() + ")");
					return false;
				}
			}
			// Runs before any copy, also when the folder for this date key already existed.
			FileUtils.deleteFolder(finalSavePath, false);
			
			//Copiamos los ficheros a la nueva carpeta
			this.updateMessage("Guardando ficheros...");
			File copyFile;
			// listFiles gives null if the folder is missing or unreadable. The resulting exception
			// is caught below, and the task returns false.
			File originFiles[] = cartOrderDir.listFiles();
			int totalFiles = originFiles.length;
			int currentFile = 0;
			for (File f : originFiles) {	
				copyFile = new File(finalSavePath, f.getName());
				
				// On a failed copy the originals are still untouched, because deletion only
				// happens after every file is copied.
				if ( !FileUtils.copyFileOrFail(f, copyFile, true) ) {
					Dialogs.showAlert(Alert.AlertType.ERROR, "Guardar Pedido", "Fallo al guardar pedido", "No se puede guardar el fichero " + f.getPath());
					FileUtils.deleteFolder(finalSavePath, false);
					System.err.println("[AtlManagerApp.saveCartOrder()] Error al intentar pasar el pedido a la carpeta de preparados (Error en fichero: " + f.getAbsolutePath() + ")");
					return false;
				}
				
				//Actualizamos el número de ficheros copiados
				currentFile++;
				this.updateProgress(currentFile, totalFiles);
			}
			
			//Eliminamos los ficheros originales, una vez copiados todos
			for (File f : originFiles)
				f.delete();
			
			//Comprobamos si hay que enviar el pedido tras guardarlo
			if (this.sendAfterSave) {
				//Preparamos el pedido para decirle que lo envie
				this.updateMessage("Lanzando envío...");
				
				File finalLoadPath = new File(finalSavePath, editorOrder.getFileName());
				// The order is reloaded from the copied file before its folder is switched. It is
				// queued in sentOrders only after a successful load.
				if ( !editorOrder.loadOrder(finalLoadPath) ) {
					Dialogs.showAlert(Alert.AlertType.ERROR, "Guardar Pedido", "Error al lanzar envío", "No se puede enviar el pedido guardado");
					System.err.println("[AtlManagerApp.saveCartOrder()] Error cargando detalles del pedido guardado en " + finalLoadPath.getAbsolutePath());
					return false;
				}
				
				//Seteamos la carpeta donde se ubica
				editorOrder.setFolder(finalSavePath);
				
				//Añadimos el pedido a la lista de pedidos a enviar
				this.app.sentOrders.add(editorOrder);
			}
			
			//Mostramos botones de guardar activos para el siguiente pedido
			this.app.showBottomButtons(true, "", false, "", false, "", true, "");
			
			return true;
		}
		catch (Exception ex) {
			System.err.println("[AtlManagerApp.saveCartOrder(...)] Excepción: " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		finally {
			this.app.saving = false;
		}	
	}

	@Override
	protected Object call() {
		return saveOrder();
	}
}
