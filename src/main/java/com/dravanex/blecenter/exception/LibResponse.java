/*
 * The common type of every outcome enum, so tasks and managers can pass any of them.
 */
package com.dravanex.blecenter.exception;

/**
 * The outcome of a command or of one step of it.
 */
public interface LibResponse {
    boolean isSuccess();
}
