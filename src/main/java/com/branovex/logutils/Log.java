package com.branovex.logutils;

/**
 * Logging used across the SDK; hands every message on to {@link android.util.Log}.
 */
public final class Log {

    /**
     * Holds only static methods, so it has no instances.
     */
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, msg, throwable);
    }
}
