/*
 * A value holder filled from a scan result. The caller, not the advertisement parsing here,
 * decides the bluetooth flag.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale built from its advertisement; bluetooth is true for the kind that can also be
 * connected over Bluetooth.
 */
public class QNBleKitchenDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;
    private boolean bluetooth;

    /**
     * Replaces every field on each call, so the same object can be reused for a later
     * advertisement of the scale. The model id is decoded from the advertising data.
     */
    public void buildData(ScanResult scanResult, boolean bluetooth) {
        mac = scanResult.getMac();
        bluetoothName = scanResult.getLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        rssi = scanResult.getRssi();
        this.bluetooth = bluetooth;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }
}
