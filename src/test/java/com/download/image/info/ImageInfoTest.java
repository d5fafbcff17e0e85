/*
 * Checks that ImageInfo.read reports format, width and rotation for files written to a temporary
 * folder: a 40 × 20 JPEG with a hand-made Exif segment inserted must give orientation LEFT and a
 * 90° rotation, and a plain 37 × 21 PNG must give 0.
 */
package com.download.image.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageInfoTest {

	@TempDir
	Path dir;


	@Test
	void jpegConOrientacionExif() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Encoded in memory so its bytes can be split and spliced.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_3BYTE_BGR), "jpg", os);
		byte[] jpeg = os.toByteArray();

		// APP1 Exif big-endian: IFD0 con una sola entrada, Orientation (0x0112) = 6
		byte[] app1 = {
			(byte) 0xFF, (byte) 0xE1, 0, 34,
			'E', 'x', 'i', 'f', 0, 0,
			'M', 'M', 0, 42, 0, 0, 0, 8,
			0, 1,
			0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
			0, 0, 0, 0
		};
		// Tras SOI
		ByteArrayOutputStream conExif = new ByteArrayOutputStream();
		// The encoder output is split after its first two bytes, and the hand-made segment is
		// written between the two parts, ahead of the encoder's own segments.
		conExif.write(jpeg, 0, 2);
		conExif.write(app1);
		conExif.write(jpeg, 2, jpeg.length - 2);
		File archivo = dir.resolve("girada.jpg").toFile();
		Files.write(archivo.toPath(), conExif.toByteArray());

		ImageInfo info = ImageInfo.read(archivo);
		assertEquals(ImageFormat.JPEG, info.getFormat());
		assertEquals(40, info.getWidth());
		// Orientation and rotation come only from the inserted segment; the pixels themselves are
		// not rotated.
		assertEquals(Orientation.LEFT, info.getOrientation());
		assertEquals(90f, info.getRotation());
	}


	@Test
	void png() throws Exception {
		File archivo = dir.resolve("imagen.png").toFile();
		// The PNG carries no orientation data, so the expected rotation is 0.
		ImageIO.write(new BufferedImage(37, 21, BufferedImage.TYPE_INT_ARGB), "png", archivo);

		ImageInfo info = ImageInfo.read(archivo);
		assertEquals(ImageFormat.PNG, info.getFormat());
		assertEquals(37, info.getWidth());
		assertEquals(0f, info.getRotation());
	}

}
