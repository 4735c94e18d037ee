/*
 * A two-call contract: startConnect takes the context, the scale and its user, and stopConnect
 * ends whatever that started.
 */
package com.dravanex.scale.decoder;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * A connection manager that the SDK starts and stops directly, without a job service.
 */
public interface ScaleServiceManagerCallBack {
    void startConnect(Context context, BleScale scale, BleUser user);

    void stopConnect();
}
