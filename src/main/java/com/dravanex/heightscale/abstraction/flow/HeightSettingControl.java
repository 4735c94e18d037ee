package com.dravanex.heightscale.abstraction.flow;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.model.Operation;

/**
 * 用来配置测脂秤
 */
public interface HeightSettingControl {
    void passOperation(Operation operation);

    /**
     * Sets both the weight unit and the length unit together.
     */
    void setScaleConfig(WeightUnitEnum weightUnit, LengthEnum lengthUnit);

    /**
     * Sends the phone's time to the scale.
     */
    void syncScaleTime();

    /**
     * Asks the scale for the records it stored.
     */
    void readStorageData();
}
