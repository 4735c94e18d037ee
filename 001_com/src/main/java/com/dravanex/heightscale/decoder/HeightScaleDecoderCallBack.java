package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Every listener must implement the abstract methods. The default ones are optional and are
 * ignored unless overridden.
 */
public interface HeightScaleDecoderCallBack extends MeasureCallback {
    void onWriteScaleData(UUID serviceUUID, byte[] data);

    void readBattery(UUID serviceUUID);

    /**
     * get battery info
     *
     * @param battery battery
     */
    void onGetBatteryInfo(int battery);

    void isHeartRateScale(boolean b);

    /**
     * Height success and failure both carry the mode status.
     */
    void getRealTimeHeight(double height, HeightModeStatus modeStatus);

    void getRealTimeHeightFail(HeightModeStatus modeStatus);

    void onGetRealTimeWeight(double weight, HeightModeStatus modeStatus);

    void onGetBarCode(String code);

    void onGetBarCodeFail();

    void onSetCompatConfigResult(CompatHeightScaleConfigResult result);

    void onStartInteracting();

    void onGetBarCodeGunState(boolean b);

    /**
     * These optional callbacks pair with the optional capabilities in HeightScaleDecoder.
     */
    default void onGetHeightDeviceInfo(HeightDeviceInfo deviceInfo){}

    default void onGetResetFactory(boolean b){}

    default void onGetWifiSSIDSuccess(String ssid) {}

    default void onGetWifiSSIDFail() {}

    default void onClearWifiConfig(boolean b) {}

    default void onScanWifiInfo(HeightScaleWiFIInfo wifiInfo) { }

    default void onScanWifiFinish(int code) {}

}
