/*
 * Accepts only regular files whose lower-cased name ends in .jpg or .jpeg, so photo.JPEG passes
 * but photo.jpe does not.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class JpegFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept JPEG files only
    if (file.isFile() && file.getName().toLowerCase().matches(".*\\.jpe?g"))
      return true;

    return false;
  }

}
