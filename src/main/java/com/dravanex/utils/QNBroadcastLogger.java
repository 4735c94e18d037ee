/*
 * Debug lines of the broadcast-scale code go through QNLogUtils.log under one tag, so they can be
 * filtered from other output.
 */
package com.dravanex.utils;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Debug log of the broadcast-scale code, written through {@link QNLogUtils}.
 */
public class QNBroadcastLogger {
    private static final String TAG = "BroadcastScale";

    public static void innerD(String msg) {
        QNLogUtils.log(TAG, msg);
    }
}
