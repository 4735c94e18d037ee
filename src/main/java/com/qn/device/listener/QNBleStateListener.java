/*
 * A single callback, given the Bluetooth state as a QNBLEState value rather than its ordinal.
 */
package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
