package com.download;

import java.util.TimerTask;

/**
 * Clase que hereda el {@code TimerTask} para obtener el progreso de la descarga.
 */
final class ProgressTimerTask extends TimerTask {

	/**
	 * Tarea en ejecución.
	 */
	private DownloadTask task;

	
	/**
	 * Constructor de la clase.
	 * 
	 * @param task Tarea en ejecución.
	 */
	ProgressTimerTask(DownloadTask task) {
		this.task = task;
	}
	
	
	@Override
	public final void run() {
		// Runs on the Timer thread, at the same time as the download loop in DownloadTask.run.
		DownloadTask.updateProgress(this.task);
	}
	
}
