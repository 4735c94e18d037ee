/*
 * Lengths are doubles, matching TapeBleServiceManager's broadcast, which sends the ruler's
 * millimetres divided by ten, so 1234 mm arrives as 123.4.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleRulerDevice;

/**
 * Told how the link to the tape ruler goes and each length it measures, in centimetres.
 */
public interface QNBleRulerListener {
    void onConnecting(QNBleRulerDevice device);

    void onConnected(QNBleRulerDevice device);

    void onGetLength(QNBleRulerDevice device, double length);

    void onDisconnected(QNBleRulerDevice device);
}
