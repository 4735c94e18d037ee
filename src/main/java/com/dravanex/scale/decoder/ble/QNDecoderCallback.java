/*
 * The decoder's way back to its connection manager. The manager does the writes to the scale, its
 * module and the model characteristic, and reads the battery. The decoder in turn reports the
 * hello details, the stable weight, the battery level and the finished measurement, and the
 * manager answers that last report by calling sendFatAndBmiLevel.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

/**
 * What an ordinary Bluetooth scale's decoder asks of its connection manager and tells it.
 */
public interface QNDecoderCallback extends MeasureCallback {
    /**
     * Writes a command to the scale.
     */
    void onWriteScaleData(UUID uuid, byte[] data);

    /**
     * Writes a command to the scale's Bluetooth module.
     */
    void onWriteBleData(UUID uuid, byte[] data);

    /**
     * Writes the internal model to the scale.
     */
    void onWriteModelData(UUID uuid, byte[] data);

    /**
     * Whether the scale offers the older (Holtek) service.
     */
    boolean isHoltek();

    /**
     * A measurement is done: compute it and show its body fat and BMI levels on the scale
     * ({@link QNDecoder#sendFatAndBmiLevel}).
     */
    void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean bean);

    /**
     * Reads the battery level; it comes back through the decoder.
     */
    void readBattery(UUID uuid);

    /**
     * @param battery percent, -1 when the scale has no battery to report
     */
    void onGetBatteryInfo(int battery);

    /**
     * Called on each hello with bit 5 of byte 10.
     */
    void isHeartRateScale(boolean isSupportHeartRate);

    void getWriteScaleModel(String mac, String internalModel);

    void writeScaleModelSuccess();

    /**
     * Gets the stable weight in kg as soon as a status-1 frame arrives, before any heart rate.
     */
    void getStableWeightData(double weightKg);

    /**
     * Gets the raw, unsigned version bytes [9] and [11] of the hello, each 0 to 255.
     */
    void getScaleInfo(int scaleVersion, int bleVersion);

    /**
     * The scale's answer to {@link QNDecoder#setMeasureFat}.
     */
    default void onSetMeasureFatResult(boolean success) {
    }
}
