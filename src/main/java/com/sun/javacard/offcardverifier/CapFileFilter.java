package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a file when its full path ends in ".cap"; the check is case-sensitive.
 */
class CapFileFilter implements FileFilter {
  public boolean accept(File file) 
  {
    // getPath() YES getName() NO
    String filename = file.getPath();
    return (filename.endsWith(".cap"));
  }
}
