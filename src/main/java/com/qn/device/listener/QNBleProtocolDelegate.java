package com.qn.device.listener;

/**
 * What a {@link com.qn.device.out.QNBleProtocolHandler} asks of the app that runs the Bluetooth
 * link itself. UUIDs are given as strings, e.g. "0000ffe2-0000-1000-8000-00805f9b34fb".
 */
public interface QNBleProtocolDelegate {
    /**
     * Writes the bytes to the characteristic of the connected scale.
     */
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);

    /**
     * Reads the characteristic; the app hands the value it gets to the handler's onGetBleData.
     */
    void readCharacteristicValue(String serviceUUID, String characteristicUUID);
}
