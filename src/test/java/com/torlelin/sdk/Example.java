package com.torlelin.sdk;

import android.content.Context;
import android.provider.Settings;

import net.hockeyapp.android.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What an app does with the crash reporting, run under Robolectric as the Android host:
 * mvn -q test -Dtest=Example -Dcrash.port=18443 (with the crash service stand-in listening there).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    ErrorLogger.initialize(context);

    // The system property example.count overrides the default of 3000 passes.
    int count = Integer.getInteger("example.count", 3000);
    for (int i = 0; i < count; i++) {
      try {
        // This always throws, since "entry i" is not a number, so each pass logs one exception.
        Integer.parseInt("entry " + i);
      } catch (NumberFormatException e) {
        ErrorLogger.logException(e);
      }
    }
    Thread worker = new Thread(() -> {
      throw new IllegalStateException("left uncaught on a worker thread");
    }, "worker");
    worker.start();
    worker.join();

    // The next start sends what is still stored.
    ErrorLogger.initialize(context);
    // Gives the upload started by initialize five seconds before the remaining traces are counted.
    Thread.sleep(5000);
    System.out.println("traces still stored: " + new File(Constants.FILES_PATH).list(new StackFilter()).length);
  }

}
