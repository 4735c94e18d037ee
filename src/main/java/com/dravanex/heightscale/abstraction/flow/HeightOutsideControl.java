/*
 * Declares three commands: two overloads that set the weight and length units together, the second
 * also naming the HeightTaskType the command runs as, and one that hands the scale Wi-Fi
 * information.
 */
package com.dravanex.heightscale.abstraction.flow;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.heightscale.constant.HeightTaskType;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

/**
 * The commands that the app's calls on the manager reach on a connected height scale. Each
 * returns whether the command was queued; the scale's answer comes through the listeners.
 */
public interface HeightOutsideControl {

    LibResponse setScaleUnit(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit);

    LibResponse setScaleUnit(HeightTaskType taskType, WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit);

    LibResponse sendWifiInfo(HeightScaleWifiInfo wifiInfo);
}
