/*
 * A mutable holder filled through setters, with no validation. Every field stays null until set.
 */
package com.qn.device.out;

/**
 * A tape ruler that the app hands to connectRulerDevice, known by its MAC.
 */
public class QNBleRulerDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
