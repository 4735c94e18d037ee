/*
 * Gives the level from 1 to 4 that the scale shows for a measurement's body fat and BMI, running
 * both through one three-threshold comparison with its own bounds.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Levels 1 (low) to 4 (very high): BMI by the WHO classes (18.5, 25, 30), body fat % by the
 * ACE ranges rounded for both sexes (12, 22, 30).
 */
public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {

    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), 12, 22, 30);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), 18.5, 25, 30);
    }

    /**
     * Each bound is exclusive, so a value equal to it falls in the level above: BMI 25.0 gives 3,
     * while 24.9 gives 2.
     */
    private static int level(double value, double low, double normal, double high) {
        return value < low ? 1 : value < normal ? 2 : value < high ? 3 : 4;
    }
}
