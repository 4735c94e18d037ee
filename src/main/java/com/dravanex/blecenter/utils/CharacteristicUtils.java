/*
 * Answers whether a characteristic's Client Characteristic Configuration descriptor holds an
 * enable value, by comparing the bytes stored on the local descriptor object.
 */
package com.dravanex.blecenter.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

public final class CharacteristicUtils {

    /**
     * Standard UUID of the Client Characteristic Configuration descriptor (0x2902 on the Bluetooth
     * base UUID), the descriptor that switches notifications and indications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private CharacteristicUtils() {
    }

    /**
     * True when the characteristic's client configuration was set to notify or indicate.
     */
    public static boolean hasEnabled(BluetoothGattCharacteristic characteristic) {
        if (null == characteristic) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A missing descriptor, or one whose value was never set or read, counts as not enabled.
        if (null == descriptor || null == descriptor.getValue()) {
            return false;
        }
        // The comparison is by content, so the disable value or any other bytes give false.
        return Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }
}
