/*
 * Accepts any entry whose name ends in .template regardless of case, without checking that it is a
 * regular file.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class TemplateFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept TEMPLATE files only
    return file.getName().toLowerCase().endsWith(".template");
  }

}
