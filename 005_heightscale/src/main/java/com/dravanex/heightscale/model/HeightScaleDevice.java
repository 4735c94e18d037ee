package com.dravanex.heightscale.model;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.heightscale.HeightScaleCheckUtil;

public class HeightScaleDevice extends BaseDevice {
    /**
     * Stays null after buildDevice; only setHeightScaleSupportInfo fills it.
     */
    private HeightScaleSupportInfo heightScaleSupportInfo;

    // 只提供库内使用
    private HeightScaleDevice() {}

    /**
     * Suppressed because getName needs Bluetooth permission at runtime; the caller must hold it
     * before building.
     */
    @SuppressLint("MissingPermission")
    public static HeightScaleDevice buildDevice(ScanResult result) {
        HeightScaleDevice device = null;
        if (result != null) {
            LibraryDeviceType scaleType = HeightScaleCheckUtil.checkScaleType(result);
            if (scaleType == LibraryDeviceType.HEIGHT_SCALE
                    || scaleType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE) {
                device = new HeightScaleDevice();
                device.bluetoothName = result.getDevice().getName();
                device.mac = result.getDevice().getAddress();
                device.rssi = result.getRssi();
                device.internalModel = HeightScaleCheckUtil.decodeInternalModel(result, scaleType);
                device.libDeviceType = scaleType;
            }
        }
        return device;
    }

    public boolean isHeightDoubleScale() {
        return libDeviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE;
    }

    public HeightScaleSupportInfo getHeightScaleSupportInfo() {
        return heightScaleSupportInfo;
    }

    public void setHeightScaleSupportInfo(HeightScaleSupportInfo heightScaleSupportInfo) {
        this.heightScaleSupportInfo = heightScaleSupportInfo;
    }

    @Override
    public String toString() {
        // Support info is inserted unquoted, so its own toString supplies the nested value.
        return "{\"HeightScaleDevice\": {" +
                "\"bluetoothName\": \"" + bluetoothName + '\"' +
                ", \"mac\": \"" + mac + '\"' +
                ", \"rssi\":" + rssi +
                ", \"internalModel\": \"" + internalModel + '\"' +
                ", \"libDeviceType\": \"" + libDeviceType + '\"' +
                ", \"allowAllowInteract\":" + allowAllowInteract +
                ", \"heightScaleSupportInfo\":" + heightScaleSupportInfo +
                "}}";
    }
}
