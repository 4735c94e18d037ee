package com.dravanex.qnble.constant;

/**
 * Length unit a height scale shows, by the unit bit it reports: cm 1, ft:in 2, in 4, ft 8.
 */
public enum LengthEnum {
    UNIT_CM(1), UNIT_FT_IN(2), UNIT_IN(4), UNIT_FT(8);

    private final int code;

    LengthEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The unit with this bit; cm for any other value.
     */
    public static LengthEnum createByByte(byte b) {
        for (LengthEnum unit : values()) {
            if (unit.code == (b & 0xFF)) {
                return unit;
            }
        }
        return UNIT_CM;
    }
}
