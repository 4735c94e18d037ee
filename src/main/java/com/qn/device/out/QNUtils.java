/*
 * Static helpers over org.json objects; the one here reads a flag that may be typed either way.
 */
package com.qn.device.out;

import org.json.JSONObject;

/**
 * Small helpers for the JSON that measurements carry.
 */
public class QNUtils {

    /**
     * A flag that some payloads write as true/false and others as 0/1, as 1 or 0.
     */
    public static int getIntMaybeBoolean(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // Any non-Boolean value goes through optInt, so a missing key gives 0 and a number such as
        // 1 comes back as 1.
        return json.optInt(key);
    }
}
