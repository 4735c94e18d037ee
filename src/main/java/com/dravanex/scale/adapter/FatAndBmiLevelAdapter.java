/*
 * Defines the two level lookups; each takes the whole measurement, so an implementation may use
 * any of its fields.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * The levels a scale shows next to the body fat and the BMI of a measurement.
 */
public interface FatAndBmiLevelAdapter {
    int getBodyfatLevel(BleScaleData data);

    int getBmiLevel(BleScaleData data);
}
