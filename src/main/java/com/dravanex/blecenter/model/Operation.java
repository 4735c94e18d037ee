/*
 * Settings a connection is made with, passed to DeviceManager.connect and
 * FlowControl.initOperation; either unit stays null until it is set.
 */
package com.dravanex.blecenter.model;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;

/**
 * What the app asks of a connection: the units the device shows.
 */
public class Operation {

    private WeightUnitEnum weightUnit;
    private LengthEnum lengthUnit;

    public WeightUnitEnum getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(WeightUnitEnum weightUnit) {
        this.weightUnit = weightUnit;
    }

    public LengthEnum getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(LengthEnum lengthUnit) {
        this.lengthUnit = lengthUnit;
    }

    @Override
    public String toString() {
        // JSON-like text for logs; the enums print their names, and an unset unit prints null
        // inside quotes.
        return "{\"weightUnit\": \"" + weightUnit + "\", \"lengthUnit\": \"" + lengthUnit + "\"}";
    }
}
