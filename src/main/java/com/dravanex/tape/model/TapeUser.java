/*
 * Plain serializable holder of the ruler to connect; being Serializable is what lets
 * TapeBleService carry it in an intent and read it back with getSerializableExtra. Of its four
 * fields, the MAC alone has a getter, which TapeBleServiceManager.connect uses as the device
 * address.
 */
package com.dravanex.tape.model;

import java.io.Serializable;

/**
 * The tape ruler to connect, as QNBleApi.connectRulerDevice describes it; it travels to
 * TapeBleService in the start intent.
 */
public class TapeUser implements Serializable {
    private String userId;
    private String mac;
    private String internalModel;
    private String bluetoothName;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
