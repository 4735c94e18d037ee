package com.dravanex.heightscale.model;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.heightscale.HeightScaleCheckUtil;

/**
 * 身高秤设备对象
 */
public class HeightScaleDevice extends BaseDevice {
    /* 秤的支持信息 */
    private HeightScaleSupportInfo heightScaleSupportInfo;

    /**
     * Private, so instances come only from buildDevice.
     */
    private HeightScaleDevice() {

    }

    /**
     * The annotation only silences the permission lint for getName(); the Bluetooth permission
     * must still be held at runtime.
     */
    @SuppressLint("MissingPermission")
    public static HeightScaleDevice buildDevice(ScanResult scanResult) {
        // Stays null when scanResult is null or the type is neither HEIGHT_SCALE nor
        // HEIGHT_DOUBLE_SCALE; callers must check.
        HeightScaleDevice device = null;

        if (scanResult != null) {
            LibraryDeviceType deviceType = HeightScaleCheckUtil.checkScaleType(scanResult);
            if (deviceType == LibraryDeviceType.HEIGHT_SCALE || deviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE) {
                device = new HeightScaleDevice();
                device.bluetoothName = scanResult.getDevice().getName();
                device.mac = scanResult.getDevice().getAddress();
                device.rssi = scanResult.getRssi();
                // Model decoding takes the already-checked type, so checkScaleType must run first.
                device.internalModel = HeightScaleCheckUtil.decodeInternalModel(scanResult, deviceType);
                device.deviceType = deviceType;
            }
        }

        return device;
    }

    public boolean isHeightDoubleScale() {
        return deviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE;
    }

    public HeightScaleSupportInfo getHeightScaleSupportInfo() {
        return heightScaleSupportInfo;
    }

    /**
     * Stays null until set here; toString then prints null.
     */
    public void setHeightScaleSupportInfo(HeightScaleSupportInfo heightScaleSupportInfo) {
        this.heightScaleSupportInfo = heightScaleSupportInfo;
    }

    @Override
    public String toString() {
        return "{" + "\"HeightScaleDevice\": " + "{" +
                "\"bluetoothName\": \"" + bluetoothName + '\"' +
                ", \"mac\": \"" + mac + '\"' +
                ", \"rssi\":" + rssi +
                ", \"internalModel\": \"" + internalModel + '\"' +
                ", \"deviceType\": \"" + deviceType + '\"' +
                ", \"heightScaleSupportInfo\":" + heightScaleSupportInfo +
                '}' + '}';
    }
}
