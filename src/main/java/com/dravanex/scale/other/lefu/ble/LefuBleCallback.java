package com.dravanex.scale.other.lefu.ble;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * 处理逻辑接口<br>
 * 见 {@link LefuDataDecoder}
 */
public interface LefuBleCallback extends MeasureCallback {
    /**
     * 向秤写入数据，需要在此方法中写入数据
     *
     * @param characteristicUuid 特征值uuid
     * @param data               要写入的数据
     */
    void onWriteScaleData(UUID characteristicUuid, byte[] data);

    /**
     * 获取到稳定的体重
     *
     * @param weight 体重数据
     */
    void getStableWeightData(double weight);
}
