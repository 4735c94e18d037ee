/*
 * Uses an explicit code rather than the ordinal; SHAPE_NONE, the only value, has code 0.
 */
package com.qn.device.constant;

public enum UserShape {
    SHAPE_NONE(0);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
