package com.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Clase de utilidades para ficheros.
 */
public final class FileUtils {
	  
	// Crea una instancia de cada filtro de ficheros al cargar la clase.
	static {
		new IniFileFilter();
		new JpegFileFilter();
		new IpfFileFilter();
		new PdfFileFilter();
		new LacFileFilter();
		new TemplateFileFilter();
		new DirectoryFileFilter();
	}
	  
	
	/**
	 * Método invocado para crear una carpeta con su ruta.
	 * 
	 * @param file Carpeta a crear.
	 * @return <i>true</i> (verdadero) si se ha podido crear la carpeta, o ya existía. <i>false</i> (falso) en caso contrario.
	 */
	private static boolean ensureDirectory(File file) {
		try {
			// An existing path counts as success even if it is a plain file.
			if (file.exists())
				return true;
			
			return file.mkdirs();
			
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Método invocado para crear un fichero con su ruta.
	 * 
	 * @param file Fichero a crear.
	 * @return <i>true</i> (verdadero) si se ha podido crear el fichero, o ya estaba creado. <i>false</i> (falso) en caso contrario.
	 */
	public static boolean createFile(File file) {
		try {
			// A path without a parent folder makes parent null. The resulting exception is caught
			// and the method returns false.
			File parent = file.getParentFile();
			
			if ((!parent.exists()) && (!ensureDirectory(parent)))
				return false;
			
			// The result is ignored, so a file that already existed also gives true.
			file.createNewFile();
			
			return true;
			
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
		
	}
	
	
	/**
	 * Método invocado para borrar una carpeta.
	 * 
	 * @param dir Carpeta a borrar.
	 * @param removeRoot Indica si se ha de borra la carpeta raíz (<i>true</i>), o por el contrario, solo su contenido (<i>false</i>).
	 * @return <i>true</i> (verdadero) si se ha podido borrar, o incluso si no existe. <i>false</i> (falso) en caso contrario.
	 */
	public static boolean deleteFolder(File dir, boolean removeRoot) {
		// A null folder counts as already deleted.
		if (dir == null)
			return true;
		
		boolean success = true;
		// listFiles returns null for a non-directory or a read error. In that case only the root
		// step below applies.
		File[] files = dir.listFiles();
		System.gc();
		
		try	{
			if ((files != null) && (files.length != 0)) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory())
						success = deleteFolder(file, true);
					else {
						// A file that still cannot be deleted after deleteFile's retry is only
						// logged.
						if ((!file.delete()) && (!deleteFile(file)))
							System.err.println("\t"+ file.getPath() +" NO SE HA PODIDO BORRAR.");
					}
				}
			}
			
			if ((removeRoot) && (dir.exists())) {
				// The root is removed only if the subfolder deletions reported success.
				if ((success) && (dir.delete()))
					return true;
				return false;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Error borrando carpeta: "+ dir.getAbsolutePath());
			return false;
		}
		
		return success;
	}
	
	/**
	 * Método invocado para borrar un fichero.
	 * 
	 * @param file Fichero a borrar.
	 * @return <i>true</i> (verdadero) si se ha podido borrar, o si no existe. <i>false</i> (falso) en caso contrario.
	 */
	public static boolean deleteFile(File file) {
		try {
			if (!file.exists())
				return true;
			
			if (file.delete())
				return true;
			
			// A second attempt follows a garbage collection request and a 500 ms pause, in case
			// the file was still held open.
			System.gc();
			Thread.sleep(500L);
			
			if (!file.delete()) {
				return false;
			}
			
			System.out.println("\t"+ file.getName() +" borrado a la fuerza.");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Método invocado para copiar un fichero en otro.
	 * 
	 * @param src Fichero origen.
	 * @param dest Fichero destino.
	 * @return <i>true</i> (verdadero) si se ha podido copiar el fichero. <i>false</i> (falso) en caso contrario.
	 */
	public final static boolean copyFile(File src, File dest) {
		return copyFileOrFail(src, dest, true);
	}
	
	/**
	 * Método invocado para copiar un fichero en otro.
	 * 
	 * @param src Fichero origen.
	 * @param dest Fichero destino.
	 * @param failIfSame Sin efecto en la copia.
	 * @return <i>true</i> (verdadero) si se ha podido copiar el fichero. <i>false</i> (falso) en caso contrario.
	 */
	public final static boolean copyFileOrFail(File src, File dest, boolean failIfSame) {
		boolean success = false;
		
		// Condiciones necesarias:
		try {
			
			if ((failIfSame) && (dest.exists())) {
				
			}
			
			if (!src.exists())
				return false;
			
			if (!dest.exists()) {
				try {
					// Missing parent folders are created. A failure here is only logged, and the
					// copy is still attempted.
					dest.getParentFile().mkdirs();
					dest.createNewFile();
					
				} catch (Exception e) {
					e.printStackTrace();
					
					System.err.println("Error al crear fichero destino: "+ dest.getAbsolutePath());
				}
			}
			
			// Fin condiciones necesarias.
			// Inicio copia:
			try	{
				try (FileInputStream fileInputStream = new FileInputStream(src);
	
					FileOutputStream fileOutputStream = new FileOutputStream(dest);
	
					FileChannel inChannel = fileInputStream.getChannel();
	
					FileChannel outChannel = fileOutputStream.getChannel();){
					Long size = inChannel.size();
					// transferTo may move fewer bytes than asked, so position advances by the
					// returned count until it reaches size. An empty source copies nothing and
					// still succeeds.
					Long position = 0L;
	
					// Copia por bloques de como máximo 67076096 bytes.
					while (position < size)
						position = position + inChannel.transferTo(position, 67076096L, outChannel);
				}
				success = true;
				
			} catch (Exception e) {
				e.printStackTrace();
				
				System.err.println("Error al copiar "+ src.getAbsolutePath() +" en "+ dest.getAbsolutePath());
				success = false;
			}
			
		} catch (Throwable throwable) {  
			throw throwable;	
		}
		
		return success;
	}
	

	/**
	 * Método invocado para quitar la extensión de un fichero.
	 * 
	 * @param name Nombre del fichero completo, con su extensión.
	 * @return Nombre del fichero sin su extensión.
	 */
	public final static String stripExtension(String name) {
		// Only the last dot counts: "photo.tar.gz" gives "photo.tar", and ".hidden" gives an empty
		// string.
		int pos = name.lastIndexOf(".");
		
		if (pos == -1)
			return name;
		
		return name.substring(0, pos);
	}

	/**
	 * Método invocado para obtener la extensión de un fichero.
	 * 
	 * @param name Nombre del fichero completo, con su extensión.
	 * @return Extensión del fichero.
	 */
	public final static String getExtension(String name) {
		// Case is kept, so "photo.JPG" gives "JPG". A name ending in a dot, or with no dot, gives
		// an empty string.
		int pos = name.lastIndexOf(".");
		
		if (pos == -1)
			return "";
		
		if (pos == name.length() - 1)
			return "";
		
		return name.substring(pos + 1, name.length());
	}

		
	/**
	 * Crea un directorio temporal.
	 * 
	 * @return Directorio temporal creado, o <i>null</i> si no se ha podido crear.
	 */
	public final static File createTempDirectory() {
		File file = null;
		
		try {
			// A temporary file reserves a unique name. It is deleted, and a folder is made at the
			// same path. Returns null if mkdirs fails.
			file = File.createTempFile("tempFolder", null);
			String path = file.getAbsolutePath();
			file.delete();
			
			file = new File(path);
			if (file.mkdirs()) {
				return file;
			}
			
		} catch (Exception e) {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Método invocado para obtener el fichero más reciente en un directorio.
	 * 
	 * @param dir Carpeta a realizar la búsqueda.
	 * @param matchingPattern Expresión regular para seleccionar solo los ficheros que coincidan.
	 * @return Fichero más reciente en la carpeta de búsqueda, o <i>null</i> si no se ha podido determinar.
	 */
	public final static File findNewestFile(File dir, final String matchingPattern) {
		File retour = null;
		
		if ((dir == null) || (dir.isDirectory() == false)) {
			System.err.println("La carpeta de búsqueda de ficheros no es válida.");
			return retour;
		}
		
		// A null pattern accepts every entry. Otherwise the whole name must match the regular
		// expression. Subfolders are included as well.
		File[] files = dir.listFiles((dir1, name) -> {
			if (matchingPattern == null)
				return true;
			
			return name.matches(matchingPattern);
		});
		
		if (files == null) {
			System.err.println("Error de lectura de la carpeta: "+ dir.getAbsolutePath());
			return retour;
		}
		
		for (File file : files) {
			// The strict comparison keeps the first listed file when times are equal. If nothing
			// matches, the result is null.
			if ((retour == null) || (retour.lastModified() < file.lastModified())) {
				retour = file;
			}
		}
		
		return retour;
	}
	
}
