package com.download;

/**
 * Interfaz de listener para completado de descarga.
 */
public interface CompletionListener {
	
	/**
	 * Método invocado al completar la descarga.
	 * 
	 * @param task Tarea de descarga.
	 */
	public void OnDownloadCompleted(DownloadTask task);
	
}
