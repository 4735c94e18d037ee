/*
 * Handles each broadcast in two independent steps. First, a DEVICE_READY hands the stored Wi-Fi
 * settings to the dual-mode decoder. Then the broadcast is mapped to a listener callback for the
 * device given to setDevice. The Wi-Fi step runs before the listener and address checks, so it
 * happens even with no listener set. The settings stay stored after sending, so each later ready
 * broadcast sends them again until setWiFiConfig(null) is called.
 */
package connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

/**
 * Passes the connection broadcasts of the connected device on to the connection listener, and
 * keeps the Wi-Fi settings that the next connect hands to a dual-mode scale: a WSP scale gets
 * them with its connect, a category-130 scale through its registered decoder once it is ready.
 * Broadcasts for other addresses are dropped.
 */
public class ConnectionHelper extends BroadcastReceiver {
    private QNBleConnectionChangeListener listener;
    private QNBleDevice device;
    private QNWiFiConfig wiFiConfig;

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public QNWiFiConfig getWiFiConfig() {
        return wiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        this.wiFiConfig = wiFiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        DoubleDecoderImpl dualMode = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
        // Only the SSID, password and server address go out; the config's firmware URL and
        // encryption key are not sent here.
        if ("com.dravanex.ble.DEVICE_READY".equals(intent.getAction()) && wiFiConfig != null && dualMode != null) {
            dualMode.sendWiFi(wiFiConfig.getSsid(), wiFiConfig.getPwd(), wiFiConfig.getServeUrl());
        }
        // A broadcast without an address is taken as belonging to the current device; one naming
        // another MAC is dropped.
        if (listener == null || device == null || intent.getAction() == null
                || (address != null && !address.equals(device.getMac()))) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
                // 1 means connected and 0 disconnected; the default -1 and any other state produce
                // no call.
                if (state == 1) {
                    listener.onConnected(device);
                } else if (state == 0) {
                    listener.onDisconnected(device);
                }
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                listener.onServiceSearchComplete(device);
                break;
            case "com.dravanex.ble.BROADCAST_ON_START_INTERACTING":
            // A ready device is reported the same way as the start of interaction.
            case "com.dravanex.ble.DEVICE_READY":
                listener.onStartInteracting(device);
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                // A broadcast without an error code reports 0.
                listener.onConnectError(device, intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0));
                break;
            default:
                break;
        }
    }
}
