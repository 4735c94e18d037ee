package com.dravanex.heightscale.constant;

public final class HeightScaleConstant {
    /**
     * Shared tag string identifying this height-scale module.
     */
    public static final String HEIGHT_TAG = "HeightScale";

}
