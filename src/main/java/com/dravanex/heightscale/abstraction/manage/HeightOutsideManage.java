/*
 * Declares two commands a caller issues to a height scale: setting its weight and length units,
 * and sending Wi-Fi details so it can join a network; each returns a LibResponse for the request.
 */
package com.dravanex.heightscale.abstraction.manage;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

public interface HeightOutsideManage {

    /**
     * set scale weight and length unit
     */
    LibResponse setScaleUnit(WeightUnitEnum weightUnit, LengthEnum lengthUnit, HeightScaleDevice heightScaleDevice);

    /**
     * send wifi info to pair network
     */
    LibResponse sendWifiInfo(HeightScaleWifiInfo wifiInfo, HeightScaleDevice heightScaleDevice);

}
