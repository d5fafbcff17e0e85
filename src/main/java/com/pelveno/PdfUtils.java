/*
 * Counts the pages of a PDF file with PDFBox, returning -1 when loading fails, and closes any
 * loaded document before returning.
 */
package com.pelveno;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PdfUtils {

	public static int countPages(final File pdfFile) {
		PDDocument pdoc = null;
		try {
			
			pdoc = PDDocument.load(pdfFile);
			return pdoc.getNumberOfPages();
			
		} catch (final IOException e) {
			System.err.println("[PDFUtils | countPDFsheets] Error al leer PDF (" + pdfFile.getAbsolutePath() + ")");
			e.printStackTrace();
			return -1;
		} finally {
			if (pdoc != null)
				try {
					pdoc.close();
				} catch (final Exception e) {}
		}
	}

}
