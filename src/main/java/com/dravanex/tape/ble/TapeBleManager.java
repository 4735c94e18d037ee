/*
 * Subclass of the library BleManager that supplies its GATT callback. On connect, the callback
 * first looks for the notify characteristic and stores it, then queues one request to enable its
 * notifications. From then on it passes each notified value to onReceiveData. The stored
 * characteristic is shared by these steps and cleared on disconnect, so it holds a value only
 * during a connection.
 */
package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The link to the tape ruler: it needs the ruler's notify characteristic on the QN data service,
 * enables its notifications and hands each value on.
 */
public class TapeBleManager extends BleManager<TapeBleManager.TapeBleManagerCallbacks> {
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Package-private, so only code in this package creates the manager.
     */
    TapeBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            notifyCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
            // False when the ruler lacks the characteristic, so the device counts as unsupported.
            return notifyCharacteristic != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so that a later connection must find the characteristic again in
            // isRequiredServiceSupported.
            notifyCharacteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The raw bytes are passed on unparsed; decoding is left to whoever implements
            // onReceiveData.
            mCallbacks.onReceiveData(characteristic.getValue());
        }
    };

    public interface TapeBleManagerCallbacks extends BleManagerCallbacks {
        void onReceiveData(byte[] data);
    }
}
