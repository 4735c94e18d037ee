/*
 * Adds no behaviour: construction goes straight to DeviceSessionHolder, so it registers, filters
 * and dispatches exactly the same way.
 */
package com.qn.device.out;

import android.content.Context;

import com.qn.device.listener.QNScaleDataListener;

/**
 * The name some callers give {@link DeviceSessionHolder}.
 */
public class DataEventReceiver extends DeviceSessionHolder {

    public DataEventReceiver(Context context, QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        super(context, device, user, listener);
    }
}
