/*
 * None of the methods has a default body, so an implementation must supply all of them, including
 * the height-scale and barcode ones. DeviceSessionHolder drives five of them from local
 * broadcasts: the state change, live weight, final data, stored data and battery callbacks.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNHeightDeviceFunction;
import com.qn.device.out.QNScaleData;

import java.util.List;

/**
 * Receives the scale's events: event codes (onScaleEventChange), state changes (the measure states:
 * 0 disconnected, 1 connected, 5 measuring, 6 live weight, 7 impedance, 8 heart rate, 9 done),
 * live weight, the final and the stored measurements, SN, battery, BLE version, barcodes and the
 * height scale's settings and Wi-Fi answers.
 */
public interface QNScaleDataListener {
    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    /**
     * When called from DeviceSessionHolder, a broadcast without a state extra arrives as 0, the
     * same value as disconnected.
     */
    void onScaleStateChange(QNBleDevice device, int status);

    /**
     * The weight (kg) while the scale is still settling.
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    /**
     * The finished measurement.
     */
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /**
     * Measurements the scale stored while no phone was connected.
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleData> storedDataList);

    void readSnComplete(QNBleDevice device, String sn);

    /**
     * As DeviceSessionHolder calls it, batteryLevel is 0 or more and isLowLevel is true below 20,
     * so 19 is low and 20 is not.
     */
    void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel);

    void onGetBleVer(QNBleDevice device, int bleVer);

    /**
     * The barcode callbacks identify the scale by a MAC string, not by a QNBleDevice.
     */
    void onGetBarCode(String mac, String barCode);

    void onGetBarCodeFail(String mac);

    void onGetBarCodeGunState(String mac, boolean isConnected);

    void onSetHeightScaleConfigState(QNBleDevice device, boolean isVoiceSet, boolean isWeightUnitSet,
                                     boolean isHeightUnitSet, boolean isVolumeSet);

    /**
     * Settings arrive here as one QNHeightDeviceFunction, unlike the four separate flags of
     * onSetHeightScaleConfigState.
     */
    void onGetHeightScaleConfig(QNBleDevice device, QNHeightDeviceFunction function);

    void onResetHeightScaleState(QNBleDevice device, boolean isSuccess);

    void onClearHeightScaleWifiConfigState(QNBleDevice device, boolean isSuccess);

    void onGetHeightScaleWifiConfig(QNBleDevice device, boolean isSuccess, String ssid);

    void onScanHeightScaleWifiSsidFinish(QNBleDevice device, int total);

    void onScanHeightScaleWifiSsidResult(QNBleDevice device, String ssid, int rssi);
}
