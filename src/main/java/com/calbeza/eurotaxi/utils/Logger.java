/*
 * Static wrappers over android.util.Log that pick the level: log writes at info, debug at debug,
 * warn and warning at warn, error and logError at error. The overloads with a Throwable add its
 * stack trace.
 */
package com.calbeza.eurotaxi.utils;

import android.util.Log;

/**
 * The app's log: every entry goes to android.util.Log under the given tag.
 */
public class Logger {
    /**
     * Writes at info level, not debug.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    /**
     * Same as warn.
     */
    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Same as the error overload that takes a Throwable.
     */
    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
