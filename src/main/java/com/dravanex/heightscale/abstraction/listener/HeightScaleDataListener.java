/*
 * Callbacks for scale readings, each paired with the HeightScaleDevice it came from: most pass a
 * single HeightScaleData, while failure and stored records differ in shape.
 */
package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;

import java.util.List;

/**
 * 用来接收数据
 */
public interface HeightScaleDataListener {

    void onGetRealTimeWeightData(HeightScaleData data, HeightScaleDevice device);

    void onGetMeasureFatEndData(HeightScaleData data, HeightScaleDevice device);

    void onGetMeasureHeartEndData(HeightScaleData data, HeightScaleDevice device);

    void onGetRealTimeHeightData(HeightScaleData data, HeightScaleDevice device);

    void onGetMeasureHeightEndData(HeightScaleData data, HeightScaleDevice device);

    /**
     * Carries no data object, only the device.
     */
    void onMeasureFail(HeightScaleDevice device);

    /**
     * Stored records arrive together as one list in a single call.
     */
    void onGetStorageData(List<HeightScaleData> data, HeightScaleDevice device);

}
