package es.qualavex.ATLmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Servicio para el envío de ficheros a servidores FTP (o FTPS).
 * 
 * <dl><dt>Implementación:</dt>
 * <dd>Se utiliza la librería Apache Commons Net</dd>
 * <dt>Modelo de uso:</dt>
 * <dd>Las propiedades se especifican por programa antes de llamar a upload()</dd></dl>
 */
public final class FtpUploader
{
	private FTPClient client = null;
    private Vector files = null;
    private Vector remotePaths = null;
    private Vector servers = null;
    
    private String user = null;
    private String password = null;
    
    private File currentFile = null;
    private long bytesSent = 0;
    private long lastBytes = 0;
    private long lastTime = 0;
    private long startTime = 0;
    
    private Vector listeners = null;
    private volatile boolean cancelled = false;
    
    private String errorMessage = null;
    private int totalFiles = 0;
    private int doneFiles = 0;
    
    private Hashtable listCache = null;
    
    private int bufferSize = 32768;
    private int status = 1;
    
    private double rate = 0;

    private boolean passive = true;
    
    private boolean secure = false;
    private boolean implicit = false;
    
    private boolean keepAlive = false;
    
    // Parámetros de configuración
    private long progressIntervalMs = 1000;
    private long retryDelayMs = 30000;
    private int keepAliveSeconds = 120;
  
  
    public FtpUploader()
    {
        servers = new Vector();   
        files = new Vector();
        remotePaths = new Vector();
        listeners = new Vector();     
        listCache = new Hashtable();   
    }
    
    //** Gestión de archivos a enviar
    
    /**
     * Añade un nuevo fichero a la cola de subida.<br/>
     * @param fuente Objeto File de la ruta local de la fuente
     * @param remoto Ruta del fichero en el servidor.
     */
    public final void addFile(File fuente, String remoto)
    {
        // A pair is added only if both values are non-null. Files and remote paths are matched by
        // their position in the two vectors.
        if (fuente != null && remoto != null)
        {        
            files.add(fuente);
            remotePaths.add(remoto);    
        }
    }

    /**
     * Establece los servidores a los que conectarse.
     * @param servers Array con las direcciones de los distintos servidores disponibles
     * @param user Usuario de login
     * @param pass Password de login
     */
    public final void setServers(String[] servers, String user, String pass)
    {
        // Servers are appended to the existing list, not replacing it.
        if (servers != null)
            this.servers.addAll(Arrays.asList(servers));
        
        this.user = user;
        this.password = pass;
    }
    
//** Gestión de UploadListener
    
    /**
     * Añade un componente de seguimiento de la subida
     * @param listener Implementación de UploadListener
     */
    public final void addListener(UploadListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }
  

//** Gestión de la subida
 

	/**
	 * Cancela una subida activa
	 */
    public final void cancel()
    {
        // The flag is volatile because it is read by the uploading thread. It is checked before
        // each buffer write and on each retry.
        cancelled = true;
    }

