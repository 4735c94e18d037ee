/*
 * Outcome codes usable wherever a LibResponse is taken; only SUCCESS passes isSuccess.
 */
package com.dravanex.blecenter.feature;

import com.dravanex.blecenter.exception.LibResponse;

/**
 * The older names of the task outcomes; they are {@link LibResponse}s like the newer ones.
 */
public enum TaskResponseCode implements LibResponse {
    SUCCESS,
    SET_UNIT_FAIL;

    @Override
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
