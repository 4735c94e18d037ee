/*
 * Sends scale commands within the app as local broadcasts with the action "action_send_wsp_cmd".
 * Each broadcast carries a numeric command type under "extra_wsp_cmd_type" and, for some commands,
 * typed extras. Each public method maps to one command type (817, 818 or 819) and hands off to one
 * of three private senders that differ only in the extras they attach. Only receivers registered
 * with LocalBroadcastManager in the same process get these intents.
 */
package com.dravanex.scale.wsp;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 应用发送指令用到的类
 */
public class QNWSPSendManager {


    private static QNWSPSendManager instance;

    /**
     * The instance is created lazily, so the Context from the first call is kept and the contexts
     * passed on later calls are ignored.
     */
    public static QNWSPSendManager getInstance(Context context) {
        if (instance == null) {
            instance = new QNWSPSendManager(context);
        }
        return instance;
    }

    private QNWSPSendManager(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * The value is stored as a double extra under typeKey, so the receiver has to read it back as
     * a double.
     */
    private void sendCommandWithDouble(int cmdType, String typeKey, double value) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(typeKey, value);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCommand(int cmdType) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first value goes in as an int and the second as a long. A receiver reading either one
     * with the other type gets its default value instead.
     */
    private void sendOtaCommand(int cmdType, String typeKey, int value, String extraTypeKey, long extraValue) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(typeKey, value);
        intent.putExtra(extraTypeKey, extraValue);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 通知体脂秤延时断开
     */
    public void notifyScaleDelayDisconnect() {
        sendCommand(817);
    }

    /**
     * 将测量记录更新给体脂秤
     *
     * @param weightKg 体重
     */
    public void updateScaleMeasureRecord(double weightKg) {
        sendCommandWithDouble(818,
                "EXTRA_TYPE_UPDATE_MEASURE_RECORD", weightKg);
    }

    /**
     * 开启体脂秤的ota升级
     *
     * @param version 版本号
     */
    public void startOTA(int version, long size) {
        // For example, startOTA(5, 1024) broadcasts type 819 with int 5 under the version key and
        // long 1024 under the other key.
        sendOtaCommand(819, "EXTRA_TYPE_START_OTA_VERSION",
                version, "EXTRA_TYPE_START_OTA_OTHER", size);
    }
}
