package com.download.image.info;

/**
 * Orientación de una imagen, según el giro que hay que aplicarle para verla derecha.
 * El ángulo de cada una lo da {@link ImageInfo#getRotation()}.
 */
public enum Orientation {

	/**
	 * Mirrored EXIF values share the constant of their rotation, so the mirroring itself is lost.
	 */
	TOP,	// Derecha, sin giro (EXIF 1 y 2)
	LEFT,	// Girar 90º en el sentido de las agujas del reloj (EXIF 6 y 5)
	RIGHT,	// Girar 90º en sentido contrario a las agujas del reloj (EXIF 8 y 7)
	DOWN;	// Girar 180º (EXIF 3 y 4)

}
