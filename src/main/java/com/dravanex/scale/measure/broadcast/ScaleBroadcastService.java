/*
 * Queues scale-measurement start and stop requests as JobIntentService work and handles them on
 * the service's background worker. start() packs the scale, the user and the GPS-check flag into
 * intent extras; onHandleWork unpacks them and calls BroadcastScaleMeasure.startMeasure, while a
 * stop intent calls its stop().
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 内部使用{@link BroadcastScaleMeasure}工具类
 */
public class ScaleBroadcastService extends JobIntentService {

    /**
     * The action string alone selects the branch in onHandleWork; the extra keys below must match
     * those read there.
     */
    private static final String ACTION_BROADCAST_START_CONNECT = "ACTION_BROADCAST_START_CONNECT";
    private static final String ACTION_BROADCAST_DISCONNECT = "ACTION_BROADCAST_DISCONNECT";

    /**
     * 开始搜索连接称和用户
     *
     * @param scale 秤设备信息
     * @param user  用户信息
     * @param notCheckGpsPermission 搜索秤时，是否不检查GPS权限
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGpsPermission) {
        Intent intent = new Intent(ACTION_BROADCAST_START_CONNECT);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", notCheckGpsPermission);
        // Start and stop both use job id 10001, because JobIntentService needs one consistent id
        // for work sent to the same service class.
        JobIntentService.enqueueWork(context, ScaleBroadcastService.class, 10001, intent);
    }

    /**
     * 停止搜索连接
     */
    public static void stop(Context context) {
        Intent stopIntent = new Intent(ACTION_BROADCAST_DISCONNECT);
        JobIntentService.enqueueWork(context, ScaleBroadcastService.class, 10001, stopIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite("ScaleBroadcastService", "onHandleWork:" + intent.getAction());
        // Intents without an action are logged and ignored.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_BROADCAST_START_CONNECT:
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                boolean notCheckGpsPermission = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);

                // If either parcelable is missing, nothing is started and the service stops
                // itself.
                if (user == null || scale == null) {
                    stopSelf();
                    return;
                }
                // The application context is passed because the BroadcastScaleMeasure singleton
                // outlives this job.
                BroadcastScaleMeasure.getInstance(getApplicationContext()).startMeasure(scale, user, notCheckGpsPermission);
                break;
            case ACTION_BROADCAST_DISCONNECT:
                // Stop requests go to stop(), not to the advertise manager directly.
                BroadcastScaleMeasure.getInstance(getApplicationContext()).stop();
                break;
            default:
                break;
        }
    }
}
