/*
 * The contract the connection manager drives. Values go in through decode, levels go back out
 * through sendFatAndBmiLevel, and an optional fat on/off command is sent through setMeasureFat.
 */
package com.dravanex.scale.decoder.ble;

import java.util.UUID;

/**
 * A decoder of an ordinary Bluetooth scale, as its connection manager drives it.
 */
public interface QNDecoder {
    /**
     * Decodes a value received from the characteristic.
     */
    void decode(UUID uuid, byte[] data);

    /**
     * Shows the body fat and BMI with their levels on the scale.
     */
    void sendFatAndBmiLevel(UUID uuid, double bodyFat, int fatLevel, double bmi, int bmiLevel);

    /**
     * Asks the scale to measure the body fat or the weight only; false when this scale cannot.
     */
    default boolean setMeasureFat(boolean closeFat) {
        // The default is for scales without that command. QNDecoderImpl overrides it to send 0x24
        // and return true.
        return false;
    }
}
