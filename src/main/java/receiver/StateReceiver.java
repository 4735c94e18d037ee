/*
 * Forwards only the final STATE_ON and STATE_OFF values. The turning-on and turning-off steps, and
 * a broadcast without the state extra (read as ERROR), produce no call. Nothing is passed on until
 * setListener has been called.
 */
package receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * Tells the state listener when the phone's Bluetooth has been switched on or off.
 */
public class StateReceiver extends BroadcastReceiver {
    private QNBleStateListener listener;

    public void setListener(QNBleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (listener == null) {
            return;
        }
        if (state == BluetoothAdapter.STATE_ON) {
            listener.onBleSystemState(QNBLEState.PoweredOn);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            listener.onBleSystemState(QNBLEState.PoweredOff);
        }
    }
}
