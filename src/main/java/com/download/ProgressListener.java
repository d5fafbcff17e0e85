package com.download;

/**
 * Interfaz de listener para progreso de descarga.
 */
public interface ProgressListener {
	
	/**
	 * Método invocado al modificar el progreso de la descarga.
	 * 
	 * @param task Tarea de descarga.
	 */
	public void OnDownloadProgress(DownloadTask task);
	
}
