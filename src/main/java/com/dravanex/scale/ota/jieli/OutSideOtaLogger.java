/*
 * Tags every message "OTA", so OtaEventUtil's start, end and failure lines can be found together
 * in the log.
 */
package com.dravanex.scale.ota.jieli;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Log of the OTA events, written through {@link QNLogUtils} to the external log listener and
 * the log file.
 */
public class OutSideOtaLogger {
    private static final String TAG = "OTA";

    public static void log(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }
}
