package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * Callbacks for network pairing and scale unit setting. Each one passes the height scale device
 * the event concerns.
 */
public interface HeightScaleEventListener {

    /**
     * start pair net
     */
    void onStartPairNet(HeightScaleDevice heightScaleDevice);

    /**
     * pair net success
     */
    void onPairNetSuccess(HeightScaleDevice heightScaleDevice);

    /**
     * pair net fail
     */
    void onPairNetFail(HeightScaleDevice heightScaleDevice);

    /**
     * set scale unit result
     */
    void onSetUnitResult(LibResponse response, HeightScaleDevice heightScaleDevice);
}
