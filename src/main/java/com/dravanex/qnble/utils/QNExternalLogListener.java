/*
 * Callback interface through which the app receives written log messages.
 */
package com.dravanex.qnble.utils;

/**
 * Receives every message that QNLogUtils.logAndWrite writes, whatever the debug switch says.
 */
public interface QNExternalLogListener {
    void onExternalLog(String log);
}
