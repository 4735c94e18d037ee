/*
 * Gives the measurement code short static log calls, all passed to QNLogUtils under the single tag
 * QNBle.
 */
package com.dravanex.qnble.utils;

/**
 * Log of the scale measurement code, written through {@link QNLogUtils}: innerD is debug output
 * only, d and e also go to the external log listener and the log file.
 */
public class QNBleLogger {
    private static final String TAG = "QNBle";

    public static void innerD(String msg) {
        QNLogUtils.log(TAG, msg);
    }

    public static void d(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }

    public static void e(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }
}
