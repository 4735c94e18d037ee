/*
 * Adds no behaviour of its own; its one constructor passes context, device, user and listener
 * unchanged to DeviceSessionHolder.
 */
package com.qn.device.out;

import android.content.Context;

import com.qn.device.listener.QNScaleDataListener;

/**
 * The name some callers give {@link DeviceSessionHolder}.
 */
public class ScaleDataReceiver extends DeviceSessionHolder {

    public ScaleDataReceiver(Context context, QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        super(context, device, user, listener);
    }
}
