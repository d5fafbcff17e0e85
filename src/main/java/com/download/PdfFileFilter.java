/*
 * Narrows a directory listing to regular files whose names end in .pdf, in any letter case.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class PdfFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept PDF files only
    if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf"))
      return true;

    return false;
  }

}
