/*
 * Failures that the device reports; none is a success, so each one ends a ComposeTask at once.
 */
package com.dravanex.blecenter.exception;

/**
 * Failures that the device reports in its replies.
 */
public enum LibProtocolResponse implements LibResponse {
    SET_UNIT_FAIL,
    PAIR_NET_FAIL_START_ERROR,
    PAIR_NET_FAIL_CONNECT_ERROR;

    @Override
    public boolean isSuccess() {
        return false;
    }
}
