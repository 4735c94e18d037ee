/*
 * Filters broadcasts by device address and maps each OTA action to one listener callback, passing
 * the stored device rather than anything read from the intent. Register it for the five action
 * strings. Until setDevice is called every broadcast is dropped, and setDevice can be called again
 * to follow another scale.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleOTAListener;

/**
 * Turns the action_ota_* broadcasts of a firmware update into the OTA listener's calls, for the
 * device set with {@link #setDevice} only.
 */
public class OtaReceiver extends BroadcastReceiver {
    private final QNBleOTAListener listener;
    private QNBleDevice device;

    public OtaReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public QNBleOTAListener getListener() {
        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // The device null check comes first, so getMac is never reached without a device. A
        // missing address extra makes equals false, so such broadcasts are ignored, as are intents
        // with no action.
        if (device == null || !device.getMac().equals(address) || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "action_ota_start":
                listener.onOTAStart(device);
                break;
            case "action_ota_upgrading":
                listener.onOTAUpgrading(device);
                break;
            case "action_ota_progress":
                // A missing progress extra reads as 0 and a missing step extra as 1.
                listener.onOTAProgress(device, intent.getIntExtra("extra_ota_progress", 0),
                        intent.getIntExtra("extra_ota_step", 1));
                break;
            case "action_ota_failed":
                // A missing error code reads as 0.
                listener.onOTAFailed(device, intent.getIntExtra("extra_ota_error", 0));
                break;
            case "action_ota_completed":
                listener.onOTACompleted(device);
                break;
            default:
                break;
        }
    }
}
