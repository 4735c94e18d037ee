/*
 * Turns kitchen-scale local broadcasts into QNBleKitchenDataListener calls; onReceive filters by
 * address, then dispatches on the action. It has no register method, so whoever builds it has to
 * register it for the weight, connection-state and error actions.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.scanner.ScanResult;
import com.qn.device.listener.QNBleKitchenDataListener;

/**
 * The kitchen receiver: passes the kitchen scale's weights, states and errors on to the kitchen
 * listener. Once a device is set, broadcasts of other addresses are dropped; until then a weight
 * comes with the device built from the advertisement that carried it.
 */
public class KitchenDataReceiver extends BroadcastReceiver {
    /**
     * Null until setDevice is called. While it is null, no address is filtered, and state and
     * error calls receive a null device.
     */
    private QNBleKitchenDevice device;
    private final QNBleKitchenDataListener listener;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleKitchenDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (intent.getAction() == null || (device != null && address != null && !address.equals(device.getMac()))) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                // A device built from the advertisement is used for this call only and is not
                // stored, so each weight before setDevice builds a new one. With neither a set
                // device nor a scan result, the listener gets null.
                QNBleKitchenDevice kitchenDevice = device;
                ScanResult result = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA");
                if (kitchenDevice == null && result != null) {
                    kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.buildData(result, false);
                }
                // Missing extras read as weight 0 and every flag false.
                listener.onGetKitchenWeight(kitchenDevice,
                        intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false));
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                listener.onKitchenStateChange(device, intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0));
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                // A missing error extra arrives as code 0.
                listener.onKitchenError(device, intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0));
                break;
            default:
                break;
        }
    }
}
