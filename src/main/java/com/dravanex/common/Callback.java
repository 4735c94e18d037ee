/*
 * A generic single-method callback that hands one value of type T to its receiver.
 */
package com.dravanex.common;

/**
 * Receives one result.
 */
public interface Callback<T> {
    void accept(T t);
}
