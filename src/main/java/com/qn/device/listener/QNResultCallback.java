/*
 * Single-method callback whose int-and-String pair matches CheckStatus's getCode and getMsg.
 */
package com.qn.device.listener;

public interface QNResultCallback {
    void onResult(int code, String msg);
}
