/*
 * A process-wide singleton that holds only an application context and forwards each call to the
 * matching static method of ScaleWspBleService. Call startConnect first. Each boolean operation
 * returns the WSP service's answer, and the outcomes arrive later as that service's broadcasts.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;

import java.util.List;

/**
 * The VA user scales (decoder types 128, 129, 134, 143). They speak the WSP protocol, so each
 * operation is the WSP service's; the answers come as its broadcasts. Operations return false
 * while no such scale is connected.
 */
public class ScaleVAManagerService {
    private static ScaleVAManagerService instance;
    private final Context context;

    private ScaleVAManagerService(Context context) {
        // Holding the application context means the singleton never keeps an activity alive.
        // Contexts passed to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static ScaleVAManagerService getInstance(Context context) {
        // The instance is built on the first call only, and every later call gets the same one.
        if (instance == null) {
            instance = new ScaleVAManagerService(context);
        }
        return instance;
    }

    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // Unlike the other operations, this uses the caller's context rather than the stored one.
        ScaleWspBleService.start(context, bleScale, bleUser);
    }

    public void stopConnect() {
        ScaleWspBleService.stop(context);
    }

    public boolean switchUser(BleUser bleUser) {
        return ScaleWspBleService.switchUser(context, bleUser);
    }

    public boolean deleteUser(List<Integer> userIndexList) {
        return ScaleWspBleService.deleteUser(context, userIndexList);
    }

    public boolean identifyWeight(double weight) {
        return ScaleWspBleService.identifyWeight(context, weight);
    }

    public boolean setFatMeasurementSwitch(boolean isCloseFat, boolean isSaveData) {
        return ScaleWspBleService.setFatMeasurementSwitch(context, isCloseFat, isSaveData);
    }

    public boolean setBabyCarryingModelSwitch(boolean on) {
        return ScaleWspBleService.setBabyCarryingModelSwitch(context, on);
    }

    public boolean applyOta(byte[] data, OtaListener listener) {
        return ScaleWspBleService.applyOta(context, data, listener);
    }
}
