/*
 * Queues connect and disconnect work for the scale connection: start and stop wrap the request in
 * an intent that enqueueWork hands to onHandleWork, which passes the scale and user to the
 * ScaleBleServiceManager singleton or asks it to tear down. setMeasureFatMode bypasses the work
 * queue and asks the manager directly.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBleService extends BleProfileService {
    private static final String TAG = "ScaleBleService";

    /**
     * 开启连接
     *
     * @param context 用来打开服务的Context
     * @param scale   体脂秤数据
     * @param user    蓝牙用户
     */
    public static void start(final Context context, BleScale scale, BleUser user) {
        final Intent i = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        i.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        i.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleBleService.class, 10002, i);
    }

    /**
     * 停止连接
     *
     * @param context 用来停止服务的Context
     */
    public static void stop(final Context context) {
        final Intent i = new Intent("ACTION_SCALE_BLE_DISCONNECT");
        enqueueWork(context, ScaleBleService.class, 10002, i);
    }

    /**
     * 设置是否测脂
     *
     * @param closeFat the scale measures the weight only
     * @return false while no scale that can is connected
     */
    public static boolean setMeasureFatMode(final Context context, boolean closeFat) {
        // The context is not used; the result comes straight from the manager and is false when no
        // manager instance exists.
        return ScaleBleServiceManager.setMeasureFatMode(closeFat);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // Intents without an action are logged and ignored; unknown actions fall through the
        // switch with no effect.
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "ACTION_SCALE_BLE_START_CONNECT":
                // Missing extras arrive as null, and startConnection then disconnects instead of
                // connecting.
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                ScaleBleServiceManager.getInstance(getApplicationContext()).startConnection(getApplicationContext(), bleScale, bleUser);
                break;
            case "ACTION_SCALE_BLE_DISCONNECT":
                // Ends in the manager's onDestroy, which also clears the singleton, so a later
                // start builds a fresh manager.
                ScaleBleServiceManager.getInstance(getApplicationContext()).stopConnection();
                break;
        }
    }
}
