package com.download;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Timer;

/**
 * Clase que encapsula todo el proceso de descarga de un fichero remoto.
 */
public final class DownloadTask extends Observable implements Runnable {
	
	/**
	 * Constante que representa la descarga en proceso.
	 */
	public static final int DOWNLOADING = 0;
	
	/**
	 * Constante que representa la descarga finalizada.
	 */
	public static final int COMPLETE = 1;
	
	/**
	 * Constante que representa la descarga pausada.
	 */
	public static final int PAUSED = 2;
	
	/**
	 * Constante que representa la descarga cancelada.
	 */
	public static final int CANCELLED = 3;
	
	/**
	 * Constante que representa la descarga con errores.
	 */
	public static final int ERROR = 4;
	
	/**
	 * Constante que representa la descarga iniciando.
	 */
	public static final int INITIALIZING = 5;
	
	/**
	 * Mensaje de error de la descarga.
	 */
	private String error;
	
	/**
	 * Nombre local del fichero.
	 */
	private File target;
	
	/**
	 * URL del fichero.
	 */
	private URL url;
	
	/**
	 * Tamaño total del fichero.
	 */
	private int totalSize;
	
	/**
	 * Tamaño descargado hasta el último update.
	 * Para poder calcular la velocidad subida/descarga.
	 */
	private int lastBytes;
	
	/**
	 * Total descargado hasta el momento.
	 */
	private int downloaded;
	
	/**
	 * Estado de esta descarga.
	 */
	private volatile int state;
	
	/**
	 * Velocidad de descarga.
	 */
	private float speed;
	
	/**
	 * Etiquetas descriptivas de los estados.
	 */
	private static final String[] labels = {"Descargando", "Completado", "Pausado", "Cancelado", "Error", "Inicializando"};
	
	/**
	 * Listener que se notifica al completarse la descarga.
	 */
	private CompletionListener completionListener = null;
	
	/**
	 * Listener que se notifica al modificarse el progreso.
	 */
	private ProgressListener progressListener = null;

	/**
	 * Listener que se notifica al producirse un error.
	 */
	private ErrorListener errorListener = null;
	
	
	/**
	 * Constructor de la clase.
	 * 
	 * @param url URL de la descarga.
	 * @param target Fichero destino.
	 */
	public DownloadTask(URL url, File target) {
		this.target = target;
		this.url = url;
		totalSize = -1;
		lastBytes = 0;
		downloaded = 0;
		state = INITIALIZING;
		speed = 0.0F;
		
		this.notifyChanged();
	}
	
	/**
	 * Método invocado para obtener la URL de descarga.
	 * 
	 * @return URL de descarga.
	 */
	public final String getUrl() {
		return this.url.toString();
	}
	
	/**
	 * Método invocado para obtener los bytes descargados hasta el momento.
	 * 
	 * @return Bytes descargados.
	 */
	public final int getDownloaded() {
		return downloaded;
	}
	
	/**
	 * Método invocado para obtener al velocidad de descarga.
	 * 
	 * @return Velocidad de descarga en KB/seg.
	 */
	public final float getSpeed() {
		// speed holds bytes per millisecond over the last tick. Multiplying by 1000 gives bytes
		// per second, and dividing by 1024 gives KB/s. Example: 204800 bytes in one tick gives
		// 204.8, reported as 200 KB/s.
		return speed / 1024.0F * 1000.0F;
	}
	
	/**
	 * Método invocado para obtener el porcentaje de descarga.
	 * 
	 * @return Porcentaje de descarga.
	 */
	public final float getPercent() {
		// Example: 51200 of 204800 bytes gives 25.0.
		return (float) downloaded / totalSize * 100.0F;
	}
	
	/**
	 * Método invocado para obtener el estado de la descarga.
	 * 
	 * @return Estado de descarga.
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * Método invocado para iniciar la descarga.
	 */
	public final void start() {
		// The target is deleted before the thread starts, so writing begins on an empty file. The
		// state is set to DOWNLOADING before the thread starts because run only loops while it
		// stays so.
		this.target.delete();
		
		state = DOWNLOADING;
		Thread t = new Thread(this);
		t.setName("DownloadThread");
		t.start();
		
		this.notifyChanged();
	}
	
	/**
	 * Método invocado para detener la descarga; la marca como cancelada.
	 */
	public final void cancel() {
		// state is volatile, so the download thread sees this at its next loop check. The partial
		// file is deleted by run when it exits, not here.
		state = CANCELLED;
		this.notifyChanged();
	}
	
	private void fail(String error) {
		// The message is stored before switching to ERROR so observers can already read it through
		// getError. The error listener is called after the observers.
		this.error = error;
		state = ERROR;
		this.notifyChanged();
		
		if (this.errorListener != null) {
			this.errorListener.OnDownloadError(this);
		}
	}
	
	/**
	 * Método invocado para obtener el fichero de descarga.
	 * 
	 * @return Fichero de descarga.
	 */
	public final File getFile() {
		return this.target;
	}
	
	
	/**
	 * Método invocado para ejecutar el proceso de descarga.
	 */
	@Override
	public final void run() {
		RandomAccessFile file = null;
		InputStream stream = null;
		Timer timer = null;
		
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) this.url.openConnection();
			// Asks the server to send from the current offset onward. With downloaded at 0 this
			// requests the whole file.
			urlConnection.setRequestProperty("Range", "bytes=" + this.downloaded + "-");
			urlConnection.connect();
			
