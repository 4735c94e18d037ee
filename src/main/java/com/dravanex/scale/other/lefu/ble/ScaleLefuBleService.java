/*
 * Runs connect and disconnect requests as queued background work. start and stop pack an action
 * into an Intent, and start also packs the scale and user. onHandleWork later unpacks the Intent
 * and calls the shared LefuBleServiceManager, whose connect or releaseConnection does the real
 * work.
 */
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 乐福秤蓝牙服务<br>
 * 连接与断开请求通过enqueueWork排队，在onHandleWork中处理
 */
public class ScaleLefuBleService extends BleProfileService {
    private static final String logTag = ScaleLefuBleService.class.getSimpleName();

    public static void start(Context context, BleScale scale, BleUser user) {
        final Intent service = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        service.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        service.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        // Both actions use job id 10012, so they share one work queue for this service class and
        // run in the order they were enqueued.
        BleProfileService.enqueueWork(context, ScaleLefuBleService.class, 10012, service);
    }

    public static void stop(Context context) {
        final Intent service = new Intent("ACTION_SCALE_BLE_DISCONNECT");

        BleProfileService.enqueueWork(context, ScaleLefuBleService.class, 10012, service);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(logTag, "onHandleWork:" + intent.getAction());
        // Intents with no action, or with an unknown action, are logged and ignored.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_SCALE_BLE_START_CONNECT":
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // If the extras hold a null scale or user, connect treats the request as a
                // disconnect.
                LefuBleServiceManager.getInstance(getApplicationContext()).connect(getApplicationContext(), scale, user);
                break;

            case "ACTION_SCALE_BLE_DISCONNECT":
                LefuBleServiceManager.getInstance(getApplicationContext()).releaseConnection();
                break;

            default:
                break;
        }
    }
}
