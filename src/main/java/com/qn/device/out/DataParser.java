/*
 * Static helpers that decode measurement hmacs into SDK objects and pick the scale algorithm.
 * Every hmac goes through unpack, which either yields a JSONObject or throws. The parse methods
 * then read fields with org.json's throwing or defaulting getters. getScaleMethod works only on a
 * user and device that are already built.
 */
package com.qn.device.out;

import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.yl.pack.YLPacker;

import org.json.JSONException;
import org.json.JSONObject;

import support.AlgorithmMatcher;

/**
 * Reads what a measurement's hmac carries: the scale (model_id, mac, category, user_scale_flag)
 * and, for an eight-electrode scale, its resistances ("origin_resistances": LH, RH, LF, RF, T at
 * 20 kHz, then at 100 kHz, then the weight). An hmac that cannot be unpacked throws.
 */
public class DataParser {

    public static QNBleDevice parseDevice(String hmac) throws JSONException {
        JSONObject json = unpack(hmac);
        // model_id is required, and getString throws when it is absent; a missing mac becomes an
        // empty string through optString.
        QNBleDevice device = new QNBleDevice().buildFromModel(json.getString("model_id"), json.optString("mac"));
        // A missing category gives 0 through optInt; the user-scale flag is set only when the
        // helper's result is exactly 1.
        device.setHmacFlags(json.optInt("category"), QNUtils.getIntMaybeBoolean(json, "user_scale_flag") == 1);
        return device;
    }

    public static BleUser toBleUser(QNUser user, Boolean isUserScale) {
        return user.toBleUser(user, isUserScale);
    }

    /**
     * The algorithm as connectDevice picks it: the one the shape and goal match, the scale's
     * default for 0 or 10, the user's own when valid, and 1 whenever the scale's default is 1.
     */
    public static int getScaleMethod(QNUser user, QNBleDevice device) {
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == 0 || method == 10) {
            method = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        // This check must stay last, because a scale whose default is 1 always gets 1, whatever
        // the match or a valid selfhood. For example, a match of 10, default 4 and valid selfhood
        // 2 gives 2; the same inputs with default 1 give 1.
        if (device.getDefaultAlgorithm() == 1) {
            method = 1;
        }
        return method;
    }

    /**
     * This measurement's resistances and the previous one's; without a previous hmac the second
     * is empty.
     */
    public static Pair<EightResistanceData, EightResistanceData> parseEightResistance(String hmac, String lastHmac)
            throws JSONException {
        // The previous hmac is parsed first, so a bad lastHmac throws before the current one is
        // read; a null or empty lastHmac gives a blank record instead.
        EightResistanceData last = TextUtils.isEmpty(lastHmac) ? new EightResistanceData() : parseEight(unpack(lastHmac));
        return new Pair<>(parseEight(unpack(hmac)), last);
    }

    private static EightResistanceData parseEight(JSONObject json) throws JSONException {
        EightResistanceData data = new EightResistanceData();
        data.setWeight(json.getDouble("weight"));
        Object time = json.opt("measure_time");
        // An absent or non-numeric measure_time becomes 0, and a fractional value is truncated by
        // longValue.
        data.setTimestamp(time instanceof Number ? ((Number) time).longValue() : 0);
        if (json.has("origin_resistances")) {
            // Ten values are read, indices 0 to 4 at 20 kHz and 5 to 9 at 100 kHz. Any eleventh
            // value is ignored, since the weight comes from the weight key. Fewer than ten values
            // throw ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
            // neither of which is a JSONException.
            String[] values = json.getString("origin_resistances").split(",");
            data.setResistanceLH20(Double.parseDouble(values[0]));
            data.setResistanceRH20(Double.parseDouble(values[1]));
            data.setResistanceLF20(Double.parseDouble(values[2]));
            data.setResistanceRF20(Double.parseDouble(values[3]));
            data.setResistanceT20(Double.parseDouble(values[4]));
            data.setResistanceLH100(Double.parseDouble(values[5]));
            data.setResistanceRH100(Double.parseDouble(values[6]));
            data.setResistanceLF100(Double.parseDouble(values[7]));
            data.setResistanceRF100(Double.parseDouble(values[8]));
            data.setResistanceT100(Double.parseDouble(values[9]));
        }
        return data;
    }

    private static JSONObject unpack(String hmac) throws JSONException {
        String json = YLPacker.unpack(hmac);
        // A null from YLPacker becomes a JSONException, so callers catch one checked type;
        // malformed JSON text also throws from the JSONObject constructor.
        if (json == null) {
            throw new JSONException("hmac cannot be unpacked");
        }
        return new JSONObject(json);
    }
}
