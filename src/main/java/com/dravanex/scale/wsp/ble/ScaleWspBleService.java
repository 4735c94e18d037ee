package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Work-queue entry point for the WSP scale. Each request arrives as an intent and is passed to the
 * ScaleWspBleServiceManager singleton.
 */
public class ScaleWspBleService extends BleProfileService {
    private static final String logTag = ScaleWspBleService.class.getSimpleName();

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        // Start and stop use the same job id, 10003, for this service class. Keep the two values
        // equal.
        BleProfileService.enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }

    public static void stop(Context context) {
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_DISCONNECT");
        BleProfileService.enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(logTag, "onHandleWork:" + intent.getAction());
        // An intent without an action carries no request, so it is dropped before the switch.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_WSP_SCALE_BLE_START_CONNECT": {
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // The application context is passed so the singleton never keeps a reference to
                // this short-lived service instance.
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).connect(getApplicationContext(), bleScale, bleUser);
                break;
            }
            case "ACTION_WSP_SCALE_BLE_DISCONNECT":
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).close();
                break;
            default:
                break;
        }
    }
}
