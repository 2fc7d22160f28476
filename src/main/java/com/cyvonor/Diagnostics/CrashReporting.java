package com.cyvonor.Diagnostics;

/** Small crash-reporting boundary. */
public final class CrashReporting {
  /** Fixed operation labels accepted by the shared crash boundary. */
  public enum Operation {
    AUTH_RESTORE, AUTH_REFRESH, AUTH_SIGN_IN, AUTH_REGISTER, AUTH_RESET,
    GAME_CONNECT, IOS_CONFIGURE, IOS_START, APP_FATAL
  }

  public interface Reporter {
    /** Receives an operation label and a sanitized top-level error type. */
    void record(Operation operation, Throwable error);
  }

  /**
   * Volatile so that a reporter installed on one thread is seen by record on others. The default
   * does nothing.
   */
  private static volatile Reporter reporter = (operation, error) -> {};

  private CrashReporting() {}

  public static void install(Reporter value) {
    // Passing null restores the no-op reporter.
    reporter = value == null ? ((operation, error) -> {}) : value;
  }

  public static void record(Operation operation, Throwable error) {
    if (error == null) return;
    Throwable safe = sanitized(operation, error);
    // Failures inside the reporter are swallowed, so record never throws to its caller.
    try { reporter.record(operation, safe); } catch (Throwable ignored) {}
  }

  /** Produces a non-chained throwable holding only the operation name, the error's class name and its stack frames. */
  public static Throwable sanitized(Operation operation, Throwable error) {
    // The error's message and cause are dropped. For example, an IOException during sign-in
    // becomes "AUTH_SIGN_IN: java.io.IOException".
    RuntimeException safe = new RuntimeException(operation.name() + ": " + error.getClass().getName());
    safe.setStackTrace(error.getStackTrace());
    return safe;
  }
}
