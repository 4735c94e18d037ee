/*
 * Adds the combined height-and-weight result event to the general height-scale decoder callbacks.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.ScaleHeightBean;

/**
 * What the CP30A decoder reports besides the height-scale events: the height result.
 */
public interface HeightCP30ACallback extends HeightScaleDecoderCallBack {
    void onGetCP30AData(ScaleHeightBean scaleHeightBean);
}
