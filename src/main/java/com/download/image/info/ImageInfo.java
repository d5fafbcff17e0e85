package com.download.image.info;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Lee información de una imagen: tipo, anchura, altura, miniatura y orientación.
 */
public class ImageInfo {

	/**
	 * Ocho bytes de la cabecera de un archivo PNG.
	 */
	private static final int[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};
	private static final int[] JPEG_SIGNATURE = {255, 216};
	private static final int[] BMP_SIGNATURE = {66, 77};
	private static final int[] TIFF_LE_SIGNATURE = {73, 73, 42, 0};
	private static final int[] TIFF_BE_SIGNATURE = {77, 77, 0, 42};

	private static HashMap SIGNATURES = new HashMap();

	static {
		SIGNATURES.put(ImageFormat.PNG, PNG_SIGNATURE);
		SIGNATURES.put(ImageFormat.JPEG, JPEG_SIGNATURE);
		SIGNATURES.put(ImageFormat.BMP, BMP_SIGNATURE);
		SIGNATURES.put(ImageFormat.TIFF_LE, TIFF_LE_SIGNATURE);
		SIGNATURES.put(ImageFormat.TIFF_BE, TIFF_BE_SIGNATURE);
	}

	/**
	 * Factoría: para JPEG o PNG usa su lector específico y, si este lo lee, lo devuelve.
	 * A las demás imágenes se les carga una miniatura.
	 */
	public static ImageInfo read(File archivo) {
		ImageInfo info = new ImageInfo();
		// When the specific reader fails, this plain object is returned with only the format set:
		// width stays 0 and no thumbnail is loaded.
		ImageInfo result = info;
		info.format = detectFormat(archivo);
		switch (result.getFormat()) {
		case JPEG:
			JpegReader jpg = new JpegReader();
			if (jpg.readMetadata(archivo))
				result = jpg;
			break;
		case PNG:
			PngReader png = new PngReader();
			if (png.readMetadata(archivo))
				result = png;
			break;
		default:
			result.loadThumbnail(archivo);
			break;
		}
		return result;
	}

	/**
	 * Detecta el formato comparando los primeros bytes del archivo con las firmas conocidas.
	 * 
	 * @param archivo
	 * @return Tipo de la imagen según la secuencia de bytes al inicio, incluyendo TIFF.
	 * Devuelve UNKNOWN si no se reconoce el tipo de la imagen o si no es imagen.
	 */
	@SuppressWarnings("unchecked")
	private static ImageFormat detectFormat(File archivo) {
		ImageFormat formato = ImageFormat.UNKNOWN;
		ArrayList<ImageFormat> descartados = new ArrayList<ImageFormat>();
		// Deja el recurso una vez leído y evita que se quede
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(archivo))) {
			// Lee cada byte quitando los formatos que ya no coinciden
			for (int i = 0, b = 0; descartados.size() < SIGNATURES.size()  && formato == ImageFormat.UNKNOWN && (b = is.read()) != -1; ++i) {
				for (Object tipo : SIGNATURES.keySet()) {
					if (!descartados.contains(tipo)) {
						// A signature is either fully matched or discarded by the time i reaches
						// its length, so this index never runs past its array. All first bytes
						// differ, so at most one format survives byte 0 and map order does not
						// matter.
						if (((int[])SIGNATURES.get(tipo))[i] == b) {
							// Encontrada la firma?
							if (i+1 == ((int[])SIGNATURES.get(tipo)).length) {
								formato = (ImageFormat) tipo;
							}
						} else {
							// Quita este formato del "buscar"
							descartados.add((ImageFormat) tipo);
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println("No se puede leer el archivo: " + archivo.getAbsolutePath() + ": " + e.getMessage());
		}
		return formato;
	}


	public ImageFormat getFormat() {
		return format;
	}


	public Orientation getOrientation() {
		// Base images always report TOP, so getRotation gives 0 unless a subclass overrides this.
		return Orientation.TOP;
	}


	/**
	 * @return	Ángulo representado por la orientación o 0º si no tiene
	 */
	public final float getRotation() {
		float a = 0.0f;
		switch (getOrientation()) {
		case LEFT: a =  90f; break;
		case RIGHT: a = -90f; break;
		case DOWN: a = 180f; break;
		case TOP: break;
		}
		return a;
	}


	public int getWidth() {
		return width;
	}


	public boolean hasThumbnail() {
		return thumbnail != null;
	}


	/**
	 * @return	La miniatura codificada en JPEG, o null si no hay miniatura o no se puede codificar
	 */
	public ByteArrayInputStream getThumbnailStream() {
		if (thumbnail == null) {
			return null;
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageWriter escritor = null;
		try (ImageOutputStream salida = ImageIO.createImageOutputStream(os)) {
			Iterator it = ImageIO.getImageWritersByFormatName("JPEG");
			// With no JPEG writer, next() throws and the catch turns that into null.
			escritor = (ImageWriter) it.next();
			escritor.setOutput(salida);
			escritor.write(new IIOImage(thumbnail, null, null));
		} catch (Exception e) {
			return null;
		} finally {
			if (escritor != null) {
				escritor.dispose();
			}
		}
		// Read only after the try has closed salida, which flushes its data into os.
		return new ByteArrayInputStream(os.toByteArray());
	}


	private ImageFormat format = ImageFormat.UNKNOWN;
	private int width;
	private int height;
	private BufferedImage thumbnail;

	
	/**
	 * Lee el tamaño de la imagen y, si el lector lo admite, su miniatura.
	 */
	@SuppressWarnings("unchecked")
	protected final void loadThumbnail(File archivo) {
		ImageReader reader = null;
		try (ImageInputStream stream = ImageIO.createImageInputStream(archivo)) {
			for (Iterator it = ImageIO.getImageReaders(stream); it.hasNext() && thumbnail == null;) {
				reader = (ImageReader) it.next();
				// Rewind for every reader, since the previous one may have moved the stream
				// position.
				stream.seek(0);
				reader.setInput(stream);
				// Size is kept from the first reader that reports it.
				if (width == 0 || height == 0) {
					width = reader.getWidth(0);
					height = reader.getHeight(0);
				}
				if (reader.readerSupportsThumbnails() && reader.hasThumbnails(0)) {
					thumbnail = reader.readThumbnail(0, 0);
				}
				reader.dispose();
				// Cleared so the finally block only disposes a reader left open by an exception.
				reader = null;
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("File is null.");
		} catch (IndexOutOfBoundsException ioobe) {
			System.err.println("No image found in file:" + archivo.getAbsolutePath());
		} catch (IOException ioe) {
			System.err.println("Thumbnail read error (" + archivo.getName() + "): " + ioe.getMessage());
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}


}
