/*
 * Process-wide holder of the external log listener; the instance is created eagerly at class load,
 * setting a listener replaces any earlier one, and null clears it.
 */
package com.dravanex.qnble.utils;

/**
 * Holds the one external log listener of the process; null until the app sets one.
 */
public class QNExternalLogManager {
    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();
    private QNExternalLogListener qnExternalLogListener;

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }

    public void setQnExternalLogListener(QNExternalLogListener qnExternalLogListener) {
        this.qnExternalLogListener = qnExternalLogListener;
    }
}
