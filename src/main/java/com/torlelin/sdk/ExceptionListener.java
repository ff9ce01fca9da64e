package com.torlelin.sdk;

/**
 * Receives the uncaught exceptions that a CrashExceptionHandler takes as this SDK's own.
 */
interface ExceptionListener {

  /**
   * Runs before the chain continues; if it throws, the chain still continues.
   */
  void onException(Throwable throwable);

}
