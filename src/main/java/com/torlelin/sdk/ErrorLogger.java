/*
 * Routes uncaught and explicitly logged exceptions into the HockeyApp crash manager, keeping only
 * a random sample of them. initialize or initializeChained stores the application context, starts
 * the crash manager once and installs a CrashExceptionHandler as the thread default handler, whose
 * listener feeds handleUncaughtException. Both the sampled paths save the exception with a
 * listener that reports getUserId, then prune stored traces and submit them on a new thread.
 * appContext, the initialized flag and the two handler fields are static state shared by every
 * path, so initialization has to come before logging.
 */
package com.torlelin.sdk;

import android.content.Context;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

public class ErrorLogger {

  /**
   * Handler this class installed most recently; a later chained call compares the current default
   * against it to spot a replacement.
   */
  private static Thread.UncaughtExceptionHandler exceptionHandler;
  /**
   * End of the handler chain, set at most once and reused as the fallback next handler.
   */
  private static Thread.UncaughtExceptionHandler defaultHandler;

  /**
   * Volatile so the unlocked check in startCrashManager and registerHandlers sees the write made
   * inside the lock.
   */
  private static volatile boolean initialized = false;

  private static final Object initLock = new Object();

  /**
   * Stored trace count above which deleteOldStackTraces asks CrashManager to delete them: 21 files
   * trigger it, 20 do not.
   */
  private static int maxStackTraceFiles = 20;

  /**
   * Lazily built by getUserId and reused afterwards.
   */
  static String cachedUserId = null;

  /**
   * Listener given to each installed CrashExceptionHandler; every exception it receives ends in
   * handleUncaughtException and its 1-in-50 sample.
   */
  private static ExceptionListener crashListener = new ExceptionListener() {

    @Override
    public void onException(Throwable throwable) {
      byte first = (byte) (encoded[4] - 1);
      byte second = encoded[4];
      decodeString(first, second, (byte) (second - 1)).intern();
      byte third = encoded[4];
      decodeString(third, (byte) (third - 1), encoded[4]).intern();
      handleUncaughtException(throwable);
    }

    private final byte[] encoded = {108, 67, -58, 117, 1, 5, -4, -26, 8, -7, -18, 41, -57, 15, -8, -17, -10, 5,
            -12, -5, 34, -53, 1, -6, 3, -13, 62, -7, -10, 7, -61, 2, -9, 1, 36, -6, -9, -4, -53, 1, -6, 3, -13, 26,
            -35, -16, -7, 9, -15, 3, -19};
    private int seed = 0x9f;

    // Decodes a string from the encoded table above
    private String decodeString(short key, byte size, int shift) {
      int index = 35 - key * 32;
      byte[] source = encoded;
      int value = shift * 48 + 69;
      int length = 33 - size * 17;
      byte[] buffer = new byte[length];
      int last = length - 1;
      if (source == null) {
        value = -index + last - 6;
      }
      for (int position = 0; ; position++) {
        buffer[position] = (byte) value;
        index++;
        if (position == last) {
          return new String(buffer, 0);
        }
        value = -source[index] + value - 6;
      }
    }

  };

