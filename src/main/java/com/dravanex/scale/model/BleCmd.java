/*
 * A plain holder that pairs a GATT characteristic with the bytes to write to it. Both start null,
 * and setData keeps the caller's array itself rather than a copy.
 */
package com.dravanex.scale.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One write waiting in a GATT manager's queue: the characteristic and the bytes.
 */
public class BleCmd {
    private BluetoothGattCharacteristic characteristics;
    private byte[] data;

    public BleCmd() {
    }

    public BluetoothGattCharacteristic getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(BluetoothGattCharacteristic characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
