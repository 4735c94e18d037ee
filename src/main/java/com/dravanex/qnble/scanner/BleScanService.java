/*
 * Queues Bluetooth scan start and stop requests as intents onto a JobIntentService. When each
 * intent is handled on the service's background worker, it is rebroadcast through
 * LocalBroadcastManager and its scan id is passed to the BleScanManager singleton. The static
 * startScan and stopScan helpers only build and enqueue intents, so the manager calls run later
 * and in queue order. A listener given to one startScan overload is kept in a static field and
 * handed to the manager each time a start is handled.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanService extends JobIntentService {
    public static final String TAG = "BleScanService";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";
    /**
     * Every enqueueWork call here uses this one id, as JobIntentService expects a fixed id per
     * service class.
     */
    private static final int JOB_ID = 10000;
    /**
     * Shared across calls: only the listener overload of startScan sets it and nothing here clears
     * it, so later starts without a listener still hand this one to the manager.
     */
    private static BleScanManager.DeviceScanListener deviceScanListener;

    /**
     * 功能描述：启动扫描
     *
     * @param context context
     * @param scanId  scanId
     */
    public static void startScan(Context context, String scanId) {
        QNLogUtils.logAndWrite(TAG, "startScan:" + scanId);
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        JobIntentService.enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 功能描述：启动扫描并设置扫描监听
     *
     * @param context context
     * @param scanId scanId
     * @param deviceScanListener deviceScanListener
     */
    public static void startScan(Context context, String scanId,
                                 BleScanManager.DeviceScanListener deviceScanListener) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Stored before the intent is enqueued, so that handling this start passes the listener to
        // the manager.
        BleScanService.deviceScanListener = deviceScanListener;
        JobIntentService.enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 功能描述：启动扫描
     *
     * @param context context
     * @param scanId  scanId
     * @param notCheckGpsPermission 是否不检查定位权限
     */
    public static void startScan(Context context, String scanId, boolean notCheckGpsPermission) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, notCheckGpsPermission);
        JobIntentService.enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 功能描述：停止扫描
     *
     * @param context context
     * @param scanId  scanId
     */
    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        JobIntentService.enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 功能描述：停止扫描管理
     *
     * @param context context
     */
    public static void stop(Context context) {
        // Unlike the other helpers, this calls the manager directly on the caller's thread instead
        // of going through the work queue.
        BleScanManager.getInstance(context).stop();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());

        String action = intent.getAction();
        // Intents without an action are ignored, and unknown actions reach the default branch and
        // do nothing.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_START_SCAN:
                // Local receivers get the same intent, with its action and scan id, before the
                // manager is asked to start.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                String scanIdStart = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanIdStart);
                // Defaults to false when the extra is absent, so only the boolean overload of
                // startScan can make it true.
                boolean notCheckGpsPermission = intent.getBooleanExtra(
                        EXTRA_NOT_CHECK_GPS_PERMISSION, false);
                if (deviceScanListener != null) {
                    BleScanManager.getInstance(getApplicationContext());
                    BleScanManager.setDeviceScanListener(deviceScanListener);
                }
                BleScanManager.getInstance(getApplicationContext()).startScan(scanIdStart, notCheckGpsPermission);
                break;

            case ACTION_STOP_SCAN:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                String scanIdStop = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + scanIdStop);
                BleScanManager.getInstance(getApplicationContext()).stopScan(scanIdStop);
                break;

            default:
                break;
        }
    }
}
