/*
 * Accepts only regular files whose name ends in .ipf, ignoring letter case.
 */
package com.download;

import java.io.File;
import java.io.FileFilter;

final class IpfFileFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    // accept IPF files only
    if (file.isFile() && file.getName().toLowerCase().endsWith(".ipf"))
      return true;

    // Directories, missing paths and other extensions are rejected here.
    return false;
  }

}
