/*
 * register subscribes this receiver through LocalBroadcastManager to two actions, the connection
 * state and the measured length, so only broadcasts sent inside the app process reach it.
 * unregister removes it from the same manager. setListener and setDevice must both be called
 * before anything is passed on.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerDevice;

/**
 * Passes the tape ruler's connection states and lengths on to the ruler listener. Broadcasts for
 * other addresses, or before a ruler is connected, are dropped.
 */
public class RulerReceiver extends BroadcastReceiver {
    private QNBleRulerListener listener;
    private QNBleRulerDevice device;

    public void setListener(QNBleRulerListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleRulerDevice device) {
        this.device = device;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.tape.constant.BROADCAST_GET_LENGTH");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // The device's MAC is compared against the address, so a broadcast without an address
        // never matches and is dropped.
        if (listener == null || device == null || !device.getMac().equals(address)) {
            return;
        }
        if ("com.dravanex.tape.constant.BROADCAST_GET_LENGTH".equals(intent.getAction())) {
            // A length broadcast without the length extra reports 0.0.
            listener.onGetLength(device, intent.getDoubleExtra("com.dravanex.tape.constant.EXTRA_LENGTH", 0));
            return;
        }
        // Anything that is not a length is the connection state, the only other action registered:
        // 1 is connected, 0 is disconnected, and other values are ignored.
        int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
        if (state == 1) {
            listener.onConnected(device);
        } else if (state == 0) {
            listener.onDisconnected(device);
        }
    }
}
