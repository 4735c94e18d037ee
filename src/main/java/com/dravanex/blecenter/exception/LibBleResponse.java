/*
 * Link and device-state failures. Every constant reports isSuccess false, so any of them stops a
 * ComposeTask and is logged by the executor.
 */
package com.dravanex.blecenter.exception;

/**
 * Failures of the Bluetooth link or of the device's state.
 */
public enum LibBleResponse implements LibResponse {
    DEVICE_NOT_CONNECTED,
    DEVICE_NOT_ALLOW_INTERACT,
    ILLEGAL_DEVICE,
    /**
     * A write failed, or a request got no reply after its last repeat.
     */
    NO_RESPONSE;

    @Override
    public boolean isSuccess() {
        return false;
    }
}