			// Any 2xx code is accepted, including 206 for a partial range.
			if (urlConnection.getResponseCode() / 100 != 2) {
				this.fail("Error de conexión a la URL de descarga:\n"+ this.url);
				return;
			}
			
			int contentLength = urlConnection.getContentLength();
			if (contentLength <= 0) {
				this.fail("URL de descarga sin contenido:\n"+ this.url);
				return;
			}
			
			// totalSize is fixed by the first successful response only.
			if (this.totalSize == -1) {
				this.totalSize = contentLength;
				this.notifyChanged();
			}
			
			File path = this.target.getParentFile();
			if ((!path.isDirectory()) && (!path.mkdirs())) {
				throw new Exception("No se puede crear carpeta para descarga de archivos: "+ path.getAbsolutePath());
			}
			
			file = new RandomAccessFile(this.target, "rw");
			// Writing continues at the byte offset already downloaded.
			file.seek(this.downloaded);
			
			stream = urlConnection.getInputStream();
			timer = new Timer();
			
			// The first progress update comes one second after start, then one every second, on
			// the Timer's own thread.
			timer.schedule(new ProgressTimerTask(this), 1000, 1000);
			
			// The loop ends on cancel or any other state change, or once totalSize bytes are
			// stored.
			while (this.state == DOWNLOADING && this.downloaded < this.totalSize) {
				// The buffer is at most 102400 bytes and never larger than what remains, so no
				// read goes past totalSize. Example: 250000 bytes are asked for as 102400, 102400,
				// then 45200.
				int sizeBuffer;
				byte[] buffer;
				
				/*
				 * Asignación del tamaño de buffer dependiendo de cuanto nos queda por descargar.
				 */
				if (this.totalSize - this.downloaded > 102400) {
					sizeBuffer = 102400;
					buffer = new byte[sizeBuffer];
				} else {
					sizeBuffer = this.totalSize - this.downloaded;
					buffer = new byte[sizeBuffer];
				}
				
				// read may fill less than the buffer, so only the returned count is added and
				// written. -1 means the stream ended early.
				sizeBuffer = stream.read(buffer);
				if (sizeBuffer == -1)
					throw new Exception("Conexión cerrada antes de completar la descarga");
				this.downloaded += sizeBuffer;
				
				file.write(buffer, 0, sizeBuffer);
			}
			
			// Stopped here so no progress update runs after completion. The finally block cancels
			// it again on the error paths.
			timer.cancel();
			
			/* 
			 * Cambio el estado a realizado.
			 */
			if (this.state == DOWNLOADING) {
				// Only a download still in DOWNLOADING becomes COMPLETE. A cancelled one keeps
				// CANCELLED.
				this.state = COMPLETE;
				
				this.notifyChanged();
				
				if (this.completionListener != null) {
					this.completionListener.OnDownloadCompleted(this);
				}
			}
			
		} catch (Exception ex) {
			// Any failure, including a folder that cannot be created or an early end of stream,
			// ends in ERROR. The finally block still closes the file and stream.
			System.err.println("[Download.run] Failed download for "+ this.url +": "+ ex.getMessage());
			this.fail("Error durante la descarga:\n"+ ex.getMessage());
			return;
			
		} finally {
			if (timer != null)
				timer.cancel();
			
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {};
			}
			
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {};
			}
			
			// The partial file is removed only when the loop ended by cancel.
			if (this.state == CANCELLED) {
				if (!this.target.delete())
					System.err.println(">Download: No se ha podido eliminar el fichero de descarga al cancelar");
			}
		}
		
	}
	
	/**
	 * Método que invoca el <i>notifyObservers</i> del <i>Observer</i>.
	 */
	private void notifyChanged() {
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Método invocado para obtener el mensaje de error.
	 * 
	 * @return Mensaje de errror.
	 */
	public final String getError() {
		// Never returns null. It is empty while no error has occurred.
		if (this.error != null)
			return this.error;
		else
			return "";
	}
	
	/**
	 * Método para establecer el listener que recibirá las notificaciones de completado de descarga.
	 * 
	 * @param completionListener Nuevo <i>CompletionListener</i>.
	 */
	public final void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}
	
	/**
	 * Método para establecer el listener que recibirá las notificaciones de progreso de descarga.
	 * 
	 * @param progressListener Nuevo <i>ProgressListener</i>.
	 */
	public final void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Método para establecer el listener que recibirá las notificaciones de error de descarga.
	 * 
	 * @param errorListener Nuevo <i>ErrorListener</i>.
	 */
	public final void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	
	
	/**
	 * Método invocado por <i>ProgressTimerTask</i> cada segundo para calcular la velocidad de descarga y notificar al listener para que muestre el porcentaje.
	 * 
	 * @param task Descarga actual de la que se debe actualizar el progreso.
	 */
	static void updateProgress(DownloadTask task) {
		// Bytes received since the last tick, about one second earlier. Example: 204800 bytes give
		// a speed of 204.8.
		long bytesTransfer = Math.abs(task.downloaded - task.lastBytes);
		float speed = bytesTransfer / 1000.0F;
		
		// A tick with no new bytes keeps the previous speed instead of showing zero.
		if ((!Float.isInfinite(speed)) && (speed != 0.0F))
			task.speed = speed;
		
		task.lastBytes = task.downloaded;
		task.notifyChanged();
		
		if (task.progressListener != null) {
			task.progressListener.OnDownloadProgress(task);
		}
	}
	
}
