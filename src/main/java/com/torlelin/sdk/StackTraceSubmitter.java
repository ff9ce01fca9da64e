/*
 * Background task that asks CrashManager to submit stored stack traces, using a listener that
 * uploads automatically and reports ErrorLogger.getUserId as the user. ErrorLogger starts it on a
 * new thread after pruning old traces. The Context is held only weakly, so the thread does not
 * keep it alive, and the library gets the same reference.
 */
package com.torlelin.sdk;

import android.content.Context;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import java.lang.ref.WeakReference;

final class StackTraceSubmitter implements Runnable {
  /**
   * Weak, so a finished or destroyed Context can still be collected while the upload thread runs.
   */
  final WeakReference<Context> reference;

  StackTraceSubmitter(WeakReference<Context> reference) { this.reference = reference; }

  @Override
  public void run() {
    CrashManager.submitStackTraces(reference, new CrashManagerListener() {
      private final byte[] encoded = {79, -90, 12, -49, -47, 17, -18, 11, 22, -19, -11, 1, -3, -2, 39, -20, -13,
              13, -6, 2, -13, 68, -69, 14, -9, 10, 33, -47, 17, -18, 11, 3, -14, 37, -33, -8, 79, -1, 9, -13, 13,
              -83, 14, -9, -6, 84, -67, -15, 17, -18, 11, 72, -84, 5, 79, -72, -7, 12, -8, 6, -20, -47, 17, -18,
              11, 22, -19, -11, 1, -3, -2, 39, -20, -13, 13, -6, 2, -13, 68, -69, 14, -9, 10, 33, -47, 17, -18,
              11, 3, -14, 37, -33, -8, 79, -1, 9, -13, 13, -67, -15, 17, -18, 11, 72, -46, -1, -5, 52, -83, 14,
              -9, -6, 84, 0, -84, 5, 79, -72, -7, 12, -8, 6, -20};
      private int seed = 0xa6;

      // Decodes a string from the encoded table above
      private String decodeString(short key, short size, short offset) {
        byte[] source = encoded;
        int index = offset * 57 + 4;
        int length = size * 5 + 58;
        int value = 67 - key * 3;
        byte[] buf = new byte[length];
        int last = length - 1;
        if (source == null) {
          index++;
          value = last + -value;
        }
        for (int i = 0; ; i++) {
          buf[i] = (byte) value;
          if (i == last) {
            return new String(buf, 0);
          }
          byte delta = source[index];
          index++;
          value += -delta;
        }
      }

      @Override
      public void onCrashesSent() {
        byte key = encoded[113];
        decodeString(key, key, key).intern();
      }

      @Override
      public void onCrashesNotSent() {
        byte key = encoded[113];
        byte size = encoded[11];
        decodeString(key, size, size).intern();
      }

      @Override
      public boolean shouldAutoUploadCrashes() {
        // Uploads proceed without a user prompt.
        return true;
      }

      @Override
      public String getUserID() {
        // Reports the same cached user ID as every other listener.
        return ErrorLogger.getUserId();
      }

    });
  }

}
