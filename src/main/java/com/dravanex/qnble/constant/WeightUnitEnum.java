package com.dravanex.qnble.constant;

/**
 * Weight unit a scale shows, by the unit bit it reports: kg 1, lb 2, jin 4, st:lb 8, st 16.
 */
public enum WeightUnitEnum {
    UNIT_KG(1), UNIT_LB(2), UNIT_JIN(4), UNIT_ST_LB(8), UNIT_ST(16);

    private final int code;

    WeightUnitEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The unit with this bit; kg for any other value.
     */
    public static WeightUnitEnum createByByte(byte b) {
        for (WeightUnitEnum unit : values()) {
            if (unit.code == (b & 0xFF)) {
                return unit;
            }
        }
        return UNIT_KG;
    }
}
