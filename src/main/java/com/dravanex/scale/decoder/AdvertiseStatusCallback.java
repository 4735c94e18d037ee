/*
 * Splits the result of starting advertising into two callbacks without arguments, carrying no
 * error detail.
 */
package com.dravanex.scale.decoder;

/**
 * Told whether advertising to a scale started.
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
