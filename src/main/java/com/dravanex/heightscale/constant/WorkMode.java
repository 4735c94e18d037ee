/*
 * Maps the work-mode byte a height scale reports to an enum constant.
 */
package com.dravanex.heightscale.constant;

/**
 * What a height scale measures, by the code it reports: height and weight only, or also body fat.
 */
public enum WorkMode {
    HEIGHT_WEIGHT(0), FAT(1);

    private final int code;

    WorkMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The mode with this code; null for an unknown one.
     */
    public static WorkMode createWorkMode(byte b) {
        for (WorkMode mode : values()) {
            // Compared as unsigned; any byte other than 0 or 1 gives null.
            if (mode.code == (b & 0xFF)) {
                return mode;
            }
        }
        return null;
    }
}
