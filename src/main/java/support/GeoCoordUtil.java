/*
 * Both methods trim surrounding spaces first; the range check itself is left to
 * WspUtils.isLatOrLong.
 */
package support;

import com.dravanex.scale.wsp.utils.WspUtils;

/**
 * Checks and tidies the longitude and latitude that an app hands a bow scale, which takes them as
 * plain decimal degrees.
 */
public class GeoCoordUtil {

    public static boolean isValidCoordinate(String value) {
        return value != null && WspUtils.isLatOrLong(value.trim());
    }

    public static String formatCoordinate(String value) {
        // Needs a non-null value, such as one that has passed isValidCoordinate; null throws here.
        return value.trim();
    }
}
