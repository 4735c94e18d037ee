/*
 * Maps the scales' weight unit codes to units and back; each code is a single bit.
 */
package com.dravanex.blecenter.constant;

/**
 * Weight units, with the code that the scales use for each on the wire.
 */
public enum WeightUnitEnum {
    UNIT_KG(0x01),
    UNIT_LB(0x02),
    UNIT_JIN(0x04),
    UNIT_ST_LB(0x08),
    UNIT_ST(0x10);

    private final int code;

    WeightUnitEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The unit of a wire code; an unknown code gives kg.
     */
    public static WeightUnitEnum createByByte(byte code) {
        for (WeightUnitEnum unit : values()) {
            // Masking keeps the comparison unsigned. For example, byte 0x04 gives UNIT_JIN, while
            // 0x03 matches nothing and falls through to kg.
            if (unit.code == (code & 0xFF)) {
                return unit;
            }
        }
        return UNIT_KG;
    }
}
