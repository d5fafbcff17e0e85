package es.qualavex.ATLmanager;

/**
 * Arranque de la aplicación con JavaFX en el class path (una clase main que extiende Application
 * necesitaría el module path).
 */
public final class Launcher {

	/**
	 * This class must not extend Application itself, or the class-path start described above stops
	 * working.
	 */
	public static void main(String[] args) {
		ATLmanager.main(args);
	}
}
