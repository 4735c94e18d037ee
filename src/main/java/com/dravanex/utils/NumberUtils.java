/*
 * Rounds doubles for display by way of their decimal text.
 */
package com.dravanex.utils;

import java.math.BigDecimal;

/**
 * Number rounding.
 */
public class NumberUtils {

    /**
     * The value rounded half up to one decimal.
     */
    public static float getOnePrecision(double value) {
        // Going through String.valueOf rounds the printed decimal, not the binary value: 0.15
        // gives 0.2, where new BigDecimal(0.15) would give 0.1.
        return new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
