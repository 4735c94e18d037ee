/*
 * Maps the scale's user-mode byte to an enum constant, and a constant back to the code that is
 * sent.
 */
package com.dravanex.heightscale.constant;

/**
 * How a height scale is used, by the code it reports and is sent: family, business (public use),
 * bar code (with a bar-code gun); NO_CHANGE asks the scale to keep its mode.
 */
public enum UserMode {
    FAMILY(0), BUSINESS(1), BAR_CODE(2), NO_CHANGE(0xFF);

    private final int code;

    UserMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The mode with this code; null for an unknown one.
     */
    public static UserMode createUserMode(byte b) {
        for (UserMode mode : values()) {
            // Reading the byte as unsigned matters for NO_CHANGE: 0xFF is -1 as a Java byte but
            // 255 after masking, so it matches.
            if (mode.code == (b & 0xFF)) {
                return mode;
            }
        }
        return null;
    }
}
