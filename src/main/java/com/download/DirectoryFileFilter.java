/*
 * Filters File entries, accepting only those that exist on disk as directories.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

/**
 * Accept all directory
 */
final class DirectoryFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    return file.isDirectory();
  }

}
