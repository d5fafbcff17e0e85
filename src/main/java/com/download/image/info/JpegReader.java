package com.download.image.info;

import java.awt.color.ICC_Profile;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Lee las cabeceras de un JPEG recorriendo sus marcadores: el tamaño (SOFn) y, del bloque EXIF (APP1),
 * la orientación y la miniatura. También incrusta un perfil ICC en un JPEG ya escrito.
 */
public class JpegReader extends ImageInfo {

	/**
	 * Cabecera de un segmento APP1 con datos EXIF.
	 */
	private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

	/**
	 * Cabecera de un segmento APP2 con un trozo del perfil ICC.
	 */
	private static final byte[] ICC_HEADER = {'I', 'C', 'C', '_', 'P', 'R', 'O', 'F', 'I', 'L', 'E', 0};

	/**
	 * Bytes del perfil en cada APP2: 65535 - 2 (longitud) - 12 (cabecera) - 2 (número de trozo y total).
	 */
	private static final int ICC_CHUNK_SIZE = 65519;

	private int width;
	/**
	 * Stays TOP when there is no EXIF segment or it has no 0x0112 tag.
	 */
	private Orientation orientation = Orientation.TOP;
	private byte[] thumbnail;


	public JpegReader() {
	}


	/**
	 * Recorre los marcadores hasta el primer SOFn: lee la anchura y, si antes hay un APP1 EXIF,
	 * la orientación (etiqueta 0x0112) y la miniatura JPEG incrustada.
	 * 
	 * @param archivo
	 * @return true si es un JPEG y se ha encontrado su tamaño
	 */
	boolean readMetadata(File archivo) {
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(archivo)))) {
			if (is.readUnsignedShort() != 0xFFD8)
				return false;

			boolean exifLeido = false;
			// The loop ends at the first SOFn, at SOS or EOI, or on a truncated file through the
			// EOFException caught below.
			while (true) {
				int marcador = nextMarker(is);
				// EOI o SOS: ya no hay más cabeceras
				if (marcador == 0xD9 || marcador == 0xDA)
					return false;
				// TEM y RSTn no llevan longitud
				if (marcador == 0x01 || (marcador >= 0xD0 && marcador <= 0xD7))
					continue;

				// The stored length counts its own 2 bytes, so a value below 2 is corrupt and ends
				// the read.
				int longitud = is.readUnsignedShort() - 2;
				if (longitud < 0)
					return false;

				if (isSof(marcador)) {
					// Precisión (1 byte) y altura (2), que ImageInfo no expone; luego la anchura
					is.skipNBytes(3);
					width = is.readUnsignedShort();
					return width > 0;
				} else if (marcador == 0xE1 && !exifLeido) {
					byte[] datos = new byte[longitud];
					is.readFully(datos);
					exifLeido = readExif(datos);
				} else {
					is.skipNBytes(longitud);
				}
			}
		} catch (IOException e) {
			System.err.println("No se puede leer el JPEG: " + archivo.getAbsolutePath() + ": " + e.getMessage());
		}
		return false;
	}


	/**
	 * Salta los bytes de relleno y devuelve el código del siguiente marcador (el byte tras 0xFF).
	 */
	private static int nextMarker(DataInputStream is) throws IOException {
		// Bytes before the 0xFF are skipped, so stray data between segments does not stop the
		// scan.
		int b = is.readUnsignedByte();
		while (b != 0xFF)
			b = is.readUnsignedByte();
		while (b == 0xFF)
			b = is.readUnsignedByte();
		return b;
	}


	/**
	 * SOF0 a SOF15, menos DHT (C4), JPG (C8) y DAC (CC).
	 */
	private static boolean isSof(int marcador) {
		return marcador >= 0xC0 && marcador <= 0xCF && marcador != 0xC4 && marcador != 0xC8 && marcador != 0xCC;
	}


	/**
	 * Lee la orientación del IFD0 y la miniatura del IFD1 de un segmento APP1.
	 * 
	 * @param datos Contenido del segmento, sin marcador ni longitud
	 * @return true si el segmento es EXIF
	 */
	private boolean readExif(byte[] datos) {
		if (datos.length < EXIF_HEADER.length + 8 || !startsWith(datos, 0, EXIF_HEADER))
			return false;

		// Las posiciones del TIFF se cuentan desde su cabecera ("II" o "MM")
		ByteBuffer tiff = ByteBuffer.wrap(datos, EXIF_HEADER.length, datos.length - EXIF_HEADER.length).slice();
		// Bytes 6 and 7 are the TIFF byte-order mark; ByteBuffer is big-endian by default, which
		// already fits "MM".
		if (datos[6] == 'I' && datos[7] == 'I')
			tiff.order(ByteOrder.LITTLE_ENDIAN);
		else if (datos[6] != 'M' || datos[7] != 'M')
			return false;

		try {
			// The IFD0 offset is at byte 4 of the TIFF header; each IFD is a 2-byte count, 12-byte
			// entries, then the 4-byte offset of the next IFD.
			int ifd0 = tiff.getInt(4);
			int n = tiff.getShort(ifd0) & 0xFFFF;
			for (int i = 0; i < n; i++) {
				int entrada = ifd0 + 2 + 12 * i;
				if ((tiff.getShort(entrada) & 0xFFFF) == 0x0112)
					orientation = toOrientation(tagValue(tiff, entrada));
			}

			// For example, IFD0 at 8 with 10 entries puts the IFD1 offset at 8 + 2 + 120 = 130.
			int ifd1 = tiff.getInt(ifd0 + 2 + 12 * n);
			// If ifd1 equalled ifd0, IFD0 would be read again as the thumbnail directory.
			if (ifd1 > 0 && ifd1 != ifd0) {
				int inicio = 0, longitud = 0;
				n = tiff.getShort(ifd1) & 0xFFFF;
				for (int i = 0; i < n; i++) {
					int entrada = ifd1 + 2 + 12 * i;
					int etiqueta = tiff.getShort(entrada) & 0xFFFF;
					// 0x0201 and 0x0202 give the thumbnail offset and byte length, both relative
					// to the TIFF header.
					if (etiqueta == 0x0201)
						inicio = tagValue(tiff, entrada);
					else if (etiqueta == 0x0202)
						longitud = tagValue(tiff, entrada);
				}
				// Solo si es un JPEG completo dentro del segmento
				if (inicio > 0 && longitud > 2 && longitud <= tiff.capacity() - inicio
						&& (tiff.get(inicio) & 0xFF) == 0xFF && (tiff.get(inicio + 1) & 0xFF) == 0xD8) {
					// Turns the TIFF offset into an index in datos, e.g. 500 becomes 506.
					inicio += EXIF_HEADER.length;
					thumbnail = Arrays.copyOfRange(datos, inicio, inicio + longitud);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// EXIF truncado o dañado: se queda con lo leído hasta aquí
		}
		return true;
	}


	/**
	 * Valor de una entrada de IFD con un único SHORT o LONG.
	 */
	private static int tagValue(ByteBuffer tiff, int entrada) {
		// Type 3 is SHORT, stored left-justified in the 4-byte value field at entry offset 8, so
		// only its first two bytes are read.
		if (tiff.getShort(entrada + 2) == 3)
			return tiff.getShort(entrada + 8) & 0xFFFF;
		return tiff.getInt(entrada + 8);
	}


	/**
	 * Orientación EXIF; las versiones con espejo (2, 4, 5, 7) se toman por su giro.
	 */
	private static Orientation toOrientation(int exif) {
		switch (exif) {
		case 3: case 4: return Orientation.DOWN;
		case 6: case 5: return Orientation.LEFT;
		case 8: case 7: return Orientation.RIGHT;
		default: return Orientation.TOP;
		}
	}


	private static boolean startsWith(byte[] datos, int pos, byte[] prefijo) {
		if (pos < 0 || pos + prefijo.length > datos.length)
			return false;
		return Arrays.equals(datos, pos, pos + prefijo.length, prefijo, 0, prefijo.length);
	}


	@Override
	public ImageFormat getFormat() {
		return ImageFormat.JPEG;
	}


	@Override
	public Orientation getOrientation() {
		return orientation;
	}


	@Override
	public int getWidth() {
		return width;
	}


	@Override
	public boolean hasThumbnail() {
		return thumbnail != null;
	}


	/**
	 * @return	La miniatura EXIF (ya es JPEG), o null si no tiene
	 */
	@Override
	public ByteArrayInputStream getThumbnailStream() {
		return (thumbnail != null) ? new ByteArrayInputStream(thumbnail) : null;
	}


	/**
	 * Reescribe el JPEG de la ruta con el perfil ICC en segmentos APP2 "ICC_PROFILE" detrás de SOI y APP0.
	 * Los perfiles ICC que ya tuviera se quitan.
	 * 
	 * @param perfil
	 * @param ruta		JPEG ya escrito
	 * @return true si se ha reescrito el archivo
	 */
	public static boolean embedProfile(ICC_Profile perfil, String ruta) {
		try {
			byte[] jpeg = Files.readAllBytes(Paths.get(ruta));
			byte[] icc = perfil.getData();
			// Ceiling division, e.g. a 70000-byte profile needs 2 chunks; the chunk counter is a
			// single byte, hence the limit of 255.
			int trozos = (icc.length + ICC_CHUNK_SIZE - 1) / ICC_CHUNK_SIZE;
			if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8 || trozos < 1 || trozos > 255)
				return false;

			// Each chunk adds 18 bytes: marker 2, length 2, header 12, sequence and count 2.
			ByteArrayOutputStream os = new ByteArrayOutputStream(jpeg.length + icc.length + 18 * trozos);
			os.write(jpeg, 0, 2);
			int pos = 2;
			boolean insertado = false;
			// Copia las cabeceras hasta SOS; el resto va tal cual
			while (true) {
				if (pos + 2 > jpeg.length || (jpeg[pos] & 0xFF) != 0xFF)
					return false;
				int marcador = jpeg[pos + 1] & 0xFF;
				// Fill bytes before a marker are dropped from the output.
				if (marcador == 0xFF) {
					pos++;
					continue;
				}
				// The profile goes before the first segment that is not APP0, so APP0 segments
				// stay first; with no other segment it goes right before SOS or EOI.
				if (marcador != 0xE0 && !insertado) {
					writeIccChunks(os, icc, trozos);
					insertado = true;
				}
				if (marcador == 0xDA || marcador == 0xD9)
					break;
				if (pos + 4 > jpeg.length)
					return false;
				int longitud = 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
				if (longitud < 4 || pos + longitud > jpeg.length)
					return false;
				// Existing ICC_PROFILE segments are left out so only the new profile remains;
				// other APP2 segments are copied.
				if (marcador != 0xE2 || !startsWith(jpeg, pos + 4, ICC_HEADER))
					os.write(jpeg, pos, longitud);
				pos += longitud;
			}
			// From SOS on, the scan data is copied unchanged.
			os.write(jpeg, pos, jpeg.length - pos);

			// The file is only overwritten once the whole new image is built, so an earlier
			// failure leaves it untouched.
			Files.write(Paths.get(ruta), os.toByteArray());
			return true;
		} catch (Exception e) {
			System.err.println("No se puede incrustar el perfil ICC en " + ruta + ": " + e.getMessage());
			return false;
		}
	}


	/**
	 * Escribe el perfil en segmentos APP2: cabecera, número de trozo (desde 1), total de trozos y datos.
	 */
	private static void writeIccChunks(ByteArrayOutputStream os, byte[] icc, int trozos) {
		for (int i = 0; i < trozos; i++) {
			int inicio = i * ICC_CHUNK_SIZE;
			int n = Math.min(ICC_CHUNK_SIZE, icc.length - inicio);
			// The length counts itself, the header, the two counter bytes and the data; a full
			// chunk gives exactly 65535.
			int longitud = 2 + ICC_HEADER.length + 2 + n;
			os.write(0xFF);
			os.write(0xE2);
			os.write(longitud >> 8);
			os.write(longitud & 0xFF);
			os.write(ICC_HEADER, 0, ICC_HEADER.length);
			os.write(i + 1);
			os.write(trozos);
			os.write(icc, inicio, n);
		}
	}


}
