package com.dravanex.heightscale.model;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.heightscale.HeightScaleCheckUtil;

/**
 * 身高体脂秤设备信息类
 */
public class HeightScaleDevice extends BaseDevice {

    /**
     * 支持的身高体脂秤功能信息对象
     */
    private HeightScaleSupportInfo heightScaleSupportInfo;

    /**
     * Private so that instances come only from buildDevice, which fills the BaseDevice fields.
     */
    private HeightScaleDevice() {
    }

    /**
     * 创建身高体脂秤设备信息对象
     *
     * @param scanResult 扫描到的设备
     * @return 身高体脂秤设备信息对象，不是身高体脂秤时为null
     */
    @SuppressLint("MissingPermission")
    public static HeightScaleDevice buildDevice(ScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        // The type must be known first because decodeInternalModel takes it as input.
        LibraryDeviceType deviceType = HeightScaleCheckUtil.checkScaleType(scanResult);
        // Returns null for any other type, including plain scales, so callers must null-check.
        if (deviceType == LibraryDeviceType.HEIGHT_SCALE || deviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE) {
            HeightScaleDevice device = new HeightScaleDevice();
            device.bluetoothName = scanResult.getDevice().getName();
            device.mac = scanResult.getDevice().getAddress();
            device.rssi = scanResult.getRssi();
            device.internalModel = HeightScaleCheckUtil.decodeInternalModel(scanResult, deviceType);
            device.libDeviceType = deviceType;
            // heightScaleSupportInfo is not filled here and stays null until its setter runs.
            return device;
        }
        return null;
    }

    /**
     * 设备是否为双模式身高体脂秤
     *
     * @return 设备是否为双模式身高体脂秤
     */
    public boolean isHeightDoubleScale() {
        // True only for HEIGHT_DOUBLE_SCALE; a HEIGHT_SCALE device gives false.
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
        return "{" +
                "\"HeightScaleDevice\": {" +
                "\"bluetoothName\": \"" + bluetoothName + '\"' +
                ", \"mac\": \"" + mac + '\"' +
                ", \"rssi\":" + rssi +
                ", \"internalModel\": \"" + internalModel + '\"' +
                ", \"libDeviceType\": \"" + libDeviceType + '\"' +
                ", \"heightScaleSupportInfo\":" + heightScaleSupportInfo +
                '}' +
                '}';
    }
}
