package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNHeightDeviceFunction;

/**
 * Receives the scale's events: event codes (onScaleEventChange), state changes, SN, battery,
 * BLE version, barcodes and the height scale's settings and Wi-Fi answers.
 */
public interface QNScaleDataListener {
    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    void onScaleStateChange(QNBleDevice device, int status);

    void readSnComplete(QNBleDevice device, String sn);

    void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel);

    void onGetBleVer(QNBleDevice device, int bleVer);

    void onGetBarCode(String mac, String barCode);

    void onGetBarCodeFail(String mac);

    void onGetBarCodeGunState(String mac, boolean isConnected);

    void onSetHeightScaleConfigState(QNBleDevice device, boolean isVoiceSet, boolean isWeightUnitSet,
                                     boolean isHeightUnitSet, boolean isVolumeSet);

    void onGetHeightScaleConfig(QNBleDevice device, QNHeightDeviceFunction function);

    void onResetHeightScaleState(QNBleDevice device, boolean isSuccess);

    void onClearHeightScaleWifiConfigState(QNBleDevice device, boolean isSuccess);

    void onGetHeightScaleWifiConfig(QNBleDevice device, boolean isSuccess, String ssid);

    void onScanHeightScaleWifiSsidFinish(QNBleDevice device, int total);

    void onScanHeightScaleWifiSsidResult(QNBleDevice device, String ssid, int rssi);
}
