package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * Pairing callbacks for a height scale network; each receives the device being paired.
 * Callbacks for network pairing and scale unit setting. Each one passes the height scale device
 * the event concerns.
 */
public interface HeightScaleEventListener {

    /**
     * start pair net
     * 设备配网开始
     */
    void onStartPairNet(HeightScaleDevice heightScaleDevice);

    /**
     * pair net success
     * 秤机入网成功
     */
    void onPairNetSuccess(HeightScaleDevice heightScaleDevice);

    /**
     * pair net fail
     * 秤机入网失败
     */
    void onPairNetFail(HeightScaleDevice heightScaleDevice);

    /**
     * set scale unit result
     */
    void onSetUnitResult(LibResponse response, HeightScaleDevice heightScaleDevice);
}
