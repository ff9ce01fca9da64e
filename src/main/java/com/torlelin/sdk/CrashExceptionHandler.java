package com.torlelin.sdk;

/**
 * One link of the uncaught-exception chain. A chained handler hands exceptions that come from its
 * package to the listener and then always passes them on to the next handler. The fallback, made
 * with chained false, ends the chain: it reports the crash as the platform's default handler would.
 */
final class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

  private final boolean chained;
  private final ExceptionListener listener;
  private Thread.UncaughtExceptionHandler nextHandler;
  private String packagePrefix;

  CrashExceptionHandler(boolean chained, ExceptionListener listener) {
    this.chained = chained;
    this.listener = listener;
  }

  CrashExceptionHandler(ExceptionListener listener, Thread.UncaughtExceptionHandler nextHandler,
                        String packageName) {
    this(true, listener);
    this.nextHandler = nextHandler;
    // The trailing dot keeps sibling packages such as com.torlelin.sdkx from matching.
    this.packagePrefix = packageName + ".";
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    try {
      // A null listener skips isFromPackage, which the fallback needs because its packagePrefix
      // stays null.
      if (listener != null && isFromPackage(throwable)) {
        listener.onException(throwable);
      }
    } finally {
      // Runs even if the listener throws, so the crash always reaches the next handler.
      if (chained) {
        nextHandler.uncaughtException(thread, throwable);
      } else {
        // The fallback never calls another handler, so installing it as the default cannot
        // recurse.
        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
        throwable.printStackTrace();
      }
    }
  }

  // True when a frame of the exception or of one of its causes is in a class of the package
  private boolean isFromPackage(Throwable throwable) {
    for (Throwable current = throwable; current != null; current = current.getCause()) {
      for (StackTraceElement frame : current.getStackTrace()) {
        if (frame.getClassName().startsWith(packagePrefix)) {
          return true;
        }
      }
    }
    return false;
  }

}
