/*
 * The generic outcomes; only SUCCESS counts as success.
 */
package com.dravanex.blecenter.exception;

public enum LibCommonResponse implements LibResponse {
    SUCCESS,
    PARAMETER_INVALID;

    @Override
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
