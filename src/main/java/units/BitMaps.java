package units;

/**
 * The name some callers give {@link UnitConverter#toScaleUnit}.
 */
public class BitMaps {

    public static int toBit(int qnUnit) {
        return UnitConverter.toScaleUnit(qnUnit);
    }
}
