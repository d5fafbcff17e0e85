/*
 * JPEG writing, image-size probing and luminance-to-alpha conversion on java.awt images through
 * ImageIO. saveAsJpeg hands off to writeJpeg, which flattens the image to opaque BGR, writes it
 * with a chosen quality and JFIF density, and can embed an ICC profile afterwards. getImageSize
 * opens a file and lets readImageSize ask the first matching ImageIO reader for the first image's
 * dimensions. luminanceToAlpha builds a new ARGB image whose alpha comes from pixel brightness.
 */
package com.image;

import com.download.image.info.JpegReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

public final class ImageUtils extends Component {

	public static boolean saveAsJpeg(final BufferedImage image, final String output
								   , final float jpegQuality
								   , final int dpi ) {
		// Always written with quality 0.8 and 254 dpi; the quality and dpi arguments are ignored.
		return ImageUtils.writeJpeg(image, output, 0.8F, 254, null, null);
	}

	/**
	 * Returns true on success and false after any exception, so callers only learn whether the
	 * file was written. The image_safe argument is not read.
	 */
	private static boolean writeJpeg(final BufferedImage image, final String output
								   , final float jpegQuality
								   , final int dpi
								   , final ICC_Profile profile
								   , final BufferedImage image_safe) {
		ImageOutputStream stream = null;
		ImageWriter writer_jpeg = null;

		try {
			
			BufferedImage image_rgb = null;
			// Non-BGR images are drawn onto a white-filled BGR canvas, so transparent areas come
			// out white instead of black in the opaque JPEG.
			if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				image_rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				final Graphics2D g = image_rgb.createGraphics();
				g.setColor(new Color(255, 255, 255));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.drawImage(image, 0, 0, null);
				g.dispose();
			}

			BufferedImage image_rgb_or_image = image_rgb != null ? image_rgb : image;
			File file = new File(output);
			// Any existing file is deleted first, so a shorter output never leaves old trailing
			// bytes behind.
			if (file.exists())
				file.delete();

			writer_jpeg = ImageIO.getImageWritersByFormatName("JPEG").next();
			stream = ImageIO.createImageOutputStream(file);
			writer_jpeg.setOutput(stream);

			ImageWriteParam writer_params = writer_jpeg.getDefaultWriteParam();
			// A quality outside 0 to 1 leaves the writer's default compression.
			if (jpegQuality >= 0f && jpegQuality <= 1f) {
				writer_params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writer_params.setCompressionQuality(jpegQuality);
			}

			IIOMetadata metadata = writer_jpeg.getDefaultImageMetadata(new ImageTypeSpecifier(image_rgb_or_image), writer_params);
			IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
			NodeList jfif_app0 = tree.getElementsByTagName("app0JFIF");
			if (jfif_app0 != null && jfif_app0.getLength() > 0) {
				IIOMetadataNode node = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);
				// In JFIF, resUnits 1 means the densities are dots per inch. Density is only
				// changed when dpi is positive, and otherwise the default metadata is written.
				if (dpi > 0) {
					node.setAttribute("Xdensity", Integer.toString(dpi));
					node.setAttribute("Ydensity", Integer.toString(dpi));
					node.setAttribute("resUnits", "1");
				}

				if (dpi > 0)
					metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
			}

			writer_jpeg.write(null, new IIOImage(image_rgb_or_image, null, metadata), writer_params);
			// The writer and stream are released before profile embedding, so the finished file is
			// on disk when JpegReader reopens it by path.
			writer_jpeg.dispose();
			stream.close();

			if (profile != null)
				return JpegReader.embedProfile(profile, output);
			else
				return true;

		} catch (final Exception e) {
			e.printStackTrace();
			// The writer and stream are cleaned up on the failure path too, with any error from
			// closing ignored.
			if (writer_jpeg != null)
				writer_jpeg.dispose();
			try {
				if (stream != null)
					stream.close();
			} catch (final Exception ioe) {};
			
			return false;
		}
	}

	/**
	 * Returns {width, height}, or null when the file is missing, unreadable or of no known format.
	 * Every failure is logged and none is thrown.
	 */
	public static int[] getImageSize(final String path) {
		try {
			try (FileInputStream fis = new FileInputStream(path)) {
				return readImageSize(fis);
			}
		} catch (FileNotFoundException e) {
			System.err.println("[ImageUtils.getImageSize] Archivo no encontrado: " + path);
		} catch (IOException e) {
			System.err.println("[ImageUtils.getImageSize] Error de lectura: " + path);
		} catch (Throwable t) {
			System.err.println("[ImageUtils.getImageSize] " + t.getMessage());
		}
		return null;
	}

	private static int[] readImageSize(final InputStream istream) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(istream)) {
			// Only the first reader that claims the stream is tried, and only image index 0 is
			// measured.
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (readers.hasNext()) {
				final ImageReader reader = readers.next();
				try {
					reader.setInput(iis);
					return new int[]{reader.getWidth(0), reader.getHeight(0)};
				} finally {
					reader.dispose();
				}
			} return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	
    /**
     * Keeps each pixel's RGB and replaces its alpha with one minus luminance to the power 1.6,
     * capped at the original alpha. White becomes fully transparent and black keeps its alpha. Mid
     * grey 128 at alpha 255 gives luminance 0.502, then 0.332 after the power, so the new alpha is
     * 170. Fully transparent pixels stay at alpha 0.
     */
    public static BufferedImage luminanceToAlpha(final BufferedImage image) {
        if (image == null)
            throw new IllegalArgumentException("'image' must not be null");

        // A zero-sized image is returned as is rather than copied.
        if (image.getWidth() == 0 || image.getHeight() == 0)
            return image;

        BufferedImage result = null;
        for (int hor = 0; hor < image.getWidth(); hor++)
            for (int ver = 0; ver < image.getHeight(); ver++) {
                final int value = image.getRGB(hor, ver);
                
                int alpha = (value >> 24) & 0xFF;
                if (alpha != 0) {
                	
                    final int r = (value >> 16) & 0xFF;
                    final int g = (value >> 8) & 0xFF;
                    final int b = value & 0xFF;

                    // Weighted luminance; darker pixels become more opaque, never above the original alpha.
                    double cie = r / 255D * 0.21D + g / 255D * 0.72D + b / 255D * 0.07D;

					cie = 1D - Math.pow(cie, 1.6D);

					cie = Math.min(255, (int) Math.round(cie * 255D));

					cie = Math.min((int) cie, alpha);
					alpha = (int) cie;
                }

                final int newValue = (alpha << 24) | (value & 0x00FFFFFF);

                // The result is allocated on the first pixel, and the check above guarantees at
                // least one, so it is never null on return.
                if (result == null)
                    result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                result.setRGB(hor, ver, newValue);
            }

        return result;
    }

}
