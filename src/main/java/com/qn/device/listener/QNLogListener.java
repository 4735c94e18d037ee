/*
 * Has a single abstract method, so a lambda can serve as the listener.
 */
package com.qn.device.listener;

/**
 * Receives each line the SDK logs.
 */
public interface QNLogListener {
    void onLog(String log);
}
