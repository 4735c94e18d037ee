package com.dravanex.heightscale.constant;

/**
 * 测量模式
 */
public enum HeightMeasureModeType {
    /**
     * Stored in HeightScaleData.measureModeType, which stays null until set.
     */
    HEIGHT_WEIGHT_MODE/*仅身高体重*/,
    HEIGHT_BODY_FAT_MODE/*身高和体脂*/
}
