/*
 * Holds the state that all scale decoders share and the helpers that build a measurement.
 * Subclasses parse the frames in decodeData. They move the measure state through
 * changeMeasureState, which also tells the callback. From the raw values they build a BleScaleData
 * with buildData and wrap it with the user in buildBean. The scale and the user can be replaced
 * while the link is up, and later builds use the new ones.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;
import java.util.UUID;

/**
 * Base of the scale decoders: holds the scale, the user and the callback, tracks the measure
 * state (1 connected, 5 measuring starts, 6 live weight, 7 impedance, 8 heart rate, 9 done) and
 * turns the raw values into a measurement.
 */
public abstract class BaseDecoder implements Decoder {
    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    /**
     * Bound to the main looper, so delayed tasks such as QNDecoderImpl's battery read run on the
     * main thread. doOnDestroy clears them.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1: the decoder is made when the link is up.
     */
    protected int mBleState = 1;
    /**
     * Set by subclasses from the scale's hello. buildBean copies scaleVersion into every bean, so
     * beans built before the hello carry 0.
     */
    protected int scaleVersion;
    protected int bleVersion;

    public BaseDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        mScale = scale;
        mUser = user;
        mCallback = callback;
    }

    /**
     * Decodes one value received from the characteristic.
     */
    public abstract void decodeData(UUID uuid, byte[] data);

    /**
     * Keeps mBleState and the callback in step. Subclasses read mBleState (QNDecoderImpl treats 9
     * as done), so a state change should go through here and not through the field.
     */
    protected void changeMeasureState(int state) {
        mBleState = state;
        mCallback.onMeasureStateChange(state);
    }

    /**
     * The weight in kg of a raw value in 1/ratio kg.
     */
    protected double decodeWeight(int raw, double ratio) {
        // The ratio is a double, so the division keeps fractions: raw 7234 at ratio 100 gives
        // 72.34 kg, and at ratio 10 gives 723.4.
        return raw / ratio;
    }

    /**
     * A measurement of this scale, computed with its algorithm.
     *
     * @param measuredByScale whether the scale says it measured the impedances; not used for the values
     */
    protected BleScaleData buildData(double weight, Date measureTime, int resistance50, int resistance500,
                                     boolean measuredByScale) {
        // The raw impedances go into both the working pair and the true pair, so the two pairs
        // start equal. The method and the MAC come from the current mScale.
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMethod(mScale.getAlgorithm());
        data.setMac(mScale.getMac());
        return data;
    }

    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        bean.setBleScaleVersion(scaleVersion);
        return bean;
    }

    /**
     * An impedance sent as two bytes, high first.
     */
    protected int fourResTwoByte2Int(byte high, byte low) {
        // Each byte is masked to 0..255 before they are joined: 0x01 and 0xF4 give 500. Without
        // the mask, a negative low byte would sign-extend over the high byte.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Stops the decoder's pending timers.
     */
    @Override
    public void doOnDestroy() {
        // Passing null removes every pending task and message on this handler at once.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setScale(BleScale scale) {
        mScale = scale;
    }

    public void setUser(BleUser user) {
        mUser = user;
    }
}
