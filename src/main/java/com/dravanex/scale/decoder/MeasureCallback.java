package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * Receives what a decoder reads from a scale. The state change, the live weight and the stored
 * data must be implemented. A full measurement comes with the scale ({@code onGetData(bean,
 * scale)}, which by default hands it to {@code onGetData(bean)}) or without it; the other
 * callbacks are empty by default.
 */
public interface MeasureCallback {
    /**
     * 测量状态发生变化的回调
     *
     * @param connectionState 测量状态码
     */
    void onMeasureStateChange(int connectionState);

    /**
     * 接收到实时体重值的回调
     */
    void onGetRealTimeWeight(double weightKg, double weightLb);

    /**
     * 测量一组完整数据
     *
     * @param bean 测量一组完整数据体
     */
    default void onGetData(ScaleMeasuredBean bean, BleScale scale) {
        onGetData(bean);
    }

    /**
     * 测量一组完整数据
     *
     * @param bean 测量一组完整数据体
     */
    default void onGetData(ScaleMeasuredBean bean) {
    }

    /**
     * 返回稳定体重值
     *
     * @param stableWeightKg 稳定体重值 kg为单位
     * @param precisionLb    lb单位的精度
     */
    default void getStableWeightData(double stableWeightKg, int precisionLb) {
    }

    /**
     * 获取存储数据
     */
    void onGetStoreData(List<ScaleMeasuredBean> list);

    /**
     * 获取设备支持的单位类型
     */
    default void onGetSupportUnitList(byte[] list) {
    }

    /**
     * 获取原始测量数据
     */
    default void onGetOriginData(ScaleMeasuredBean bean, BleScale scale) {
    }

    /**
     * 接收到当前电量/状态
     */
    default void onGetBatteryLevel(int percent, boolean charging, double voltage, boolean lowBatteryFlag) {

    }
}
