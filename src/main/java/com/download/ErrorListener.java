package com.download;

/**
 * Interfaz de listener para error en descarga.
 */
public interface ErrorListener {
	
	/**
	 * Método invocado al producirse un error en descarga.
	 * 
	 * @param task Tarea de descarga.
	 */
	public void OnDownloadError(DownloadTask task);
	
}
