/*
 * Builds an error broadcast from a code and an optional address and sends it through
 * LocalBroadcastManager to the app's receivers.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reports an error of a connection as the local broadcast {@code com.dravanex.ble.BROADCAST_ERROR}
 * with its code. Codes: 1210 the device lacks the required services, 1211 the address is not a
 * Bluetooth address, 1212 the broadcast scale has no address, 1240/1242/1243 the Wi-Fi scale
 * refused or did not answer the Wi-Fi settings.
 */
public class CheckException {
    public static final int ERROR_SERVICE_NOT_SUPPORTED = 1210;
    public static final int ERROR_INVALID_ADDRESS = 1211;

    public static void sendCheckException(Context context, int code) {
        // No address is known here, so the address extra is sent as null.
        sendCheckException(context, null, code);
    }

    public static void sendCheckException(Context context, String address, int code) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address);
        // The message is only the code as text, e.g. code 1211 gives "error 1211"; receivers that
        // need detail should read the code extra.
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", "error " + code);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
