package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Receives what a kitchen-scale decoder reads from an advertisement.
 */
public interface FoodMeasureCallback extends MeasureCallback {
    /**
     * One reading: tare, negative and overload flags, the weight, the scale's version, whether it
     * is stable, and the advertisement it came in.
     */
    void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight,
                          int foodScaleVersion, boolean isStable, ScanResult result);
}
