/*
 * toScaleUnit maps a QNUnit code to its unit bit by shifting, and the conversions then switch on
 * that bit, starting from kg in the private convert. Only the five listed bits are known. Any
 * other value, including a combined bit such as 3, leaves the weight in kg.
 */
package units;

import java.util.Locale;

/**
 * Weight units: the app's QNUnit codes (0 kg, 1 lb, 2 jin, 3 st:lb, 4 st) and the scales' unit
 * bits (1 kg, 2 lb, 4 jin, 8 st:lb, 16 st); weights in kg converted to a unit bit.
 */
public class UnitConverter {
    private static final double LB_PER_KG = 2.2046226218;
    private static final double LB_PER_ST = 14;

    /**
     * The scale unit bit of a QNUnit code; codes outside 0..4 give kg.
     */
    public static int toScaleUnit(int qnUnit) {
        // For example, code 3 gives 1 << 3 = 8, the st:lb bit, and code 5 or -1 gives 1.
        return qnUnit >= 0 && qnUnit <= 4 ? 1 << qnUnit : 1;
    }

    /**
     * The weight in the unit, to one decimal; st:lb gives the whole weight in lb.
     */
    public static double convertWeight(double kg, int scaleUnit) {
        // Example for 60 kg in lb: 60 × 2.2046226218 = 132.277..., which times 10 rounds to 1323,
        // giving 132.3. In st (bit 16) the same weight is 9.448..., giving 9.4.
        return Math.round(convert(kg, scaleUnit) * 10) / 10.0;
    }

    /**
     * The weight as shown in the unit, to one decimal; st:lb as stones and pounds, e.g. "9:6.3".
     */
    public static String formatWeight(double kg, int scaleUnit) {
        if (scaleUnit == 8) {
            // Rounding the whole weight to tenths of a pound before splitting keeps the pound part
            // below 14.0. For 60 kg this gives 1323 tenths, 9 stones (1260 tenths), and 63 tenths
            // left over, which is 6.3.
            double tenthsLb = Math.round(kg * LB_PER_KG * 10);
            int stones = (int) (tenthsLb / (LB_PER_ST * 10));
            return stones + ":" + String.format(Locale.US, "%.1f", (tenthsLb - stones * LB_PER_ST * 10) / 10);
        }
        return String.format(Locale.US, "%.1f", convertWeight(kg, scaleUnit));
    }

    private static double convert(double kg, int scaleUnit) {
        switch (scaleUnit) {
            case 2:
            case 8:
                return kg * LB_PER_KG;
            case 4:
                return kg * 2;
            case 16:
                return kg * LB_PER_KG / LB_PER_ST;
            default:
                return kg;
        }
    }

    /**
     * The name some callers give {@link #toScaleUnit}.
     */
    public static class ScaleUnits {
        public static int fromQNUnit(int qnUnit) {
            return toScaleUnit(qnUnit);
        }
    }
}
