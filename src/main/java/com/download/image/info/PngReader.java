package com.download.image.info;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Lee el tamaño de un PNG de su primer bloque (IHDR). La orientación es siempre TOP.
 */
public class PngReader extends ImageInfo {

	/**
	 * Tipo del bloque IHDR ("IHDR" en ASCII).
	 */
	private static final int IHDR = 0x49484452;

	private int width;


	public PngReader() {
	}


	/**
	 * @param archivo
	 * @return true si es un PNG y se ha leído su tamaño
	 */
	boolean readMetadata(File archivo) {
		// Only the first chunk is checked; a file whose first chunk is not IHDR is rejected.
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(archivo)))) {
			// Firma de 8 bytes; IHDR va justo detrás: longitud (13), tipo, anchura, altura...
			if (is.readLong() != 0x89504E470D0A1A0AL || is.readInt() < 8 || is.readInt() != IHDR)
				return false;
			// Width is read as signed, so values of 2^31 or more come out negative and are
			// rejected like 0.
			width = is.readInt();
			return width > 0;
		} catch (IOException e) {
			System.err.println("No se puede leer el PNG: " + archivo.getAbsolutePath() + ": " + e.getMessage());
		}
		return false;
	}


	@Override
	public ImageFormat getFormat() {
		return ImageFormat.PNG;
	}


	@Override
	public int getWidth() {
		return width;
	}


}
