package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.net.URI;
import core.BaseAsyncTask;
import core.BleClient;
import core.BuildInfo;
import core.FileDataParser;
import core.QNLogger;
import receiver.DiscoveryReceiver;
import receiver.RulerReceiver;

/**
 * 蓝牙设备的SDK对外调用入口
 */
public class QNBleApi implements QNUnit {
    static boolean sdkInitialized;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DiscoveryReceiver discoveryReceiver;
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleDevice connectedDevice;
    private RulerReceiver rulerReceiver;

    /**
     * This is shared by every call and read right after it is set. It starts as
     * ERROR_NOT_INIT_SDK.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    private final BleClient bleClient;
    private BleScale bleScale;
    private BleUser bleUser;
    private String appId;
    private QNResultCallback resultCallback;
    private final MessageHandler handler;

    /**
     * Holds the one instance. Only the Context from the first init call is used, and later calls
     * keep the existing instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Runs file-based init off the calling thread and releases resultCallback once done.
     */
    private static class InitTask extends BaseAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi qnBleApi) {
            super(qnBleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleApi) {

        }

        @Override
        protected Void doInBackground(QNBleApi qnBleApi, String... params) {
            // params[0] is the file path. With an empty path or a cleared callback, the task only
            // logs, and the caller's callback is never invoked.
            if (!TextUtils.isEmpty(params[0]) && qnBleApi.resultCallback != null) {
                qnBleApi.initSdk2(params[0], false, qnBleApi.resultCallback);
            } else {
                QNLogger.error("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi qnBleApi, Void aVoid) {
            // The callback is dropped after the task runs, so the API no longer holds the caller's
            // object.
            qnBleApi.resultCallback = null;
        }
    }

    /**
     * 断开设备连接
     *
     * @param deviceMac 设备mac地址
     * @param callback  结果回调
     */
    private void disconnectDevice2(String deviceMac, QNResultCallback callback) {
        // deviceMac must not be null whenever a kitchen, ruler or connected device is held,
        // because equals is called on it. Kitchen and ruler devices are matched first, so
        // connectedDevice stays untouched when one of them matches.
        if (kitchenDevice != null && deviceMac.equals(kitchenDevice.getMac())) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The field is cleared and the callback fired 200 ms later on the handler, not right
            // away. A second call for the same mac within that window stops the connection again
            // and posts a second callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
        } else if (rulerDevice != null && deviceMac.equals(rulerDevice.getMac())) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulerDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
        } else if (connectedDevice == null) {
            // Disconnecting with nothing connected still reports OK, so repeated disconnects never
            // produce an error.
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            if (deviceMac.equals(connectedDevice.getMac())) {
                // Type 120 takes the broadcast-only path only when it is not one-to-one. A
                // one-to-one 120 device falls through to the final branch, which stops all three
                // services.
                if (connectedDevice.getDeviceType() == 120
                        && !connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                } else if (connectedDevice.getDeviceType() == 140) {
                    // The VA check runs before the old and new WSP checks. An OTA in progress is
                    // reported as failed before its connection is stopped. A type 140 device
                    // matching none of the three stops nothing but is still cleared with OK.
                    if (connectedDevice.isVaScale()) {
                        if (OtaEventUtil.isInOta) {
                            OtaEventUtil.onOtaFail(null);
                        }
                        ScaleVAManagerService.getInstance(context).stopConnect();
                    } else if (connectedDevice.isOldWspScale()) {
                        ScaleWspBleService.stop(context);
                    } else if (connectedDevice.isNewWspScale()) {
                        ScaleNewWspService.stop(context);
                    }
                } else if (connectedDevice.getDeviceType() == 160) {
                    HeightScaleBleService.stop(context);
                } else {
                    // Every other device type stops all three scale connections, since the code
                    // does not tell them apart here.
                    ScaleBleService.stop(context);
                    ScaleBroadcastService.stop(context);
                    ScaleFoodietManager.getInstance(context).stopConnect();
                }
                QNLogger.info("QNBleApi-qnsdkX-2.27.0", "disconnectDevice方法调用");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectedDevice = null;
                        lastStatus = CheckStatus.OK;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    }
                }, 200);
            } else {
                // A mac that doesn't match gets its error synchronously, and connectedDevice is
                // left as it is.
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
            }
        }
    }

    /**
     * 给ota备份数据模块使用
     *
     * @return ota备份数据模块使用
     */
    public BleScale getOtaBackUpBleScale() {
        return bleScale;
    }

    /**
     * 给ota备份数据模块使用
     *
     * @return ota备份数据模块使用
     */
    public BleUser getOtaBackUpUser() {
        return bleUser;
    }

    /**
     * 初始化QNBleApi
     *
     * @param firstData appId
     * @param filePath  初始化文件路径
     * @param callback  callback
     */
    public void initSdk(@NonNull String firstData, @NonNull String filePath, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--callback为null");
            return;
        }
        if (firstData == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (filePath == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Only this overload sets BleScanManager.NOW_APP_ID. Both values are set before the task
        // runs, so they stay set even if init then fails.
        appId = firstData;
        BleScanManager.NOW_APP_ID = firstData;
        try {
            // resultCallback must be set before execute, because doInBackground reads it. If it is
            // null there, init is skipped and the caller gets no result.
            resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e1) {
            e1.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "读取文件数据异常：" + e1);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Receivers are registered even when starting the task threw, and before the background
        // init has finished.
        registerReceivers();
    }

    /**
     * 初始化QNBleApi
     *
     * @param appId    appId
     * @param uri      初始化文件的uri
     * @param callback callback
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // File(URI) throws IllegalArgumentException for a URI that is not an absolute file:
            // URI. That lands in the catch below as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            String filePath = file.getAbsolutePath();
            resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerReceivers();
    }

    /**
     * 初始化QNBleApi
     * <p>
     * 传入打包后的文件内容字符串，解包后校验appId与包名
     *
     * @param appId       appId
     * @param fileContent 文件内容
     * @param callback    callback
     */
    public void initSdk(String appId, String fileContent, boolean configEncrypt, QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Unlike the path and URI overloads, an empty string is rejected here, not only null.
        if (TextUtils.isEmpty(fileContent)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = callback;
        // Only '\n' characters are removed before unpacking. A '\r' inside the text is kept, and
        // trim strips whitespace only at the ends.
        String newOne = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "decodeFileData：" + newOne);
        FileData fileData = FileDataParser.parse(newOne);
        if (fileData == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "decodeFileData--解析出来的数据异常：" + newOne);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The appId match ignores case. A null appId in the file data fails the check, because
        // equalsIgnoreCase(null) is false.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The package check applies only when the list is non-empty. It uses String.contains, so
        // the app's package name passes if it appears anywhere in the string.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        // This overload runs synchronously on the caller's thread with no InitTask. Every earlier
        // failure returns before BuildInfo is saved and before receivers are registered.
        BuildInfo.save(fileData);
        checkPackageName(callback);
        registerReceivers();
    }

    /**
     * 开启蓝牙设备发现。
     *
     * @param callback callback
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both the listener and the receiver are required. Passing null to
        // setBleDeviceDiscoveryListener clears only the receiver, so later calls land in the
        // missing-listener branch.
        if (discoveryListener != null && discoveryReceiver != null) {
            if (!checkBle(callback)) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
                return;
            }
            boolean isNotCheckGPS = false;
            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            if (qnConfig != null) {
                isNotCheckGPS = qnConfig.isNotCheckGPS();
                // The enhanced broadcast is started before the scan begins.
                if (qnConfig.isEnhanceBleBroadcast()) {
                    startBroadcast(qnConfig);
                }
            }
            // Android 12 mode forces the GPS check off, whatever the config says.
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                //android12蓝牙模式，默认不需要开启Gps
                isNotCheckGPS = true;
            }
            BleScanService.startScan(context, "qn-sdk-scan", isNotCheckGPS);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "startBleDeviceDiscovery--开始蓝牙扫描");

            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
        }
    }

    /**
     * 设置发现设备监听
     *
     * @param listener 设备发现监听器，监听扫描到的新设备
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops the scan and unregisters the receiver. The discoveryListener field
        // keeps its old value.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // The previous receiver is unregistered first so that only one receiver gets the scan
            // broadcasts. Failures while unregistering are swallowed.
            if (this.discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            discoveryListener = listener;
            discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_device_appear");
            intentFilter.addAction("action_start_scan");
            intentFilter.addAction("action_stop_scan");
            intentFilter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, intentFilter);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }


    /**
     * 设置围度尺监听事件
     * @param tapeListener 围度尺监听器——监听围度尺时才需要设置，其他用法可不设置
     */
    public void setBleRulerListener(QNBleRulerListener tapeListener) {
        if (tapeListener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener((QNBleRulerListener) null);
                rulerReceiver.unregister(context);
                rulerReceiver = null;
            }
        } else {
            // A listener is attached only when no receiver exists yet. Passing a different
            // listener while one is registered leaves the first in place.
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                rulerReceiver.setListener(tapeListener);
                rulerReceiver.register(context);
            }
        }
    }

    /**
     * 停止扫描
     *
     * @param callback callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogger.info("QNBleApi-qnsdkX-2.27.0", "进入stopBleDeviceDiscovery");
        // The broadcast is stopped before the early return below, so it stops for every device
        // type.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopBroadcast();
        }
        // For these four connected types, the listener is only told onStopScan, and the receiver's
        // scan is not stopped.
        if (connectedDevice != null && discoveryListener != null &&
                (connectedDevice.getDeviceType() == 124
                        || connectedDevice.getDeviceType() == 121
                        || connectedDevice.getDeviceType() == 120
                        || connectedDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                // lastStatus is reported as it stands, so it may carry an error from an earlier
                // call.
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "stopBleDeviceDiscovery--callback==null");
        } else {
            // No new status is set here. The caller receives whatever the previous operation left
            // in lastStatus.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

}
