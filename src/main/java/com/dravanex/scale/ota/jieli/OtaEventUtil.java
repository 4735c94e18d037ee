/*
 * All state is static and shared: onOtaStart sets isInOta, the scale and the listener together, so
 * it must come before any other call, because the others use the listener and scale it stored.
 * Upgrading and progress go to that stored listener and scale. onOtaEnd and onOtaFail both clear
 * isInOta, but only onOtaFail checks it first, so a failure after an end, or a second failure, is
 * dropped. Start, end and failure are also written through OutSideOtaLogger.
 */
package com.dravanex.scale.ota.jieli;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.BleScale;

/**
 * The firmware update that runs now, at most one: it tells the update's listener of each event
 * and knows whether an update runs ({@link #isInOta}). {@link #broadcaster} gives a listener that
 * reports the events as the local broadcasts action_ota_start, _upgrading, _progress
 * (extra_ota_progress, extra_ota_step 1), _failed (extra_ota_error) and _completed, each with the
 * scale's address.
 */
public class OtaEventUtil {
    /**
     * Error code: the scale refused the update.
     */
    public static final int ERROR_REFUSED = 1;
    /**
     * Error code: the link was lost or closed during the update.
     */
    public static final int ERROR_DISCONNECTED = 2;

    /**
     * Public and writable from outside; in this class it is set only by onOtaStart and cleared by
     * onOtaEnd or onOtaFail.
     */
    public static boolean isInOta;
    private static OtaListener listener;
    private static BleScale scale;

    public static void onOtaStart(BleScale bleScale, OtaListener otaListener) {
        isInOta = true;
        scale = bleScale;
        listener = otaListener;
        OutSideOtaLogger.log("OTA start " + bleScale.getMac());
        listener.onOtaStart(bleScale);
    }

    public static void onOtaUpgrading() {
        listener.onOtaUpgrading(scale);
    }

    public static void onOtaProgress(int progress) {
        listener.onOtaProgress(scale, progress, JieLiOtaStep.FIRST);
    }

    public static void onOtaEnd() {
        // Cleared before the listener runs, so a listener that reads isInOta already sees the
        // update as over.
        isInOta = false;
        OutSideOtaLogger.log("OTA end " + scale.getMac());
        listener.onOtaEnd(scale);
    }

    /**
     * Ends the running update as failed because the link went; nothing when none runs.
     */
    public static void onOtaFail(BleScale bleScale) {
        onOtaFail(bleScale, ERROR_DISCONNECTED);
    }

    public static void onOtaFail(BleScale bleScale, int error) {
        // This guard makes repeated failure reports, such as a lost link after a refusal, reach
        // the listener only once.
        if (!isInOta) {
            return;
        }
        isInOta = false;
        OutSideOtaLogger.log("OTA failed " + error);
        // A null scale argument falls back to the one stored at start.
        listener.onOtaFail(bleScale != null ? bleScale : scale, error);
    }

    /**
     * The returned listener sends through LocalBroadcastManager, so only receivers registered in
     * this app's process get the events.
     */
    public static OtaListener broadcaster(final Context context) {
        return new OtaListener() {
            @Override
            public void onOtaStart(BleScale bleScale) {
                send(new Intent("action_ota_start"), bleScale);
            }

            @Override
            public void onOtaUpgrading(BleScale bleScale) {
                send(new Intent("action_ota_upgrading"), bleScale);
            }

            @Override
            public void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep step) {
                // extra_ota_step is 1 for FIRST and 2 for any other step.
                send(new Intent("action_ota_progress").putExtra("extra_ota_progress", progress)
                        .putExtra("extra_ota_step", step == JieLiOtaStep.FIRST ? 1 : 2), bleScale);
            }

            @Override
            public void onOtaFail(BleScale bleScale, int error) {
                send(new Intent("action_ota_failed").putExtra("extra_ota_error", error), bleScale);
            }

            @Override
            public void onOtaEnd(BleScale bleScale) {
                send(new Intent("action_ota_completed"), bleScale);
            }

            private void send(Intent intent, BleScale bleScale) {
                // Every event carries the scale's MAC under the device address extra, so receivers
                // can tell scales apart.
                intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", bleScale.getMac());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };
    }
}
