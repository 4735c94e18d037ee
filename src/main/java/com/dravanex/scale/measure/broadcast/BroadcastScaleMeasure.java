/*
 * Runs a measurement with a scale that is only read from its advertising packets. startMeasure
 * records the scale, starts a scan under "BROADCAST_SCAN_ID" and picks a decoder by scale
 * category. The local-broadcast receiver then passes each packet from that scale's MAC to the
 * decoder. The decoder reports back through the MeasureCallback and DeviceStateListener methods,
 * which forward to a MeasurePresenter, mostly only once the connected flag is set. A five-second
 * handler task ends the session through release when packets stop, as do stop, scan failures and
 * disconnects; release also unregisters the receiver and clears the singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastQs1Decoder;
import com.dravanex.scale.decoder.broadcast.BroadcastWeightDecoder;
import com.dravanex.scale.decoder.broadcast.DeviceStateListener;
import com.dravanex.scale.decoder.broadcast.BroadcastNewDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class BroadcastScaleMeasure implements DeviceStateListener, MeasureCallback {

    /**
     * Bound to the main looper. scanTimeoutTask is always posted as the same Runnable instance, so
     * removeCallbacks can cancel exactly that pending timeout.
     */
    private Handler handler;

    private Context context;

    private MeasurePresenter presenter;

    private static BroadcastScaleMeasure instance;

    private String mac;

    private BleScale scale;

    private BaseDecoder decoder;

    private static final String TAG = "a";

    /**
     * Gates forwarding of weights and data to the presenter. onDeviceConnected sets it and release
     * clears it.
     */
    private boolean connected;

    /**
     * Posted 5000 ms after our scan starts or after the latest non-empty packet from the target
     * MAC, so the session ends once packets stop arriving.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    /**
     * The receiver is registered here and unregistered only in release, so it stays live for the
     * whole life of the singleton.
     */
    private BroadcastScaleMeasure(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }


    /**
     * Not synchronized. The first caller's context is kept until release clears instance; a
     * context passed on a later call is ignored.
     */
    public static BroadcastScaleMeasure getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastScaleMeasure(context);
        }
        return instance;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    String scanIdNew = intent.getStringExtra("extra_scan_id");
                    if (scanIdNew == null) {
                        return;
                    }
                    // The timeout is armed as soon as our own scan starts, so a scan that never
                    // yields a matching packet still ends after 5 s.
                    if (scanIdNew.equals("BROADCAST_SCAN_ID")) {
                        handler.postDelayed(scanTimeoutTask, 5000L);
                    }
                    break;
                case "action_stop_scan":
                    String scanIdStop = intent.getStringExtra("extra_scan_id");
                    if (scanIdStop == null) {
                        return;
                    }
                    if (scanIdStop.equals("BROADCAST_SCAN_ID")) {
                        // A stop of our scan ends the session only after a device has counted as
                        // connected; otherwise the broadcast is ignored.
                        if (connected) {
                        } else {
                            return;
                        }
                        onDeviceDisconnected();
                    }
                    break;
                case "action_scan_fail":
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is the default used when the extra is absent, so it is treated as no
                    // failure.
                    if (failType == 0) {
                        return;
                    }
                    // handleScanError reports to the presenter before releasing, because release
                    // nulls the presenter.
                    handleScanError("扫描广播秤失败", failType);
                    break;
                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    // A packet that arrives before startMeasure has set a scale with a MAC cannot
                    // be matched, so the session is torn down.
                    if (scale == null || TextUtils.isEmpty(scale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        release();
                        return;
                    }
                    // Packets from other devices neither reach the decoder nor refresh the
                    // timeout.
                    if (!result.getMac().equals(scale.getMac())) {
                        return;
                    }
                    byte[] broadcastData = result.getScanRecord().getBytes();
                    if (broadcastData != null && broadcastData.length > 0) {
                        // Removing before posting keeps at most one timeout pending. For example,
                        // packets at 0 s and 3 s leave a single timeout due at 8 s.
                        handler.removeCallbacks(scanTimeoutTask);
                        handler.postDelayed(scanTimeoutTask, 5000L);

                        //如果秤不能通过广播来判断秤是否断开连接，就通过定时器来处理
                        if (scale.getScaleCategory() == 124) {
                        } else {
                            // For category 124, connection is left to its decoder, which receives
                            // this object as its DeviceStateListener. The others count as
                            // connected before the packet is decoded, so its reading is forwarded.
                            onDeviceConnected();
                        }
                        // The decoder is null when startMeasure saw a category other than 120,
                        // 121, 122 or 124.
                        if (decoder != null){
                            decoder.decodeData(null, broadcastData);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void stopScan() {
        // Stops only the scan started under this object's id.
        BleScanService.stopScan(context, "BROADCAST_SCAN_ID");
    }




    /**
     * Clearing connected first means weights and data reported during teardown are no longer
     * forwarded. The presenter receives state 0 before it is dropped, and the decoder gets
     * doOnDestroy before its reference is cleared.
     */
    private void release() {
        connected = false;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopScan();
        handler.removeCallbacks(scanTimeoutTask);

        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        if (decoder != null) {
            decoder.doOnDestroy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, only these two decoder types trigger sendEnhancedAdvertise
                // after doOnDestroy; every other decoder just logs.
                if (decoder instanceof BroadcastWeightDecoder || decoder instanceof BroadcastQs1Decoder) {
                    decoder = null;
                    sendEnhancedAdvertise();
                } else {
                    QNLogUtils.logAndWrite(TAG, "不是需要停止广播的广播秤");
                }
            }
            decoder = null;
        } else {
            QNLogUtils.logAndWrite(TAG, "mDecoder为null");
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");

        if (presenter != null) {
            presenter = null;
        }
        // With instance cleared, the next getInstance builds a new object, and its constructor
        // registers a receiver again.
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Both outcomes are only logged.
     */
    private AdvertiseStatusCallback advertiseCallback = new AdvertiseStatusCallback() {
        @Override
        public void onStartSuccess() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartSuccess");
        }

        @Override
        public void onStartFailure() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartFailure");
        }
    };

    /**
     * Starts an advertisement through QNAdvertiseManager, then stops it at once. The result is
     * that of the stop call; below API 21 nothing is sent and false is returned.
     */
    private boolean sendEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean advertiseSuccess = QNAdvertiseManager.getInstance(advertiseCallback).advertise(context, "00:00:00:00:00:00", "0000", 1);
            QNLogUtils.logAndWrite(TAG, "发送增强型广播:" + advertiseSuccess);
            boolean stopAdvertiseSuccess = QNAdvertiseManager.getInstance(advertiseCallback).stop(context);
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:" + stopAdvertiseSuccess);
            return stopAdvertiseSuccess;
        }
        return false;
    }

    /**
     * 开始广播测量
     *
     * @param scale
     * @param user
     * @param notCheckGpsPermission
     */
    public void startMeasure(BleScale scale, BleUser user, boolean notCheckGpsPermission) {
        // The scale must be set before packets are handled, because the device-appear branch
        // releases the session when the scale or its MAC is missing.
        this.scale = scale;
        this.mac = scale.getMac();
        BleScanService.startScan(context, "BROADCAST_SCAN_ID", notCheckGpsPermission);
        // An existing presenter is reused and only re-pointed at the new MAC.
        if (presenter == null) {
            presenter = new MeasurePresenter(mac, context);
        } else {
            presenter.setDeviceAddress(mac);
        }
        // The decoder is built only when none exists; later calls only update its scale and user.
        // For example, a first call with category 120 creates a BroadcastWeightDecoder, and a
        // second call with 122 keeps it.
        if (decoder == null) {
            if (scale.getScaleCategory() == 121 || scale.getScaleCategory() == 120) {
                decoder = new BroadcastWeightDecoder(context, scale, user, this);
            } else if (scale.getScaleCategory() == 122) {
                decoder = new BroadcastNewDecoderImpl(context, scale, user, this);
            } else if (scale.getScaleCategory() == 124) {
                // This object is passed twice, once as each of the two callback roles the
                // constructor takes.
                decoder = new BroadcastQs1Decoder(context, scale, user, this, this);
            }

        } else {
            decoder.setScale(scale);
            decoder.setUser(user);
        }
    }


    public void stop() {
        release();
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State 5 is forwarded whenever a presenter exists, even before connected. This lets
        // onDeviceConnected report 5 ahead of setting the flag. Every other state passes only once
        // connected.
        if (state == 5) {
            if (presenter != null) {
            } else {
                return;
            }
        } else if (connected) {
        } else {
            return;
        }
        if (presenter != null) {
            presenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLb) {
        // Weights decoded before the first connection are dropped, as are data and stored data
        // below.
        if (presenter != null) {
            if (!connected) {
                return;
            }
            presenter.onGetRealTimeWeight(weight, weightLb);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (presenter != null) {
            if (!connected) {
                return;
            }
            presenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (presenter != null) {
            if (!connected) {
                return;
            }
            presenter.onGetStoreData(dataList);
        }
    }

    @Override
    public void onDeviceConnected() {
        // Non-124 packets call this for every packet, but only the first call, while connected is
        // still false, sends state 5 then state 1 to the presenter.
        if (!connected) {
            if (presenter != null) {
                onMeasureStateChange(5);
                presenter.onMeasureStateChange(1);
            }
        }
        connected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        // Reached from the decoder or from a stop of our scan while connected, and always ends the
        // session.
        handler.removeCallbacks(scanTimeoutTask);
        release();
    }

    /**
     * 处理错误事件，与设备交互完成时都需要释放资源
     *
     * @param errorMsg
     * @param type
     */
    public void handleScanError(String errorMsg, int type) {
        // The presenter receives the error before release nulls it.
        if (presenter != null) {
            presenter.onError(errorMsg, type);
        }
        release();
    }
}
