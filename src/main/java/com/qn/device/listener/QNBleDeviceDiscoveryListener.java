/*
 * Only onDeviceDiscover carries a device and only onScanFail an int code; the start and stop
 * callbacks take no arguments.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Told of the SDK's scan: its start and stop, each scale found, and a failure with its type.
 */
public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onStartScan();

    void onStopScan();

    void onScanFail(int code);
}
