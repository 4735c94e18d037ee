/*
 * Turns start and stop requests into queued work for this service, then runs them on
 * TapeBleServiceManager's single instance in onHandleWork. Callers use the static start and stop,
 * and each builds an intent whose action string must match the checks in onHandleWork exactly.
 * start also packs the TapeUser as a Serializable extra, under the same key that onHandleWork
 * reads back.
 */
package com.dravanex.tape.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.model.TapeUser;

/**
 * 围度尺蓝牙服务<br>
 * Connect and disconnect requests are queued with enqueueWork and handed to the
 * TapeBleServiceManager in onHandleWork.
 */
public class TapeBleService extends BleProfileService {
    private static final String TAG = "TapeBleService";

    public static void start(Context context, TapeUser tapeUser) {
        final Intent intent = new Intent("ACTION_TAPE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.tape.constant.EXTRA_TAPE_USER", tapeUser);
        enqueueWork(context, TapeBleService.class, 10013, intent);
    }

    public static void stop(Context context) {
        enqueueWork(context, TapeBleService.class, 10013, new Intent("ACTION_TAPE_BLE_DISCONNECT"));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Every action is logged, including ones that neither branch handles; those are then
        // ignored.
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        if ("ACTION_TAPE_BLE_START_CONNECT".equals(intent.getAction())) {
            TapeUser tapeUser = (TapeUser) intent.getSerializableExtra("com.dravanex.tape.constant.EXTRA_TAPE_USER");
            TapeBleServiceManager.getInstance(getApplicationContext()).connect(tapeUser);
        } else if ("ACTION_TAPE_BLE_DISCONNECT".equals(intent.getAction())) {
            TapeBleServiceManager.getInstance(getApplicationContext()).releaseConnection();
        }
    }
}