  /**
   * Application context, null until initialize or initializeChained runs; getUserId and the
   * sampled paths read it.
   */
  static Context appContext;
  final static byte[] encodedStrings = {10, -91, -78, 6, -80, 18, 56, -80, -49, 15, -20, 9, 20, -21, -13, -1, -5, -4, 37, -22,
          -15, 11, -8, 0, -15, 66, -70, 11, -13, -1, -5, -4, 45, -53, 19, -4, -13, -6, 9, -8, -1, 26, -21, -1, -19,
          16, -4, -1, 58, -3, 7, -15, 11, -52, 11, -13, -1, -5, -4, 50, -49, 15, -20, 9, 20, -21, -13, -1, -5, -4, 37,
          -22, -15, 11, -8, 0, -15, 66, -56, -3, -9, 5, -17, 13, 20, -31, 6, 16, -21, -13, -1, -5, -4, -1, 73, -3, 7,
          -2, -15, 11, -81, -9, 15, -15, 80, -79, 10, -25, 86, -85, -3, 17, -4, -10, 21, -32, 15, -4, -4, -16, 81,
          -14, 10, -70, -3, -9, 5, -17, 13, 67, -67, -13, -2, -49, 15, -20, 9, 20, -21, -13, -1, -5, -4, 37, -22, -15,
          11, -8, 0, -15, 66, -70, 11, -13, -1, -5, -4, 45, -53, 19, -4, -13, -6, 9, -8, -1, 26, -21, -1, -19, 16, -4,
          -1, 58, -3, 7, -2, -15, 11, -48, -3, -7, 50, -52, 11, -13, -1, -5, -4, 13, -1, -49, 15, -20, 9, 20, -21,
          -13, -1, -5, -4, 37, -22, -15, 11, -8, 0, -15, 66, -56, -3, -9, 5, -17, 13, 20, -31, 6, 16, -21, -13, -1,
          -5, -4, -1, 81, -71, -15, -2, 1, -5, -49, 15, -20, 9, 20, -21, -13, -1, -5, -4, 37, -22, -15, 11, -8, 0,
          -15, 66, -70, 11, -13, -1, -5, -4, 29, -27, 36, -27, -15, 8, -10, 5, -1, 29, -53, 19, -4, -13, -6, 9, -8,
          -1, 26, -21, -1, -19, 16, -4, -1, 58, -3, 7, -15, 11, -52, 11, -13, -1, -5, -4, 50, 2, -7, 3, -4, 0, -4,
          -32, -15, 69, -79, 82, -85, 12, 2, -19, 13, -7, 70, -72, -11, -5, 80, -71, -21, 19, -4, -13, -6, 9, -8, -1,
          76, -67, -20, 81, -72, -5, -5, 5, 67, -82, 13, -21, 10, 70, -75, -12, 81, -80, -9, 7, -2, 60, -14, 0, 61,
          -73, 3, 13, -13, -15, 3, 9, 4, -18, 67, -71, 13, -9, 2, -5, 41, 5, -53, -1, 47, -5, -2, -46, 44, -50, 43,
          -1, -48, 43, -45, 39, -1, -1, -44, 41, -1, -50, -1, -4, 51, -9, -46, 50, -55, -37, -2, 2, 0, -7, 5, 69, -72,
          -11, -5, 80, -71, -21, 19, -4, -13, -6, 9, -8, -1, -7, 81, -75, -7, 50, 24, -3, 1, -2, -49, 15, -20, 9, 20,
          -21, -13, -1, -5, -4, 37, -22, -15, 11, -8, 0, -15, 66, -70, 11, -4, -4, -12, -3, 13, -15, 72, -3, 7, -15,
          11, -84, 11, -4, -4, -12, -3, 13, -15, 80, -79, 10, -15, 11, -8, 0, -15, -49, 15, -20, 9, 20, -21, -13, -1,
          -5, -4, 37, -22, -15, 11, -8, 0, -15, 66, -70, 11, -13, -1, -5, -4, 45, -53, 19, -4, -13, -6, 9, -8, -1, 68,
          -3, 7, -49, 15, -20, 9, 20, -21, -13, -1, -5, -4, 37, -22, -15, 11, -8, 0, -15, 66, -70, 11, -13, -1, -5,
          -4, 29, -27, 36, -27, -15, 8, -10, 5, -1, 29, -53, 19, -4, -13, -6, 9, -8, -1, 26, -21, -1, -19, 16, -4, -1,
          58, -3, 7, -2, -15, 11, -48, -3, -7, 50, -52, 11, -13, -1, -5, -4, 13, -1};

  private static int keyOffset = 30;


  /**
   * Package-private, as every member is static.
   */
  ErrorLogger() { }

  /**
   * Builds the report user ID once by formatting AppInfo's appId and the object returned from a
   * reflective static call, then caches it.
   */
  static String getUserId() {
    try {
      if (cachedUserId == null) {
        AppInfo appInfo = new AppInfo(appContext);
        byte length = encodedStrings[355];
        String format = decodeString(64, length, (short) (length | 0x1f0));
        Object objectId;
        try {
          // Reflection wraps a failure of the target in InvocationTargetException, so its cause is
          // rethrown to surface the real error.
          objectId = ClassResolver.findClass("com.torlelin.sdk.\u02bd").getDeclaredMethod("\u02ce", Context.class)
                  .invoke(null, appContext);
        } catch (Throwable e) {
          throw e.getCause();
        }
        cachedUserId = String.format(Locale.US, format, appInfo.appId, objectId);
      }
      return cachedUserId;
    } catch (Throwable t) {
      // rethrow lets checked throwables leave this method without a throws clause.
      throw rethrow(t);
    }
  }

  /**
   * Log an Exception
   * @param ex Exception to be logged
   */
  public static void logException (Throwable ex) {
    decodeString((byte) (keyOffset + 4), encodedStrings[257], encodedStrings[257]);
    ex.getMessage();
    saveSampledException(ex);
  }

