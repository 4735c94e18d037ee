/*
 * Queues food-scale scan start and stop requests as JobIntentService work and forwards them to the
 * FoodBroadcastMeasure singleton on the worker thread. A start carries only the double-function
 * flag, which is read back in onHandleWork and passed to startScan, and a stop calls release().
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 唤起餐食秤
 */
public class ScaleFoodBroadcastService extends JobIntentService {
    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();
    private static final String ACTION_FOOD_BROADCAST_START_CONNECT = "ACTION_FOOD_BROADCAST_START_CONNECT";
    private static final String ACTION_FOOD_BROADCAST_DISCONNECT = "ACTION_FOOD_BROADCAST_DISCONNECT";

    /**
     * 开始搜索连接
     * @param useDoubleFunction 是否使用双功能
     */
    public static void startFoodScan(Context context, Boolean useDoubleFunction) {
        Intent intent = new Intent(ACTION_FOOD_BROADCAST_START_CONNECT);
        // The key must match the one read in onHandleWork exactly as spelled; if the extra is
        // missing, it reads as false there.
        intent.putExtra("EXTRA_USE_DOUBLE_FUNTION", useDoubleFunction);
        JobIntentService.enqueueWork(context, ScaleFoodBroadcastService.class, 10005, intent);
    }
    /**
     * 停止搜索连接
     */
    public static void stopFoodScan(Context context) {
        Intent stopIntent = new Intent(ACTION_FOOD_BROADCAST_DISCONNECT);
        // Uses job id 10005, the same as startFoodScan, since both enqueue to this one service
        // class.
        JobIntentService.enqueueWork(context, ScaleFoodBroadcastService.class, 10005, stopIntent);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // Intents without an action are logged and dropped.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_FOOD_BROADCAST_START_CONNECT:
                boolean useDoubleFunction = intent.getBooleanExtra("EXTRA_USE_DOUBLE_FUNTION",false);
                FoodBroadcastMeasure.getInstance(getApplicationContext()).startScan(useDoubleFunction);
                break;
            case ACTION_FOOD_BROADCAST_DISCONNECT:
                // Stopping is done through release() rather than a separate stop method.
                FoodBroadcastMeasure.getInstance(getApplicationContext()).release();
                break;
            default:
                break;
        }
    }
}
