/*
 * Crash listener for sampled uncaught exceptions: the user ID it reports is a string decoded from
 * its own byte table followed by ErrorLogger.getUserId.
 */
package com.torlelin.sdk;

import net.hockeyapp.android.CrashManagerListener;

final class SampledExceptionListener extends CrashManagerListener {

  @Override
  public String getUserID () {
    byte key = encoded[4];
    return decodeString(key, key, key).intern() + ErrorLogger.getUserId();
  }

  private static final byte[] encoded = {15, -60, 79, 120, 0};
  private static int seed = 0xb8;

  // Decodes a string from the encoded table above
  private static String decodeString(byte key, int size, int shift) {
    int index = 3 - key * 4;
    int length = 2 - size * 4;
    int value = shift * 4 + 85;
    byte[] source = encoded;
    byte[] buf = new byte[length];
    if (source == null) {
      value = index + value - 13;
    }
    for (int i = 0; ; i++) {
      index++;
      buf[i] = (byte) value;
      if (i + 1 == length) {
        return new String(buf, 0);
      }
      value = source[index] + value - 13;
    }
  }

}
