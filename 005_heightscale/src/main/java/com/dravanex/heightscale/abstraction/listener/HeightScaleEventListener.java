package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * Pairing callbacks for a height scale network; each receives the device being paired.
 */
public interface HeightScaleEventListener {

    /**
     * 设备配网开始
     * @param device HeightScaleDevice
     */
    void onStartPairNet(HeightScaleDevice device);

    /**
     * 秤机入网成功
     * @param device HeightScaleDevice
     */
    void onPairNetSuccess(HeightScaleDevice device);

    /**
     * 秤机入网失败
     * @param device HeightScaleDevice
     */
    void onPairNetFail(HeightScaleDevice device);

}
