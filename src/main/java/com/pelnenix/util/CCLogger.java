/*
 * Every overload of each level ends in a single android.util.Log call. tagOf turns the tag into a
 * logcat tag, and format joins the method and the message. The error overloads all reach the
 * four-argument form, which logs the throwable's stack trace when one is given.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: every message goes to logcat under the caller's tag, prefixed with the method it came from.
 * A tag may be given as a String or as the Class that logs.
 */
public class CCLogger {
    private static final String DEFAULT_TAG = "Bearing";

    public static void error(String message) {
        error(DEFAULT_TAG, null, message, null);
    }

    public static void error(Object tag, String message) {
        error(tag, null, message, null);
    }

    public static void error(Object tag, String method, String message) {
        error(tag, method, message, null);
    }

    public static void error(Object tag, String method, Throwable throwable) {
        error(tag, method, null, throwable);
    }

    /**
     * A null throwable logs the message alone, with no stack trace.
     */
    public static void error(Object tag, String method, String message, Throwable throwable) {
        Log.e(tagOf(tag), format(method, message), throwable);
    }

    public static void error(Object tag, String method, String message, Throwable throwable, boolean report) {
        error(tag, method, message, throwable);
    }

    public static void warn(String message) {
        warn(DEFAULT_TAG, null, message);
    }

    public static void warn(Object tag, String message) {
        warn(tag, null, message);
    }

    public static void warn(Object tag, String method, String message) {
        Log.w(tagOf(tag), format(method, message));
    }

    public static void warn(Object tag, String method, String message, Throwable throwable) {
        Log.w(tagOf(tag), format(method, message), throwable);
    }

    public static void log(String message) {
        log(DEFAULT_TAG, null, message);
    }

    public static void log(Object tag, String message) {
        log(tag, null, message);
    }

    public static void log(Object tag, String method, String message) {
        Log.i(tagOf(tag), format(method, message));
    }

    public static void verbose(Object tag, String method, String message) {
        Log.v(tagOf(tag), format(method, message));
    }

    public static void debug(Object tag, String method, String message) {
        Log.d(tagOf(tag), format(method, message));
    }

    /**
     * A Class gives its simple name, so CrashReporter.class becomes "CrashReporter". Any other
     * object gives its toString, and null gives DEFAULT_TAG.
     */
    private static String tagOf(Object tag) {
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag != null ? tag.toString() : DEFAULT_TAG;
    }

    /**
     * With method "openCamera" and message "x" the result is "openCamera: x". A null message
     * leaves just the method, and with no method a null message prints as "null".
     */
    private static String format(String method, String message) {
        if (method == null) {
            return String.valueOf(message);
        }
        return message == null ? method : method + ": " + message;
    }
}
