/*
 * Maps a stored record's measurement-mode byte to an enum constant, and a constant back to its
 * code.
 */
package com.dravanex.heightscale.constant;

/**
 * How a stored height-scale record was measured, by its height-mode byte: 1 height and weight,
 * 2 with body fat.
 */
public enum StorageMeaMode {
    HEIGHT_WEIGHT(1), FAT(2);

    private final int code;

    StorageMeaMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The mode with this code; null for an unknown one.
     */
    public static StorageMeaMode createStorageMeaMode(byte b) {
        for (StorageMeaMode mode : values()) {
            // The byte is read as unsigned, so codes above 127 compare correctly. Any code other
            // than 1 or 2 gives null, which callers must handle.
            if (mode.code == (b & 0xFF)) {
                return mode;
            }
        }
        return null;
    }
}
