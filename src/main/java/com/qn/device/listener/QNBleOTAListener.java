/*
 * Every callback takes the device first; besides it, only onOTAFailed adds an error code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * The course of a scale's firmware update. onOTAProgress gives the percent sent and the step
 * (1 sending the image).
 */
public interface QNBleOTAListener {
    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    void onOTAProgress(QNBleDevice device, int progress, int step);

    void onOTAFailed(QNBleDevice device, int errorCode);

    void onOTACompleted(QNBleDevice device);
}
