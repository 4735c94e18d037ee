/*
 * Maps the scales' length unit codes to units and back.
 */
package com.dravanex.blecenter.constant;

/**
 * Length units, with the code that the scales use for each on the wire.
 */
public enum LengthEnum {
    UNIT_CM(0x01),
    UNIT_FT_IN(0x02);

    private final int code;

    LengthEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The unit of a wire code; an unknown code gives cm.
     */
    public static LengthEnum createByByte(byte code) {
        for (LengthEnum unit : values()) {
            // The byte is masked to 0..255 so that a code with the high bit set compares as
            // unsigned, not as a negative int.
            if (unit.code == (code & 0xFF)) {
                return unit;
            }
        }
        return UNIT_CM;
    }
}
