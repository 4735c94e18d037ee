package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Decoder callback for height scales: extends MeasureCallback with split-packet writes, battery
 * read requests and results, a heart-rate-scale flag and the stable weight in kg.
 * Every listener must implement the abstract methods. The default ones are optional and are
 * ignored unless overridden.
 */
public interface HeightScaleDecoderCallBack extends MeasureCallback {
    /**
     * 分包写入数据
     *
     * @param service        service uuid
     * @param qnBleSplitData 分包内容
     */
    void onWriteScaleData(UUID service, byte[] qnBleSplitData);

    /**
     * 读取电量
     *
     * @param service service uuid
     */
    void readBattery(UUID service);

    /**
     * 获取到电量信息
     *
     * @param batteryInfo 电量信息
     */
    void onGetBatteryInfo(int batteryInfo);

    /**
     * 是否是心率体脂秤
     *
     * @param isHeartRateScale 是否是心率秤
     */
    void isHeartRateScale(boolean isHeartRateScale);

    /**
     * 稳定体重回调
     *
     * @param weightKg 秤稳定体重
     */
    default void getStableWeightData(double weightKg) {
        getStableWeightData(weightKg, 0);
    }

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
