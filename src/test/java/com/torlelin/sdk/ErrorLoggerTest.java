/*
 * Runs ErrorLogger under Robolectric against the crash library's file store and checks handler
 * installation, stored traces with their side files, user id caching, trimming and upload. Traces
 * are found by listing .stacktrace files in Constants.FILES_PATH, and each one's user id is read
 * from the matching .user file. storeTrace retries an action up to a bound until a new trace
 * carries the expected user id. setUp gives each test a known device id and points the library's
 * path at the current application's files.
 */
package com.torlelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import crashservice.CrashServer;

import net.hockeyapp.android.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A known device id lets the user id test look for it inside getUserId's result.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    // Each test has a new application with its own files, but the library keeps the first one's path.
    Constants.FILES_PATH = app.getFilesDir().getAbsolutePath();
  }

  @Test
  public void initializeKeepsAppContextAndStoresUncaughtExceptions() throws Exception {
    ErrorLogger.initialize(app);
    assertSame(app, ErrorLogger.appContext);
    // The bound of 2000 tries leaves room for attempts that store nothing.
    storeTrace(() -> throwOnThread("uncaught on a thread"), 2000, new SampledExceptionListener().getUserID());
  }

  @Test
  public void initializeChainedKeepsTheAppsHandlerAndTheOneThatReplacedOurs() throws Exception {
    // As in a new process whose app has its own handler: none of ours is installed yet.
    for (String name : new String[] {"defaultHandler", "exceptionHandler"}) {
      Field field = ErrorLogger.class.getDeclaredField(name);
      field.setAccessible(true);
      // Clearing both static fields makes the next initializeChained treat the handler set just
      // below as the app's own.
      field.set(null, null);
    }
    List<String> received = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> received.add("app: " + throwable.getMessage()));
    ErrorLogger.initializeChained(app);
    // The expected list holds "app: first" once, so this second call must not add another link to
    // the chain.
    ErrorLogger.initializeChained(app);
    throwOnThread("first");
    Thread.setDefaultUncaughtExceptionHandler(
            (thread, throwable) -> received.add("replacement: " + throwable.getMessage()));
    // After the app replaced the installed handler, this call is expected to chain to the
    // replacement, so the first app handler no longer hears of exceptions.
    ErrorLogger.initializeChained(app);
    throwOnThread("second");
    assertEquals(Arrays.asList("app: first", "replacement: second"), received);
  }

  @Test
  public void sampledUncaughtExceptionIsStoredWithTheListenersUserId() throws Exception {
    ErrorLogger.initialize(app);
    storeTrace(() -> ErrorLogger.handleUncaughtException(new IllegalStateException("uncaught")), 2000,
            new SampledExceptionListener().getUserID());
  }

  @Test
  public void sampledCaughtExceptionIsStoredWithTheUserId() throws Exception {
    ErrorLogger.initialize(app);
    // The larger bound of 20000 leaves room for caught exceptions being stored on fewer tries.
    storeTrace(() -> ErrorLogger.logException(new IllegalArgumentException("caught")), 20000, ErrorLogger.getUserId());
  }

  @Test
  public void userIdHoldsAppIdAndDeviceIdAndIsReused() {
    ErrorLogger.initialize(app);
    // Clearing the cache makes getUserId build the id again from the package name and device id.
    ErrorLogger.cachedUserId = null;
    String userId = ErrorLogger.getUserId();
    assertTrue(userId, userId.contains(app.getPackageName()) && userId.contains("device-1"));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
    // The device id changed, so only a cached string can be the same object.
    assertSame(userId, ErrorLogger.getUserId());
  }

  @Test
  public void repeatInitializeDeletesStoredTracesOnlyAboveTwenty() throws Exception {
    ErrorLogger.initialize(app);
    File dir = new File(Constants.FILES_PATH);
    for (File file : dir.listFiles()) {
      file.delete();
    }
    // Empty traces are never sent, so only the trim can remove them; side files are not counted.
    for (int i = 0; i < 20; i++) {
      // Twenty traces beside twenty side files: a count of all files would see forty and trim.
      new File(dir, i + ".stacktrace").createNewFile();
      new File(dir, i + ".user").createNewFile();
    }
    ErrorLogger.initialize(app);
    // At exactly twenty nothing is deleted; the twenty-first trace makes the next initialize
    // delete every one.
    assertEquals(20, traces().size());
    new File(dir, "20.stacktrace").createNewFile();
    ErrorLogger.initialize(app);
    assertEquals(0, traces().size());
  }

  @Test
  public void storedTracesAreUploadedToTheCrashServiceAndThenDeleted() throws Exception {
    ErrorLogger.initialize(app);
    Path received = Files.createTempDirectory("received");
    String message = "upload " + System.nanoTime();
    try (CrashServer server = new CrashServer(0, received)) {
      // The global proxy properties send the library's HTTPS requests to the server on the free
      // port it picked from 0.
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", String.valueOf(server.port()));
      String trace = storeTrace(() -> ErrorLogger.logException(new IllegalArgumentException(message)), 20000,
              ErrorLogger.getUserId());
      // Polls up to 200 times at 100 ms, about 20 seconds, until the trace file is gone and the
      // server holds the report.
      for (int i = 0; i < 200 && (traces().contains(trace) || !reported(received, message)); i++) {
        Thread.sleep(100);
      }
      assertTrue(reported(received, message));
      assertFalse(traces().contains(trace));
    } finally {
      // These are process-wide properties, so they are cleared for later tests even when the
      // upload check fails.
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
  }

  private static void throwOnThread(String message) throws InterruptedException {
    Thread thread = new Thread(() -> {
      throw new IllegalStateException(message);
    });
    thread.start();
    // join returns only after the thread has ended, so its uncaught exception has been handled
    // before the caller looks.
    thread.join();
  }

  interface Action {
    void run() throws Exception;
  }

  // Repeats the action until a trace that was not stored before appears with this user id. The
  // library's own handler may store uncaught exceptions too, without it.
  private static String storeTrace(Action action, int bound, String userId) throws Exception {
    // Names taken before the action, so traces left by earlier tests or other handlers are not
    // taken as new.
    List<String> before = traces();
    for (int i = 0; i < bound; i++) {
      action.run();
      for (String trace : traces()) {
        // userOf gives null when the .user file is absent, which never equals userId.
        if (!before.contains(trace) && userId.equals(userOf(trace))) {
          return trace;
        }
      }
    }
    fail("no trace stored for " + userId + " in " + bound + " tries");
    return null;
  }

  private static List<String> traces() {
    return Arrays.asList(new File(Constants.FILES_PATH).list(new StackFilter()));
  }

  // True once the crash service has a report of this message from getUserId()
  private static boolean reported(Path folder, String message) throws IOException {
    for (File report : folder.toFile().listFiles()) {
      String text = Files.readString(report.toPath());
      // Matches the header CrashServer.store writes: "userID: " and the stripped id between line
      // breaks.
      if (text.contains("\nuserID: " + ErrorLogger.getUserId() + "\n") && text.contains(message)) {
        return true;
      }
    }
    return false;
  }

  private static String userOf(String trace) {
    try {
      // The side file shares the trace's base name, so 3.stacktrace pairs with 3.user.
      return Files.readString(new File(Constants.FILES_PATH, trace.replace(".stacktrace", ".user")).toPath());
    } catch (IOException e) {
      return null; // not stored with a user id, or already sent
    }
  }

}
