/*
 * Static helpers with no state. Two turn raw weight readings into kilograms, one copies a BleUser
 * into the UserInfo sent to the scale, and one checks coordinate text. To decode a weight, a
 * caller first maps the resolution code with transWeightKGRatio and then passes that ratio with
 * the raw count to decodeWeight.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.math.BigDecimal;

/**
 * Helpers of the WSP protocol.
 */
public class WspUtils {

    /**
     * The kg per unit of a weight resolution code of the Bluetooth weight scale feature: 1 0.5 kg,
     * 2 0.2, 3 0.1, 4 0.05, 5 0.02, 6 0.01, 7 0.005; 0 for any other code.
     */
    public static double transWeightKGRatio(int weightRatio) {
        switch (weightRatio) {
            case 1:
                return 0.5;
            case 2:
                return 0.2;
            case 3:
                return 0.1;
            case 4:
                return 0.05;
            case 5:
                return 0.02;
            case 6:
                return 0.01;
            case 7:
                return 0.005;
            default:
                // Code 0 or any unknown code gives ratio 0, so decodeWeight then returns 0.0 for
                // every raw value.
                return 0;
        }
    }

    /**
     * The weight of a raw value in units of ratio kg, without binary rounding noise (1400 units of
     * 0.05 kg give 70.0).
     */
    public static double decodeWeight(int raw, double ratio) {
        // BigDecimal.valueOf uses the ratio's decimal text, so 0.05 is exact; the product is
        // formed in decimal and only then turned into a double.
        return new BigDecimal(raw).multiply(BigDecimal.valueOf(ratio)).doubleValue();
    }

    public static UserInfo transBleUserToUserInfo(BleUser user) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserIndex(user.getUserIndex());
        userInfo.setKey(user.getUserKey());
        userInfo.setGender(user.getGender());
        userInfo.setHeight(user.getHeight());
        userInfo.setBirthday(user.getBirthday());
        userInfo.setAge(user.calcAge());
        userInfo.setAlgorithm(user.getAlgorithm());
        // BleUser's athlete type is sent as the sport level.
        userInfo.setSportLevel(user.getAthleteType());
        return userInfo;
    }

    /**
     * Whether the text is a latitude or longitude in decimal degrees, such as "-122.4194", within
     * 180 degrees either way.
     */
    public static boolean isLatOrLong(String value) {
        // The pattern allows an optional minus sign, one to three integer digits and an optional
        // fraction, so "1e2", "+10" and ".5" are rejected before parsing.
        if (value == null || !value.matches("-?\\d{1,3}(\\.\\d+)?")) {
            return false;
        }
        // "181" passes the pattern but fails here; latitude is not held to 90, so "120" is
        // accepted as either value.
        return Math.abs(Double.parseDouble(value)) <= 180;
    }
}