    /**
     * Acceso al último mensaje de error ocurrido durante la subida
     * @return Mensaje de error (o cadena vacía)
     */
    public final String getErrorMessage()
    {
        // Never returns null.
        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * Synchronized so that the wait() in upload() can hold this monitor. The client is built only
     * once, so setSecure and setImplicit take effect only if called before the first upload().
     */
    private synchronized boolean tryUpload() throws IOException
    {
    	if (client == null) {
			client = secure ? new FTPSClient(implicit) : new FTPClient();
    		System.out.println("FTP CLIENT MODE: " + (secure ? (implicit ? "Implicit FTPS" : "Explicit FTPS") : "Unsecure"));
    	}
		client.setControlEncoding("UTF-8");
    	
        FileInputStream stream = null;
        OutputStream out = null;
        
        File current = null;
        String rutaServidor = null;
        
        try
        {
            if (connect(client, servers))
            {
                if (client.login(user, password))
                {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    // Modo activo o pasivo:
                    if (passive)
                    	client.enterLocalPassiveMode();
                    else
                    	client.enterLocalActiveMode();

                    boolean uploadCompleted = false;             
                    long lastKeepAlive = 0;
                    
                    byte[] data = new byte[bufferSize];
                    // The queue is consumed as it goes. After a failed attempt, only the files not
                    // yet removed are sent again by the next call.
                    while (files.size() > 0)
                    {
                        current = (File)files.remove(0);
                        rutaServidor = (String)remotePaths.remove(0);
                        
                        // Generar la carpeta remota en caso necesario:
                        uploadCompleted = ensureRemoteDirectory(client, rutaServidor);                        
                        if (!uploadCompleted) 
                        	throw new IOException(this.errorMessage);

                        // Si el fichero ya existe en el servidor con igual tamaño se omite y notifica:
                        if (remoteFileMatches(rutaServidor, current.length()))
                        {
                            System.out.println("FTP Upload WARNING: Omitting existing file (" + rutaServidor + ")");
                            notifyFileStart(current);
                            notifyFileCompleted();
                            
                            continue;
                        }
                     
                        // Iniciar el envío (siempre como transmisión de fichero temporal con extensión .tmp):
                        stream = new FileInputStream(current);
                        // Data goes to "<path>.tmp" and is renamed only after the transfer is
                        // confirmed, so the final name appears only for a complete file.
                        out = client.storeFileStream(rutaServidor + ".tmp");
                        if (out != null)
                        {
                            String resultado = client.getReplyString();
                            // A reply containing "fail" counts as a refused start, even though a
                            // stream was returned.
                            if (resultado.toLowerCase().contains("fail"))
                            {
                            	stream.close();
                            	stream = null;
                                uploadCompleted = false;
                                
                                throw new IOException("Error al iniciar envío del fichero '" + rutaServidor + ".tmp' (" + resultado + ")");                              
                            }
                            else notifyFileStart(current); // Notificar inicio solo si ha ido bien
                        }
                        // otro error al iniciar el envío:
                        else
                        {
                        	stream.close();
                        	stream = null;
                            uploadCompleted = false;
                            
                            throw new IOException("No se puede iniciar el envío del fichero (" + rutaServidor + ".tmp)");
                        }

                        // Batches de lectura y de envío:
                        int len = 0;
                        lastKeepAlive = System.currentTimeMillis();
                        long currentReadTime = System.currentTimeMillis();    
                        while ((len = stream.read(data)) != -1)
	                	{
                        	if (cancelled) // Comprobar cancelación
                            {
                            	stream.close();
                                throw new IOException("Envío cancelado (" + current.getAbsolutePath() + ")");
                            }
                        	
                        	// Keep alive...
                        	currentReadTime = System.currentTimeMillis();
                        	// Sends a NOOP on the control connection at most once per
                        	// keepAliveSeconds (120 → 120000 ms), so it is not left idle during a
                        	// long data transfer. A failed NOOP is only logged.
                        	if (currentReadTime - lastKeepAlive > keepAliveSeconds * 1000)
                        	{
                        		lastKeepAlive = currentReadTime;
                        		System.out.println("Sending Keepalive");
                        		if (!client.sendNoOp())
                        			System.err.println("Keepalive failed!");
                        	}
                        	
                        	if (cancelled) // Comprobar cancelación
                            {
                            	stream.close();
                                throw new IOException("Envío cancelado (" + current.getAbsolutePath() + ")");
                            }
                            
                        	out.write(data, 0, len);
                        	updateProgress(len);        	                    
	                	}
                                	        	                               
                        stream.close();
                        stream = null;
                        // The data stream must be closed before completePendingCommand(), which
                        // reads the server's final reply for the transfer.
                        out.close();
                        out = null;
                        uploadCompleted = client.completePendingCommand();
                        if (!uploadCompleted)
                        {
                            throw new IOException("No se puede finalizar el envío del fichero (" + current.getAbsolutePath() + ")");
                        }

                        // Renombrar el fichero al nombre real...
                        boolean result = client.rename(rutaServidor + ".tmp", rutaServidor);
                        if (!result)
                        {
                            throw new IOException("No se puede renombrar el fichero en el servidor (" + current.getAbsolutePath() + ")");
                        }
                    
                        notifyFileCompleted();
                    }
                    
                    // Reached only once every queued file has been sent or skipped.
                    client.logout();
                    
                    return true;
                }
                else
                {
                    client.disconnect();
                    this.errorMessage = "Identificación de usuario no válida (" + this.user + ")";
                }
            }
            else
            {
                this.errorMessage = "Falló la conexión con el servidor";
            }
        }
        catch (Throwable ex)
        {
        	// Puts the file that failed back into the queue, together with its remote path, so
        	// both vectors stay aligned by index.
        	if (current != null) {
        		files.add(Math.max(0, files.size() - 1), current);
                remotePaths.add(Math.max(0, remotePaths.size() - 1), rutaServidor);     
        	}
        	
        	// Errors end up here rather than propagating, so upload() sees false and schedules a
        	// retry.
        	this.errorMessage = ex.getMessage();
        	ex.printStackTrace();
        }
        finally
        {
            if (stream != null)
            {
                try { stream.close(); } catch (IOException e) { }
            }
            if (out != null)
            {
                try { out.close(); } catch (IOException e) { }
            }
            
            // Runs on every exit path, so each attempt starts from a disconnected client.
            if (client.isConnected())
            	try { client.disconnect(); } catch (IOException e) { }
        }
        
        return false;
    }
    
	/**
	 * Sube los ficheros especificados a los servidores indicados.<br/>
	 * Los subprocesos de aprovisionamiento y envío corren en la misma hebra.
	 * @return 1 en caso de completitud, 0 si fue cancelado y -1 si sucedió un error
	 */
    public final int upload()
    {
        boolean uploadCompleted = false;        
        // Whole seconds, used only in the log message (30000 ms → 30).
        int interval = (int) (this.retryDelayMs / 1000.0);
        
        // Counted once per upload() call. doneFiles is not reset here.
        this.totalFiles = files.size();
        
        // Retries until an attempt succeeds or the upload is cancelled. There is no maximum number
        // of attempts.
        while (!uploadCompleted)
        {
            // Comprobar cancelación:
            if (cancelled)
            {
                status = 0;                
                System.out.println("Upload canceled!");
                
                break;
            }
             
            // Subida y reintento:
            try { uploadCompleted = tryUpload(); } 
            catch (IOException ex) { ex.printStackTrace(); }
            
            if (!cancelled)
            {
                if (uploadCompleted)
                {
                    status = 1;                    
                    System.out.println("Upload completed ;)");
                }
                else 
                {
                    status = -1;
                    System.err.println("Upload error: " + errorMessage + "\nNext try in " + interval + " seconds...");
                    notifyError(errorMessage);

                    // Espera un intervalo fijo antes de reintentar la comunicación:
                    synchronized (this)
                    {
                        // wait() releases the monitor while it waits. cancel() does not notify, so
                        // a cancellation is seen only after the full delay.
                        try { this.wait(this.retryDelayMs); } catch (InterruptedException ex) { }
                    }
                }
            }
            else
            {
            	status = 0;                    
                System.out.println("Upload canceled!");
                break;
            }
        }
        
        return status;
    }
  

	//** Métodos auxiliares

	private static boolean connect(FTPClient client, Vector servers)
	{
		// Starts at a random server and then tries each server once, in round robin. With 3
		// servers and a start at 2, the order is 2, 0, 1. With no servers the loop is never
		// entered and false is returned.
		int i = (int) (servers.size() * Math.random());

        int reintentos = 0;
    
        while (!client.isConnected() && reintentos != servers.size())
        {
            // conectar al puntero actual:
            try 
            { 
                client.connect((String)servers.get(i)); 
                
                // A connection whose greeting is not a positive completion is closed, and the next
                // server is tried.
                if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
                	client.disconnect();
                else {
                	System.out.println("Connected to FTP Server: " + servers.get(i));
                	
        			if (client instanceof FTPSClient) {
        				FTPSClient ftps = (FTPSClient) client;
        				// Establecimiento del protocolo 
        				ftps.execPBSZ(0); // Protection Buffer Size
        				ftps.execPROT("P");
        				System.out.println("FTPS: TLS security enabled for data channel.");
        			}  
                }
            }
            catch (IOException ex)
            {
                // Sin la protección del canal de datos (o sin TLS) no se usa el servidor
                System.err.println("FTP connection error: " + ex.getMessage());
                if (client.isConnected())
                    try { client.disconnect(); } catch (IOException e) { }
            }
                 
            // avanzar:
            i = (i + 1) % servers.size();
            
            reintentos++;
        }
        
		return client.isConnected();
	}

	/**
	 * Verifica la existencia del directorio remoto de forma previa a la subida
	 * @param FTPClient client Cliente FTP
	 * @param String path Ruta de virtual del fichero (especifica cuya carpeta debe existir)
	 * @return Verdadero si existe o si la creación en el servidor fue correcta, falso en caso contrario
	 */
    private boolean ensureRemoteDirectory(FTPClient client, String path)
    {
        // Comprobar si es un archivo en la raiz del servidor o un directorio (siempre acaba en barra):
        if (path.indexOf("/") == -1 || path.endsWith("/")) 
            return true;
        
        // Paths con el separador de carpetas:
        String folder = path.substring(0, path.lastIndexOf("/"));

        // Comprobar que no ha sido procesado:
        if (listCache.containsKey(folder))
            return true;

        // Intentar recuperar el listado remoto:
        boolean created = false;
        boolean changed = false;
        FTPFile[] listado = null;
        String workingDirectory = null;
        
        try
        {
            listado = client.listFiles(folder);
            // A non-empty listing proves the folder exists. An empty listing may mean either an
            // empty folder or a missing one, so the creation walk below handles both.
            if (listado.length > 0)
            {
                listCache.put(folder, listado);
                return true;
            }
            else
            {
                workingDirectory = client.printWorkingDirectory();
                
                // Intentar generar la estructura de carpetas
                String[] folders = folder.split("/");
                // Walks down one segment at a time, relative to the current working directory.
                // Existing segments are entered and missing ones are created.
                for (String subfolder : folders)
                {
                    // Empty segments, from a leading or doubled '/', are skipped.
                    if (subfolder.isEmpty()) continue;
                    
                    changed = client.changeWorkingDirectory(subfolder);
                    if (!changed)
                    {
                        System.out.println(client.getReplyString());
                        created = client.makeDirectory(subfolder);
                        if (!created)
                            throw new IOException("Unable to create remote directory '" + subfolder + "'.  error='" + client.getReplyString()+"'");
                        
                        if (!client.changeWorkingDirectory(subfolder))
                            throw new IOException("Unable to change into newly created remote directory '" + subfolder + "'.  error='" + client.getReplyString()+"'");
                    }
                }
            }
            
            // Restaurar el directorio de trabajo en el directorio actual:
            client.changeWorkingDirectory(workingDirectory);
            
            // An empty listing is cached after the walk, so no file in this folder is treated as
            // already present.
            listCache.put(folder, new FTPFile[]{});
            
            return true;
        }
        catch (Exception ex)
        {
            // intentar restaurar el directorio de trabajo si no esta vacio:
            if (workingDirectory != null)
            {
                try
                {
                    client.changeWorkingDirectory(workingDirectory);
                }
                catch (IOException ioex) { }
            }
            
            this.errorMessage = "Error en servidor FTP (" + ex.getMessage() + ")";
            
            return false;
        }
    }
	
    /**
     * True only when the cached listing of the file's folder has an entry with the same name and
     * size. Files in the root never match.
     */
    private boolean remoteFileMatches(String path, long size)
    {
        // Comprobar si es un archivo en la raiz del servidor o un directorio (siempre acaba en barra):
        if (path.indexOf("/") == -1 || path.endsWith("/")) 
            return false;
        
        // Paths con el separador de carpetas:
        String folder = path.substring(0, path.lastIndexOf("/"));

        // Recuperar el listado cacheado de la carpeta:
        FTPFile[] listado = (FTPFile[]) listCache.get(folder);      
        if (listado == null)
            return false;
        
        boolean found = false;
        String name = path.substring(path.lastIndexOf("/") + 1);
        // The non-short-circuit & with !found stops the loop after the first match.
        for (int i = 0; i < listado.length &! found; i++)
        {
            // On long values, a difference below 1 means the sizes are exactly equal.
            if (listado[i].getName().equals(name) && Math.abs(listado[i].getSize() - size) < 1)
                found = true;
        }

        return found;
    }
  
    // Métodos de notificación
    private void notifyFileStart(File file)
    {
        lastTime = System.currentTimeMillis();
        startTime = lastTime;

        lastBytes = 0;
        currentFile = file;
        bytesSent = 0;
        
        System.out.println("FTP Upload start: " + currentFile.getName());
        
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            UploadListener listener = (UploadListener)it.next();
            listener.onFileStart(file);
        }
    }
    
