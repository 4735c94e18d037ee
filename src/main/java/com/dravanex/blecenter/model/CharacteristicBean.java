/*
 * Pairs a GATT characteristic with the key the executor stores it under, so writes, enables and
 * replies can be routed by key instead of by UUID.
 */
package com.dravanex.blecenter.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic of the connected device bound to the internal key that the flows use.
 */
public class CharacteristicBean {

    private final String key;
    private final BluetoothGattCharacteristic bgc;

    public CharacteristicBean(String key, BluetoothGattCharacteristic bgc) {
        this.key = key;
        this.bgc = bgc;
    }

    public String getKey() {
        return key;
    }

    public BluetoothGattCharacteristic getBgc() {
        return bgc;
    }
}
