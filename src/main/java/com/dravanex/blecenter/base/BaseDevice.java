/*
 * Common state of a scanned device, shared by managers, flows and executors.
 * FlowControl.noticeAllowInteract writes allowInteract, and the MAC gates every connect and
 * command.
 */
package com.dravanex.blecenter.base;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcelable;

/**
 * What every device found by the scanner has. Subclasses fill the fields when they are built.
 */
public abstract class BaseDevice implements Parcelable {

    protected String bluetoothName;
    protected String mac;
    protected String internalModel;
    protected int rssi;
    protected LibraryDeviceType libDeviceType;
    /**
     * True once the device has finished its setup and takes commands; false again on disconnect.
     */
    protected boolean allowInteract;

    public String getMac() {
        return mac;
    }

    public boolean isAllowInteract() {
        return allowInteract;
    }

    public void setAllowInteract(boolean allowInteract) {
        this.allowInteract = allowInteract;
    }

    /**
     * A device can be connected only with a well-formed MAC.
     */
    public boolean checkValid() {
        // checkBluetoothAddress accepts only the upper-case colon form such as AA:BB:CC:DD:EE:FF,
        // so a lower-case MAC fails here.
        return null != mac && BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