    /**
     * Reports at most once per progressIntervalMs. The rate is KB/s over that window, so 1048576
     * bytes in 1000 ms gives 1024 KB/s.
     */
    private void updateProgress(int commited)
    {
        bytesSent += commited;
        long time = System.currentTimeMillis();
        if (time - lastTime >= progressIntervalMs)
        {
            double rate = bytesSent - lastBytes;
            rate = (rate / 1024) / ((time - lastTime) / 1000.0);
            
            DecimalFormat df = new DecimalFormat("#.##");
            System.out.println("FTP Progress: " + df.format(rate) + " KB/s (" + bytesSent + " / " + currentFile.length() + " bytes, " + ((time - startTime) / 1000) + "s)");
            
            lastTime = time;
            lastBytes = bytesSent;
            
            for (Iterator it = listeners.iterator(); it.hasNext(); )
            {
                UploadListener listener = (UploadListener)it.next();
                listener.onProgress(rate, bytesSent, currentFile.length());
            }
        }
    }
    
    private void notifyFileCompleted()
    {
        // Skipped files are counted as done too.
        doneFiles++;
        
        long nowtime = System.currentTimeMillis();        
        // When 1 ms or less has elapsed, a fixed 9999.99 is used to avoid dividing by zero.
        // Skipped files get here immediately after notifyFileStart.
        double rate = (nowtime - startTime <= 1) ? 9999.99D : 
            currentFile.length() / 1024.0 / ((nowtime - startTime) / 1000.0);
        double time = (nowtime - startTime) / 1000.0;
        double size = currentFile.length() / 1024.0;
        
        DecimalFormat df = new DecimalFormat("#.##");
        System.out.println("FTP Upload completed (" + doneFiles + "/" + this.totalFiles + "): " + 
            currentFile.getName() + " (" + df.format(size) + " KB, " + df.format(rate) + " KB/s, " + df.format(time) + " s)");        
        
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            UploadListener listener = (UploadListener)it.next();
            listener.onFileCompleted(this.doneFiles, this.totalFiles);
        }
    }
    
    private void notifyError(String message)
    {
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            UploadListener listener = (UploadListener)it.next();
            listener.onError(message);
        }
    }
  
  //** Configuración de envío (surtido de setters)
  
    /**
     * Establecer el tamaño de buffer a utilizar en la transmisión de ficheros
     * @param bufferSize Tamaño en bytes
     */
    public final void setBufferSize(int bufferSize)
    {
        // Values of 1 or less are ignored, and the previous size (32768 by default) is kept.
        if (bufferSize > 1)
            this.bufferSize = bufferSize;
    }
    
    public final void setSecure(boolean secure) {
    	this.secure = secure;
    }
    
    public final void setImplicit(boolean implicit) {
    	this.implicit = implicit;
    }
}
