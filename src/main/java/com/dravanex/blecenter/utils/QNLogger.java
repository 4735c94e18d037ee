/*
 * Routes log lines to android.util.Log at error, info and debug level, splitting the varargs into
 * a tag and a message joined with spaces.
 */
package com.dravanex.blecenter.utils;

import android.util.Log;

/**
 * Log of the blecenter stacks. With two or more parts the first is the tag and the rest the
 * message; a single part is logged under "BleCenter".
 */
public final class QNLogger {

    private static final String DEFAULT_TAG = "BleCenter";

    private QNLogger() {
    }

    public static void logE(String... parts) {
        Log.e(tag(parts), message(parts));
    }

    public static void logI(String... parts) {
        Log.i(tag(parts), message(parts));
    }

    public static void logD(String... parts) {
        Log.d(tag(parts), message(parts));
    }

    /**
     * Details of the protocol, for the library's own debugging.
     */
    public static void logInteriorD(String... parts) {
        // Logs exactly as logD does.
        Log.d(tag(parts), message(parts));
    }

    private static String tag(String[] parts) {
        return parts.length > 1 ? parts[0] : DEFAULT_TAG;
    }

    private static String message(String[] parts) {
        // With no parts the message is empty and the default tag is used.
        if (parts.length == 0) {
            return "";
        }
        if (parts.length == 1) {
            return String.valueOf(parts[0]);
        }
        StringBuilder builder = new StringBuilder();
        // Example: ("Scale", "a", "b") logs "a b" under the tag Scale; null parts appear as null.
        for (int i = 1; i < parts.length; i++) {
            builder.append(i > 1 ? " " : "").append(parts[i]);
        }
        return builder.toString();
    }
}
