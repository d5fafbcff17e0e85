/*
 * Accepts any entry named with a .lac suffix in any case; directories are not excluded.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class LacFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept LAC files only
    return file.getName().toLowerCase().endsWith(".lac");
  }

}
