/*
 * Plain ints rather than an enum, so any int compiles where a unit is expected; valid codes are 0
 * to 4.
 */
package com.qn.device.constant;

/**
 * Weight unit codes taken by QNBleApi's conversions and QNConfig.
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST_LB = 3;
    int WEIGHT_UNIT_ST = 4;
}
