/*
 * Accepts any entry whose name ends in .ini in any letter case, including directories with such a
 * name.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class IniFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept INI files only
    return file.getName().toLowerCase().endsWith(".ini");
  }
}
