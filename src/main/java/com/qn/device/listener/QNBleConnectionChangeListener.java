/*
 * Each callback names the device it concerns; only onConnectError adds an int error code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Told how the link to the connected device goes.
 */
public interface QNBleConnectionChangeListener {
    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onStartInteracting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);
}
