/*
 * Implemented by the app and called by KitchenDataReceiver, which can pass a null device before
 * one has been set.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * Told what a kitchen scale reports.
 */
public interface QNBleKitchenDataListener {
    /**
     * A weight in g, with the scale's flags: stable, tare on, negative, overloaded.
     */
    void onGetKitchenWeight(QNBleKitchenDevice device, double weight, boolean isStable, boolean isPeel,
                            boolean isNegative, boolean isOverload);

    /**
     * The measure state: 5 measuring, 1 connected, 0 ended.
     */
    void onKitchenStateChange(QNBleKitchenDevice device, int state);

    /**
     * errorCode is the broadcast's EXTRA_ERROR_CODE, or 0 when that extra is absent.
     */
    void onKitchenError(QNBleKitchenDevice device, int errorCode);
}