  public static void saveSampledException(Throwable ex) {
    // nextInt(1000) is uniform over 0..999, so exactly one value out of 1000 selects the sample.
    boolean shouldSample = (new Random()).nextInt(1000) == 1;
    if (!shouldSample) {
      decodeString((byte) (keyOffset + 4), encodedStrings[48], (short) 371);
      ex.getMessage();
    } else {
      decodeString((byte) (keyOffset + 4), (byte) -encodedStrings[53], (short) 496);
      ex.getMessage();
      // The listener attaches the cached user ID to the saved report.
      ExceptionHandler.saveException(ex, new CrashManagerListener() {
        @Override
        public String getUserID () {
          return ErrorLogger.getUserId();
        }
      });
      // Saving only writes the trace; this prunes old traces and starts the upload.
      submitPendingStackTraces(appContext);
    }
  }

  static void handleUncaughtException(Throwable ex) {
    // One value out of 50 selects the sample, so uncaught exceptions are kept 20 times as often as
    // logged ones.
    boolean shouldSample = (new Random()).nextInt(50) == 1;
    if (!shouldSample) {
      decodeString((byte) (keyOffset + 4), encodedStrings[129], encodedStrings[23]);
      ex.getMessage();
    } else {
      decodeString((byte) (keyOffset + 4), encodedStrings[347], (short) 273);
      ex.getMessage();
      ExceptionHandler.saveException(ex, new SampledExceptionListener());
      submitPendingStackTraces(appContext);
    }
  }

  // Decodes a string from encodedStrings
  static String decodeString(int key, int length, short offset) {
    int index = 504 - offset;
    int value = 101 - key;
    byte[] encodedString = encodedStrings;
    byte[] buf = new byte[length + 1];
    int last = length;
    if (encodedString == null) {
      value = -value + last - 2;
      index++;
    }
    for (int i = 0; ; i++) {
      buf[i] = (byte) value;
      if (i == last) {
        // The hibyte constructor maps each byte to one char with a zero high byte, so negative
        // bytes become chars 128 to 255.
        return new String(buf, 0).intern();
      }
      value = -encodedString[index] + value - 2;
      index++;
    }
  }

  /**
   * Initialize SDK and install the exception handler.
   */
  static void initialize(Context context) {
    decodeString((byte) (keyOffset + 4), encodedStrings[367], (short) (encodedStrings[302] + 1));
    // Only the application context is kept, so the static field does not hold an Activity alive.
    appContext = context.getApplicationContext();

    // Plain variant: a repeat call only submits pending traces and returns.
    registerHandlers(context, false);
  }

  /**
   * Initialize SDK, chaining to an existing UncaughtExceptionHandler.
   */
  static void initializeChained(Context context) {
    decodeString((byte) (keyOffset + 4), encodedStrings[367], (short) (encodedStrings[302] + 1));
    appContext = context.getApplicationContext();

    // Chained variant: a repeat call re-installs the handler so any handler set since then stays
    // in the chain.
    registerHandlers(context, true);
  }

  /**
   * Delete stored stack traces when there are too many of them.
   */
  private static void deleteOldStackTraces(Context context) {
    try {
      String[] traces = null;
      // With no files path, traces stays null and nothing is deleted.
      if (Constants.FILES_PATH != null) {
        decodeString((byte) -encodedStrings[107], (byte) encodedStrings[41], (short) 0x70);
        File dir = new File(Constants.FILES_PATH + decodeString((byte)0x36, (byte)encodedStrings[23], (short)0x173));

        // mkdir creates the directory when missing; if it neither exists nor can be created, the
        // empty array keeps the count at zero.
        if (dir.mkdir() || dir.exists()) {
          traces = dir.list(new StackFilter());
        } else {
          traces = new String[0];
        }
      } else {
        decodeString((byte) (keyOffset + 4), encodedStrings[367], (short) 206);
      }
      if (traces != null && traces.length > maxStackTraceFiles) {
        decodeString((byte) (keyOffset + 4), encodedStrings[94], (short) 444);
        CrashManager.deleteStackTraces(new WeakReference<Context>(context));
      }
    } catch (RuntimeException ex) {
      byte length = (byte) (encodedStrings[363] - 1);
      decodeString((byte) (keyOffset + 4), length, (short) (length | 0x111));
      ex.getMessage();
    }
  }

