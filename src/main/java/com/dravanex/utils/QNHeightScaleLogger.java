/*
 * Three static entry points share one tag. i and e write identically, so the level shows only in
 * which method a caller chose.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Log of the height-scale code, written through {@link QNLogUtils}: innerD is debug output only,
 * i and e also go to the external log listener and the log file.
 */
public class QNHeightScaleLogger {
    private static final String TAG = "HeightScale";

    public static void innerD(String msg) {
        QNLogUtils.log(TAG, msg);
    }

    public static void i(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }

    public static void e(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }
}
