package com.dravanex.heightscale.constant;

/**
 * 身高秤数据类型
 */
public enum HeightScaleDataType {
    /* 实时的体重数据 */
    REAL_TIME_WEIGHT,
    /* 测量的脂肪结束后的数据 */
    MEASURE_FAT_END,
    /* 测量的心率结束后的数据 */
    MEASURE_HEART_END,
    /* 实时的身高数据 */
    REAL_TIME_HEIGHT,
    /* 测量身高结束后的数据 */
    MEASURE_HEIGHT_END,
    /* 存储的数据 */
    STORAGE,
    /* 测量出现异常 */
    MEASURE_FAIL,
}