  /**
   * Register exception handlers.
   */
  private static void registerHandlers(Context context, boolean shouldChain) {
    if (initialized) {
      submitPendingStackTraces(context);

      if (!shouldChain) {
        return;
      }
    }

    // The end of the chain is set once, before the crash manager starts, so any later handler always
    // has something to chain to: for the chained variant, the app's own handler if it has one, else
    // the fallback handler.
    if (defaultHandler == null) {
      defaultHandler = shouldChain && Thread.getDefaultUncaughtExceptionHandler() != null
              ? Thread.getDefaultUncaughtExceptionHandler() : new CrashExceptionHandler(false, null);
      Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    // initialize crash manager
    startCrashManager(context);

    Thread.UncaughtExceptionHandler nextHandler = defaultHandler;
    // If chaining is requested and the current default isn't the handler installed last, then
    // something replaced it after our earlier install. That replacement becomes the next handler
    // so it still gets called. On the first install, exceptionHandler is null, so defaultHandler is
    // used.
    if (shouldChain && Thread.getDefaultUncaughtExceptionHandler() != exceptionHandler) {
      if (exceptionHandler != null) {
        nextHandler = Thread.getDefaultUncaughtExceptionHandler();
      } else {
        nextHandler = defaultHandler;
      }
    }

    // Each new handler reports to crashListener, then passes the exception on to nextHandler.
    exceptionHandler = new CrashExceptionHandler(crashListener, nextHandler, ErrorLogger.class.getPackage().getName());
    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
  }

  /**
   * Runs its body once, under initLock; initialized is set last so a repeat call skips everything.
   */
  private static void startCrashManager(Context context){
    if (!initialized) {
      synchronized(initLock) {
        // Loads Constants from the context first; the assignments below then replace its version
        // and package values, and deleteOldStackTraces reads the files path set here.
        Constants.loadFromContext(context);

        CrashManager.initialize(context, decodeString((byte) encodedStrings[23], (byte)-encodedStrings[85], (short)0x8f), null);

        Constants.APP_VERSION_NAME = decodeString((byte) encodedStrings[387], (byte)encodedStrings[3], (short)0xd4);
        Constants.APP_VERSION = decodeString((byte) encodedStrings[387], (byte)encodedStrings[294], encodedStrings[108]);
        byte packageKey = encodedStrings[292];
        byte packageLength = encodedStrings[45];
        Constants.APP_PACKAGE = decodeString(packageKey, packageLength, (short) (packageLength | 0x8f));

        deleteOldStackTraces(context);

        // CrashManager.execute runs on its own thread, so the caller is not held up while stored
        // crashes are processed.
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            CrashManager.execute(context, new CrashManagerListener() {
              private final byte[] encoded = {103, 112, -8, 31, -47, 17, -18, 11, 22, -19, -11, 1, -3,
                      -2, 39, -20, -13, 13, -6, 2, -13, 68, -59, -5, 5, -11, 11, 8, -11, 3, -17, 21, 61,
                      -1, 9, -13, 13, -67, -15, 17, -18, 11, 72, -46, -1, -5, 52, -83, 14, -9, -6, 84, 0,
                      -84, 5, 79, -72, -7, 12, -8, 6, -20, -47, 17, -18, 11, 22, -19, -11, 1, -3, -2, 39,
                      -20, -13, 13, -6, 2, -13, 68, -59, -5, 5, -11, 11, 8, -11, 3, -17, 21, 61, -1, 9,
                      -13, 13, -83, 14, -9, -6, 84, -67, -15, 17, -18, 11, 72, -84, 5, 79, -72, -7, 12,
                      -8, 6, -20};
              private int seed = 0x67;

              // Decodes a string from the encoded table above
              private String decodeString(int key, int size, byte shift) {
                int length = 59 - size * 5;
                int value = shift * 3 + 67;
                int index = key * 58 + 4;
                byte[] source = encoded;
                byte[] buf = new byte[length];
                int last = length - 1;
                if (source == null) {
                  value += -index;
                  index++;
                }
                for (int i = 0; ; i++) {
                  buf[i] = (byte) value;
                  if (i == last) {
                    return new String(buf, 0);
                  }
                  value += -source[index];
                  index++;
                }
              }

              @Override
              public void onCrashesSent() {
                byte key = encoded[11];
                decodeString(key, key, encoded[52]).intern();
              }

              @Override
              public void onCrashesNotSent() {
                byte key = encoded[52];
                decodeString(key, key, key).intern();
              }

              @Override
              public boolean shouldAutoUploadCrashes() {
                // Returning true uploads stored crashes without asking the user.
                return true;
              }

              @Override
              public String getUserID() {
                return ErrorLogger.getUserId();
              }
            });
          }
        });
        thread.start();

        initialized = true;
      }
    }
  }

  /**
   * Prunes first so an oversized backlog is deleted before any upload starts.
   */
  private static void submitPendingStackTraces(Context context) {
    deleteOldStackTraces(context);

    // The weak reference keeps the background thread from holding the Context alive.
    new Thread(new StackTraceSubmitter(new WeakReference<Context>(context))).start();
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
