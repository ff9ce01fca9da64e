package com.torlelin.sdk;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files in which the crash library keeps a stack trace, not their side files.
 */
final class StackFilter implements FilenameFilter {

  @Override
  public boolean accept(File dir, String name) {
    // Only the name's suffix is checked, so any name with this ending passes.
    return name.endsWith(".stacktrace");
  }

}
