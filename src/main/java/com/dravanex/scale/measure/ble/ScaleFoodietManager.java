/*
 * A singleton built on the application context. It only starts and stops the kitchen-scale
 * broadcast scan, and the scan's two-way pairing mode is read from the kitchen config each time
 * startConnect runs.
 */
package com.dravanex.scale.measure.ble;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.qn.device.out.KitchenConfigHolder;
import com.qn.device.out.QNBleKitchenConfig;

/**
 * QNBleApi's entry to a kitchen scale. The scale is found and read by its advertisements through
 * {@link ScaleFoodBroadcastService}; a two-way scale is paired with this phone when the kitchen
 * config asks for it.
 */
public class ScaleFoodietManager {
    /**
     * Only the application context is stored, so the static instance holds no activity; the lint
     * warning is suppressed for that reason.
     */
    @SuppressLint("StaticFieldLeak")
    private static ScaleFoodietManager instance;
    private final Context context;

    private ScaleFoodietManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls make a single instance. The context passed on any later
     * call is ignored.
     */
    public static synchronized ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    /**
     * Starts reading kitchen scales; the kitchen receiver keeps to the scale's MAC.
     */
    public void startConnect(BleScale scale) {
        // A missing config counts as one-way: the scan starts with the double function off.
        QNBleKitchenConfig config = KitchenConfigHolder.getInstance().getConfig();
        ScaleFoodBroadcastService.startFoodScan(context, config != null && config.isUseDoubleFunction());
    }

    /**
     * Stops the scan through the same stored application context.
     */
    public void stopConnect() {
        ScaleFoodBroadcastService.stopFoodScan(context);
    }
}
