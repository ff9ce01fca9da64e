/*
 * Checks both kinds of CrashExceptionHandler by calling uncaughtException directly with throwables
 * whose stack traces come from `from`. The chained test expects the package match to use the name
 * plus a dot, to look through causes, and to pass every throwable to the next handler. The
 * fallback test redirects System.err and installs the fallback as the default handler, then
 * restores both in finally so later tests see the original stream and handler.
 */
package com.torlelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class CrashExceptionHandlerTest {

  @Test
  public void onlyExceptionsFromThePackageReachTheListenerAndAllReachTheNextHandler() {
    List<Throwable> heard = new ArrayList<>();
    List<Throwable> passed = new ArrayList<>();
    CrashExceptionHandler handler = new CrashExceptionHandler(heard::add, (thread, throwable) -> passed.add(throwable),
            "com.torlelin.sdk");
    Throwable other = from("org.other.Worker");
    // Shares the package text but not the dot, so the prefix "com.torlelin.sdk." rejects it.
    Throwable sibling = from("com.torlelin.sdkx.Worker");
    Throwable viaCause = new RuntimeException(from("com.torlelin.sdk.Worker"));
    // Giving the wrapper only an outside frame leaves its cause as the one frame in the package.
    viaCause.setStackTrace(other.getStackTrace());

    for (Throwable throwable : new Throwable[] {other, sibling, viaCause}) {
      handler.uncaughtException(Thread.currentThread(), throwable);
    }

    assertEquals(List.of(viaCause), heard);
    assertEquals(List.of(other, sibling, viaCause), passed);
  }

  @Test
  public void fallbackReportsTheCrashAndEndsTheChainWithoutRecursing() {
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    PrintStream err = System.err;
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    CrashExceptionHandler fallback = new CrashExceptionHandler(false, null);
    // With the fallback as the default, the report must come from its own print and not from a
    // call back into the default handler.
    Thread.setDefaultUncaughtExceptionHandler(fallback);
    System.setErr(new PrintStream(report, true));
    try {
      fallback.uncaughtException(new Thread("worker-7"), from("com.torlelin.sdk.Worker"));
    } finally {
      System.setErr(err);
      Thread.setDefaultUncaughtExceptionHandler(previous);
    }
    // The thread part is printed without a line break, so printStackTrace's first line, starting
    // with the exception class, follows it on the same line.
    assertTrue(report.toString(), report.toString().contains("\"worker-7\" java.lang.IllegalStateException"));
  }

  private static Throwable from(String className) {
    Throwable throwable = new IllegalStateException(className);
    // A single frame makes the package check depend on className alone.
    throwable.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", "Worker.java", 1)});
    return throwable;
  }

}
