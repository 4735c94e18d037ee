/*
 * Carries an explicit code instead of relying on the ordinal, so AreaTypeAsia maps to 1, not 0.
 */
package com.qn.device.constant;

/**
 * The area whose body-data formulas apply.
 */
public enum QNAreaType {
    AreaTypeAsia(1);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
