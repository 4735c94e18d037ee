package com.dravanex.heightscale.decoder;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Decoder callback for height scales: extends MeasureCallback with split-packet writes, battery
 * read requests and results, a heart-rate-scale flag and the stable weight in kg.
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
    void getStableWeightData(double weightKg);
}
