package com.download.image.info;

/**
 * Formatos de imagen que {@link ImageInfo} reconoce por la firma de los primeros bytes.
 */
public enum ImageFormat {

	UNKNOWN,
	PNG,
	JPEG,
	BMP,
	/**
	 * The two TIFF constants tell the little-endian and big-endian byte orders apart.
	 */
	TIFF_LE,
	TIFF_BE;

}
