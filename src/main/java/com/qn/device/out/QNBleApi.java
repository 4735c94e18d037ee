package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import connection.ConnectionHelper;
import core.BaseAsyncTask;
import core.BuildInfo;
import logging.QNLogger;
import logging.SdkLog;
import logging.SdkLogger;
import receiver.DiscoveryReceiver;
import receiver.RulerReceiver;
import receiver.StateReceiver;
import support.AlgorithmMatcher;
import units.UnitConverter;
import util.ConfigHttpClient;
import util.DateUtils;
import util.FileDataParser;
import util.FileUtils;
import util.PreferenceStore;
import util.ScanChecker;

/**
 * 蓝牙设备的SDK对外调用入口
 */
public class QNBleApi implements QNUnit {

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public MessageHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    public static final String SCAN_ID = "qn-sdk-scan";
    static final String TAG = "QNBleApi-qnsdkX-2.27.0";


    private final Context context;

    /**
     * Stays at not-initialized until an init path sets it. It is static and shared by all callers.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private String appId;

    static boolean sdkInitialized;
    private final List<String> allowedPackageNames = new ArrayList<>();

    private final PreferenceStore bleClient;
    private final MessageHandler handler;

    private QNResultCallback resultCallback;
    private QNUser user;
    private QNBleDevice connectedDevice;
    private String notifyTitle = "";
    private String lastDataPath = "";

    private QNBleDeviceDiscoveryListener discoveryListener;

    private DiscoveryReceiver discoveryReceiver;
    private QNBleRulerDevice rulerDevice;
    private RulerReceiver rulerReceiver;
    private QNBleRulerListener rulerListener;
    private ConnectionHelper connectionListener;
    private ScaleEventReceiver scaleEventReceiver;
    private DeviceSessionHolder dataEventReceiver;
    private StateReceiver stateReceiver;
    private KitchenDataReceiver deviceStore;
    private QNBleKitchenDevice kitchenDevice;

    private QNBleApi(Context context) {
        // Only the application context is kept, so the static instance does not hold an Activity.
        // This is why StaticFieldLeak is suppressed.
        this.context = context.getApplicationContext();
        handler = new MessageHandler(context.getApplicationContext());
        bleClient = PreferenceStore.getInstance(context.getApplicationContext());
        // Every new instance starts with a default QNConfig.
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    public static QNBleApi getInstance(Context context) {
        // Only the first call creates the instance. Later contexts are ignored.
        InstanceHolder.init(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    private void registerReceivers() {
        connectionListener = new ConnectionHelper();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // The SDK's own connection events are in-process, so LocalBroadcastManager is enough for
        // them.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionListener, connectionFilter);

        stateReceiver = new StateReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth on/off is a system broadcast, so it needs a context receiver rather than the
        // local manager.
        context.registerReceiver(stateReceiver , stateFilter);
    }

    private void initSdk2(@NonNull String intactFirstDataPath, boolean isLocalInit, QNResultCallback resultCallback) {
        if (!FileUtils.checkFile(context, intactFirstDataPath)) {
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + intactFirstDataPath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            String fileContentStr = FileUtils.readFile(context, intactFirstDataPath);
            String yunBaseStr = fileContentStr.replaceAll("\\n", "").trim();

            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件读取数据:" + yunBaseStr + "；isLocal：" + isLocalInit);
            if (yunBaseStr == null) {
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (yunBaseStr.isEmpty()) {
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            decodeFileData(yunBaseStr, isLocalInit, resultCallback);
        }
    }

    private void initFromFile(@NonNull String intactFirstDataPath) {
        if (!FileUtils.checkFile(context, intactFirstDataPath)) return;

        String fileContentStr = FileUtils.readFile(context, intactFirstDataPath);
        String yunBaseStr = fileContentStr.replaceAll("\\n", "").trim();
        if (yunBaseStr == null) return;
        if (yunBaseStr.isEmpty()) return;

        decodeFileDataNet(yunBaseStr);
    }

    private void decodeFileData(String yunBaseStr, boolean isLocal, QNResultCallback resultCallback) {
        String unpacked = YLPacker.unpack(yunBaseStr);
        FileData fileData = FileDataParser.parse(unpacked);

        if (fileData == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "decodeFileData--解析出来的数据异常：" + unpacked);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNLogger.d("QNBleApi-qnsdkX-2.27.0", "decodeFileData--fileData：" + fileData);

        // 本地文件比已保存的数据旧或 appId 不一致时，直接按已保存的数据校验
        if (isLocal && (BuildInfo.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !BuildInfo.appId.equals(fileData.getAppId()))) {
            // An outdated or mismatched local file is not applied. The check runs against the
            // config already saved in BuildInfo, and its result still reaches the caller.
            checkPackageName(resultCallback);
            return;
        }

        // The app id is compared ignoring case here. checkAppId later compares it exactly against
        // BuildInfo.appId.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 检查包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The config is saved before the allowed list is rebuilt, because checkAppId reads
        // BuildInfo.appId.
        BuildInfo.saveFileData(fileData);
        // A network refresh follows only for a non-local init with server type 0. No elapsed time
        // is checked at this point.
        boolean isOver24Hour = fileData.getServerType() == 0 && !isLocal;

        // Cleared first so that packages from a previously loaded file do not stay allowed.
        allowedPackageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are not trimmed. "a, b" yields " b", which will not equal the package name
            // in checkAppId.
            String[] packageArray = fileData.getPackageNameArray().split(",");
            allowedPackageNames.addAll(Arrays.asList(packageArray));
        }

        if (isOver24Hour) {
            QNLogger.i("decodeFileData--联网检查配置文件合法性");
            // The caller gets its result from the current file before the refresh. The refresh
            // later re-runs the check without a callback.
            checkPackageName(resultCallback);
            updateConfigFromNet(appId);
        } else {
            checkPackageName(resultCallback);
            QNLogger.i("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * This is the silent counterpart of decodeFileData, used after a refresh. On any mismatch it
     * returns without touching lastStatus or the saved config.
     */
    private void decodeFileDataNet(String yunBaseStr) {
        QNLogger.d("QNBleApi-qnsdkX-2.27.0", "decodeFileDataNet");

        String fileContent = YLPacker.unpack(yunBaseStr);
        FileData fileData = FileDataParser.parse(fileContent);

        if (fileData == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "decodeFileData--解析出来的数据异常：" + fileContent);
            return;
        }

        QNLogger.d("QNBleApi-qnsdkX-2.27.0", "decodeFileData--fileData：" + fileData);

        // 检查 Appid
        String appId = fileData.getAppId();
        if (!this.appId.equalsIgnoreCase(appId)) return;

        // 检查 包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) &&
                !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }

        BuildInfo.saveFileData(fileData);

        allowedPackageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            String[] packageArray = fileData.getPackageNameArray().split(",");
            allowedPackageNames.addAll(Arrays.asList(packageArray));
        }

        // With a null callback, only lastStatus and sdkInitialized are updated.
        checkPackageName(null);
    }

    /**
     * sdkInitialized is true only when lastStatus is OK. A non-null callback receives the outcome
     * either way.
     */
    private void checkPackageName(QNResultCallback callback) {
        String appId = this.appId;
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // The default scan config is installed only after a successful check.
            ScanConfig config = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(config);

            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogger.i("QNBleApi-qnsdkX-2.27.0", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    private void updateConfigFromNet(String appId) {
        String fileContent = "";
        // The last fetch time is stored per app id. The default of 0 lets the first call pass the
        // interval test.
        long lastUpdateTimeStamp = bleClient.getLong(appId, 0L);
        long currentTimeStamp = System.currentTimeMillis();
        // This is in milliseconds: 60 * 30 * 1000 = 1,800,000 ms, which is 30 minutes. If the
        // clock is set back, the difference goes negative and also counts as too recent.
        long maxSeconds = 60 * 30 * 1000;
        if ((currentTimeStamp - lastUpdateTimeStamp) < maxSeconds) {
            //请求太过频繁--更新间隔最少为30分钟
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "距离上次更新不足 30min");
            // Inside the interval, the previously downloaded file is reapplied instead of
            // fetching.
            initFromFile(FileUtils.getLocalFilePath(context));
            return;
        }

        try {
            fileContent = ConfigHttpClient.fetchConfig(appId);

            String json = YLPacker.unpack(fileContent);
            QNLogger.d("QNBleApi-qnsdkX-2.27.0", "请求结果:", json);
            JSONObject jsonObj = new JSONObject(json);
            String code = jsonObj.getString("code");
            // Code 50000 marks the app id invalid and leaves the stored time unchanged, so the
            // next call can fetch again.
            if (code.equalsIgnoreCase("50000")) {
                //app_id 无效
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                //提示频繁
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The time is stored before the write, so a failed write still holds off the next
            // fetch for 30 minutes.
            bleClient.putLong(appId, System.currentTimeMillis());
            boolean fileWriteResult = FileUtils.writeFile(context, fileContent);
            if (!fileWriteResult) {
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            initFromFile(FileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            // Any failure here, including network, unpacking, JSON or the write, falls back to the
            // last saved local file.
            initFromFile(FileUtils.getLocalFilePath(context));
        }
    }

    private void checkAppId(String appId) {
        // Reset first, so that a failed check never leaves an earlier success in place.
        sdkInitialized = false;
        String appIdStr = BuildInfo.appId;
        if (appId == null || !appId.equals(appIdStr)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            // An empty allowed list accepts any package name.
            if (allowedPackageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
                return;
            }

            String currentPackage = context.getPackageName();
            for (String pkg : allowedPackageNames) {
                if (pkg.equals(currentPackage)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }

            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }

    private void startBroadcast(QNConfig config) {
        // Below Lollipop, no advertising is done and nothing is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogger.i("QNBleApi-qnsdkX-2.27.0", "发送增强广播");
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            // Only the display unit carries information. It is converted from the config into the
            // broadcast form.
            advertiseManager.advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(UnitConverter.toScaleUnit(config.getUnit())));
        }
    }

    private void stopBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            advertiseManager.stop(context);
        }
    }

    /**
     * Checks run in this order: BLE support, adapter enabled, then location permission. Each
     * failure sets lastStatus and calls back before returning false.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "checkBle--不支持蓝牙BLE");
            return false;
        } else if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "checkBle--没有开启蓝牙");
            return false;
        } else {
            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            boolean isNotCheck = false;
            if (qnConfig != null) {
                isNotCheck = qnConfig.isNotCheckGPS();
            }

            // In Android 12 mode the location checks are always skipped, whatever the config says.
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                isNotCheck = true;
            }
            if (!isNotCheck) {
                if (!BleUtils.hasLocationPermission(context)) {
                    lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogger.e("QNBleApi-qnsdkX-2.27.0", "checkBle--没有定位权限");
                    return false;
                }
                // Location being off is only logged and does not fail the check.
                if (!BleUtils.isLocationOpen(context)) {
                    QNLogger.i("QNBleApi-qnsdkX-2.27.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
                }
            }
            return true;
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

    /**
     * 连接身高一体机
     *
     * @param device
     * @param hsConfig
     * @param callback
     */
    public void connectHeightScaleDevice(@NonNull QNBleDevice device, @NonNull QNHeightDeviceConfig hsConfig, @NonNull QNResultCallback callback) {
        // A null callback leaves no way to report anything, so the call is only logged and
        // dropped, and lastStatus keeps its previous value.
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--还未初始化就调用了此方法");
            return;
        }
        if (hsConfig == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 160 is accepted. This status is reported but not stored in lastStatus,
        // and neither are the WiFi field failures below.
        if (device == null || device.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (dataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) return;
        //初始化用户
        QNUser user = hsConfig.getUser();
        BleUser bleUser;
        // With no user given, a visitor BleUser is built with index and key -1, today's birthday
        // and no user info sync. It is wrapped in a new QNUser so the code below never sees a null
        // user.
        if (user == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.setBleUser(bleUser);
            SdkLog.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--未设置用户信息");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
        }
        // The device and user are stored, and the receivers are updated, before the algorithm and
        // WiFi checks. A later failure returns without undoing these assignments.
        this.connectedDevice = device;
        this.user = user;
        /*
          设置设备信息到回调量
         */
        if (connectionListener != null) {
            connectionListener.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(this.user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(this.user);
        }
        /*
           初始化设备
         */
        BleScale bleScale = new BleScale();
        /*
         * 初始化计算信息
         */
        int disparcherType = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        // -1 means the user's shape and goal match no algorithm, so the connection is refused.
        if (disparcherType == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // A match of 0 or 10 falls back to the device's own algorithm type.
        if (disparcherType == 0 || disparcherType == 10) {
            disparcherType = device.getAlgorithmType();
        }
        //用户的 selfhood 有效时使用它
        if (user.isSelfhoodValid()) {
            disparcherType = user.getSelfhood();
        }
        // The last assignment wins. For example, a match of 10 with device type 3 and a valid
        // selfhood of 5 gives 5, but device algorithm 1 always forces 1, even over selfhood.
        if (device.getAlgorithmType() == 1) {
            disparcherType = 1;
        }
        SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "传入的用户信息 " + user.toString());
        SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
        bleScale.setAlgorithm(disparcherType);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setScaleCategory(device.getCategory());
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        QNWiFiConfig qnWiFiConfig = hsConfig.getWiFiConfig();
        // SSID, server URL, FOTA URL and encryption key must all be non-empty, and the first empty
        // one is reported. The password is never checked and may be empty.
        if (qnWiFiConfig != null) {
            if (TextUtils.isEmpty(qnWiFiConfig.getSsid())) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getServeUrl())) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getFotaUrl())) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getEncryptionKey())) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            HeightScaleWiFIInfo wifiInfo = new HeightScaleWiFIInfo();
            wifiInfo.setEncryptionKey(qnWiFiConfig.getEncryptionKey());
            wifiInfo.setFotaUrl(qnWiFiConfig.getFotaUrl());
            wifiInfo.setServerUrl(qnWiFiConfig.getServeUrl());
            wifiInfo.setWifiPassword(qnWiFiConfig.getPwd());
            wifiInfo.setWifiName(qnWiFiConfig.getSsid());
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setHeightScaleWiFIInfo(wifiInfo);
        } else {
            // Without a WiFi config, no height scale WiFi info is set and the WSP WiFi info is
            // cleared.
            bleScale.setWspWiFIInfo(null);
            SdkLog.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-配网信息为空");
        }
        /*
         * 设置体重单位
         */
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // Units 0 to 3 map to the single-bit values 1, 2, 4 and 8. Any other value leaves the unit
        // already in the shared config.
        if (hsConfig.getWeightUnit() == 0) {
            bleScaleConfig.setScaleUnit(1);
        } else if (hsConfig.getWeightUnit() == 1) {
            bleScaleConfig.setScaleUnit(2);
        } else if (hsConfig.getWeightUnit() == 2) {
            bleScaleConfig.setScaleUnit(4);
        } else if (hsConfig.getWeightUnit() == 3) {
            bleScaleConfig.setScaleUnit(8);
        }
        /*
         * 设置身高单位
         */
        if (hsConfig.getHeightUnit() == 0) {
            bleScaleConfig.setHeightUnit(1);
        } else if (hsConfig.getHeightUnit() == 1) {
            bleScaleConfig.setHeightUnit(2);
        }
        /*
         * 设置语言
         */
        if (hsConfig.getVoiceLanguage() == 1) {
            bleScaleConfig.setVoiceSet(1);
        } else if (hsConfig.getVoiceLanguage() == 2) {
            bleScaleConfig.setVoiceSet(2);
        } else if (hsConfig.getVoiceLanguage() == 3) {
            bleScaleConfig.setVoiceSet(3);
        }
        // The shared singleton config is written back before the service starts.
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(context, bleScale, bleUser);
            SdkLog.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--开启身高一体机连接服务");
        } else {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--连接不支持的设备!");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // OK is reported only after the service start has been issued.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Requires a birthday and a non-empty gender. The connected device is left unchanged, and the
     * OTA receiver is not involved.
     */
    public void switchHeightScaleUser(@NonNull QNUser qnUser, @NonNull QNResultCallback callback) {
        if (null == callback){
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","switchHeightScaleUser--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--还未初始化就调用了此方法");
            return;
        }
        if (null == qnUser) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnUser.getBirthDay() == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--BirthDay==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(qnUser.getGender())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--Gender is empty");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The user is stored and passed to the receivers before the service is told, so data
        // arriving after the switch is tagged with the new user.
        this.user = qnUser;

        if (null != dataEventReceiver) {
            dataEventReceiver.setUser(qnUser);
        }
        if (null != scaleEventReceiver) {
            scaleEventReceiver.setUser(qnUser);
        }

        // Passes false as the user-scale flag, where connectWspDevice passes device.isUserScale().
        BleUser bleUser = qnUser.toBleUser(qnUser,false);
        HeightScaleBleService.switchHeightScaleUser(context, bleUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置身高体重一体机的参数：语言，身高/体重单位，音量
     *
     * @param callback your callback implement for result
     */
    public void setHeightScaleConfig(QNHeightDeviceFunction heightDeviceFunction, QNResultCallback callback) {

        // With no callback there is nowhere to report a result, so the call only logs and returns.
        if (callback == null) {
            QNLogger.error(TAG, "setHeightScaleConfig--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "setHeightScaleConfig--还未初始化就调用了此方法");
            return;
        }

        // The argument check comes after the init check, so an uninitialized SDK reports
        // ERROR_NOT_INIT_SDK even when the argument is also null.
        if (heightDeviceFunction == null) {
            QNLogger.error(TAG, "setHeightScaleConfig--function==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 设备类型 160 为身高体重一体机
        if ((connectedDevice == null) || (connectedDevice.getDeviceType() != 160)) {
            // Only the not-initialized path updates the shared lastStatus. Device-type and
            // unsupported-function errors use a local status and leave lastStatus unchanged.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "setHeightScaleConfig--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }

        QNLogger.info(TAG, "setHeightScaleConfig--function:" + heightDeviceFunction.toString());

        HeightDeviceInfo heightDeviceInfo = new HeightDeviceInfo();
        // Languages 1 to 3 pass through unchanged; any other value is sent as -1.
        if (heightDeviceFunction.getLanguage() == 1) {
            heightDeviceInfo.setLanguage(1);
        } else if (heightDeviceFunction.getLanguage() == 2) {
            heightDeviceInfo.setLanguage(2);
        } else if (heightDeviceFunction.getLanguage() == 3) {
            heightDeviceInfo.setLanguage(3);
        } else {
            heightDeviceInfo.setLanguage(-1);
        }
        // 单位以位标志的形式传给设备
        if(heightDeviceFunction.getWeightUnit() == 0){
            // Weight unit codes 0 to 4 become the single bit 1 << code, e.g. code 3 becomes 8 and
            // code 4 becomes 16.
            heightDeviceInfo.setWeightUnit(1);
        }else if(heightDeviceFunction.getWeightUnit() == 1){
            heightDeviceInfo.setWeightUnit(2);
        }else if(heightDeviceFunction.getWeightUnit() == 2){
            heightDeviceInfo.setWeightUnit(4);
        }else if(heightDeviceFunction.getWeightUnit() == 3){
            heightDeviceInfo.setWeightUnit(8);
        } else if(heightDeviceFunction.getWeightUnit() == 4){
            heightDeviceInfo.setWeightUnit(16);
        }
        else {
            heightDeviceInfo.setWeightUnit(-1);
        }

        if(heightDeviceFunction.getHeightUnit() == 0){
            // Height unit code 0 becomes bit 1 and code 1 becomes bit 2.
            heightDeviceInfo.setHeightUnit(1);
        }else if(heightDeviceFunction.getHeightUnit() == 1){
            heightDeviceInfo.setHeightUnit(2);
        }else {
            heightDeviceInfo.setHeightUnit(-1);
        }

        // The volume is forwarded as given, with no range check here.
        heightDeviceInfo.setVolumeSet(heightDeviceFunction.getVolume());
        HeightScaleBleService.setHeightScaleConfig(context,heightDeviceInfo);
        // OK is reported as soon as the config is handed to the service, without waiting for the
        // device. The query, reset and Wi-Fi methods instead report from the service's success
        // flag.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 查询身高体重一体机的设置参数：语言，身高/体重单位，音量
     */
    public void getHeightScaleConfig(QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }

        // The result arrives asynchronously through the service's callback. A false success is
        // reported as ERROR_DEVICE_NOSUPPORT_FUNCTION rather than as a distinct failure code.
        HeightScaleBleService.getHeightScaleConfig(context, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 重置设备参数，恢复出厂设置：语言，身高/体重单位，音量
     */
    public void resetHeightScale(QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }

        HeightScaleBleService.resetHeightScale(context, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 清除wifi配网
     */
    public void clearHeightScaleWifiConfig(QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        // Wi-Fi operations also require isSupportWifi(). The unit and volume config, config query
        // and reset methods skip this check.
        if (!connectedDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备不支持wifi功能：" + status.getMsg());
            return;
        }

        HeightScaleBleService.clearHeightScaleWifiConfig(context, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 获取wifi配网信息
     */
    public void getHeightScaleWifiConfig(QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (!connectedDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备不支持wifi功能：" + status.getMsg());
            return;
        }

        HeightScaleBleService.getHeightScaleWifiConfig(context, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 设置wifi配网信息
     */
    public void startPairHeightScaleWifi(@NonNull QNWiFiConfig wiFiInfo, @NonNull QNResultCallback callback) {
        // @NonNull only documents the contract, so both parameters are still checked at runtime.
        if (callback == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (!connectedDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备不支持wifi功能：" + status.getMsg());
            return;
        }

        // Argument checks run after the device checks, so a null config on a device that is not
        // type 160 reports ERROR_DEVICE_TYPE.
        if (wiFiInfo == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-wifi wifiConfig为null");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // SSID, server URL, OTA URL and encryption key must all be non-empty; the first empty one
        // ends the call with ERROR_ILLEGAL_ARGUMENT.
        if (TextUtils.isEmpty(wiFiInfo.getSsid())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-wifi 配置名称为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }


        if (TextUtils.isEmpty(wiFiInfo.getServeUrl())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-dataUrl 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(wiFiInfo.getFotaUrl())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-otaUrl 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(wiFiInfo.getEncryptionKey())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-encryption 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        HeightScaleWiFIInfo wifiInfo = new HeightScaleWiFIInfo();
        wifiInfo.setWifiName(wiFiInfo.getSsid());
        // The password is copied without an emptiness check, so an empty or null password is
        // passed on as is.
        wifiInfo.setWifiPassword(wiFiInfo.getPwd());
        wifiInfo.setServerUrl(wiFiInfo.getServeUrl());
        wifiInfo.setFotaUrl(wiFiInfo.getFotaUrl());
        wifiInfo.setEncryptionKey(wiFiInfo.getEncryptionKey());
        HeightScaleBleService.startPairHeightScaleWifi(context, wifiInfo, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 扫描身高体重一体机已有的wifi名称
     */
    public void scanHeightScaleWifiSsid(QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "scanHeightScaleWifiSsid--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "scanHeightScaleWifiSsid--还未初始化就调用了此方法");
            return;
        }
        if (connectedDevice == null || connectedDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (!connectedDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "startPairHeightScaleWifi--设备不支持wifi功能：" + status.getMsg());
            return;
        }

        HeightScaleBleService.scanWifi(context, success -> {
            if (success) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION;
                callback.onResult(status.getCode(), status.getMsg());
            }
        });
    }

    /**
     * 设置设备连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setBleConnectionChangeListener--设置连接状态监听");
        // The listener and the current connectedDevice, which may be null, are only passed on if
        // connectionListener already exists. Otherwise the call ends after the log.
        if (connectionListener!= null){
            connectionListener.setListener(listener);
            connectionListener.setDevice(connectedDevice);
        }
        
    }

    public void setBleStateListener(QNBleStateListener listener) {
        // The unsupported and no-permission cases are reported straight to the listener as a
        // system state, instead of as a log only.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener!=null){
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        //手机未打开蓝牙权限
        if (!BleUtils.hasBlePermission(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleStateListener--手机未打开蓝牙权限");
            if (listener!=null){
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // A null listener removes the receiver through context.unregisterReceiver. This differs
        // from the data, kitchen and OTA receivers, which go through LocalBroadcastManager.
        if (listener == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setBleStateListener--listener==null");
            if (stateReceiver != null) {//之前的listener还在广播中
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
            return;
        }
        // A non-null listener is handed to the existing stateReceiver; no receiver is created or
        // registered here.
        stateReceiver.setListener(listener);
    }

    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Both receivers are unregistered before anything else, so repeated calls do not stack
        // duplicate registrations. A null listener therefore just unsubscribes.
        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--listener==null");
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--设置蓝牙数据监听");
        // The current connectedDevice and user are passed in at construction. To use a different
        // device or user, call this again after they change.
        dataEventReceiver = new DeviceSessionHolder(context, connectedDevice, user, listener);
        dataEventReceiver.register(context);
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(connectedDevice, user, listener);
        scaleEventReceiver.register(context);
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and clears the current kitchen receiver. A non-null listener
        // creates a new receiver and assigns it to deviceStore.
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--listener==null");
            if (deviceStore!=null){
                LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceStore);
                deviceStore =null;
            }
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--设置蓝牙数据监听");
        deviceStore = new KitchenDataReceiver(listener);
        // The kitchen receiver gets food-scale data plus the shared connection-state and error
        // broadcasts, so one listener sees all three.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceStore, intentFilter);
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigHolder.getInstance().setConfig(config);
    }

    /**
     * Never returns null. If the manager has no config, a new default QNConfig is returned, and it
     * is not handed to QNConfigManager here.
     */
    public QNConfig getConfig() {
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    @Deprecated
    public String convertWeightWithTargetUnit(double targetWeight, int qnUnit) {
        return UnitConverter.formatWeight(targetWeight, UnitConverter.toScaleUnit(qnUnit));
    }

    /**
     * qnUnit is mapped through UnitConverter.toScaleUnit before the conversion, so callers pass the QNUnit
     * value, not the mapped one.
     */
    public double convertWeight(double weight, int qnUnit) {
        return UnitConverter.convertWeight(weight, UnitConverter.toScaleUnit(qnUnit));
    }


    /**
     * 创建用户信息
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Shorter overloads fill defaults: athleteType 0, SHAPE_NONE, GOAL_NONE, clothesWeight 0,
        // vipThreshold 0 and peopleType 0. Every overload ends in the full form with
        // indicateConfig set to null.
        return buildUser(userId, height, gender, birthday, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0d, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0d, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, userShape,
                userGoal, 0d, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape,
                userGoal, 0d, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape,
                userGoal, clothesWeight, 0, 0, callback);
    }

    
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int vipThreshold,
                            int peopleType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType,
                userShape, userGoal, clothesWeight, vipThreshold, peopleType, null, callback);
    }

    /**
     * 创建用户信息
     */
    
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int vipThreshold,
                            int peopleType, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        QNUser qnUser;
        // The order of checks decides which error a caller sees first: callback, init, shape,
        // goal, gender, userId, birthday, age, athlete type, algorithm, then the three numeric
        // limits. The callback is checked first because every later failure reports through it.
        if (callback==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape ==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
         if (userGoal ==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The gender match is exact and case-sensitive: only "male" or "female" pass, so "Male" or
        // "" returns ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--设置gender异常;gender:"+gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only null is rejected; an empty userId passes. Height is not range-checked anywhere in
        // this method.
        if (userId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--userId==null");
            lastStatus= CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }


        if (birthday ==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative age means the birthday was rejected by DateUtils.getAge; an age of zero is
        // accepted.
        int res = DateUtils.getAge(birthday);
        if (res < 0) { //生日不合法
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--设置birthDay异常;birthDay:"+DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (!(athleteType == 0 || athleteType == 1)) { //运动员模式无效
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // -1 means no algorithm model exists for this shape and goal pair. The pair is only
        // checked here, after each value has been null-checked on its own.
        int algorithm = AlgorithmMatcher.match(userShape, userGoal);
        if (algorithm == -1) { //要匹配对应的算法模型
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--算法匹配失败:userShape:"+userShape.getCode()+";userGoal:"+userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Zero is allowed and is the value the shorter overloads pass. Only negative
        // clothesWeight, vipThreshold or peopleType is rejected.
        if (clothesWeight<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--clothesWeight小于0:"+clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (vipThreshold<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--index:"+vipThreshold);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (peopleType<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--secret:"+peopleType);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        qnUser = new QNUser().init(userId, height,
                gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, vipThreshold, peopleType, indicateConfig);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 创建设备信息
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi,
                            @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        QNBleDevice qnBleDevice;
        if (callback==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // initFromScan returns null when the broadcast data cannot be parsed. Success makes no
        // callback; the returned non-null device is the only signal.
        qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.initFromScan(device, rssi, scanRecord);
        if (qnBleDevice == null){
            // Only the log line depends on the BleScanManager app-id check. The error is reported
            // through the callback either way.
            if (!BleScanManager.isRenphoAppId()){
                QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildDevice--广播数据异常");
            }
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /** 为flutter使用 */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String deviceId) {
        // Builds from a mac and deviceId alone, with no init flag or argument checks.
        QNBleDevice qnBleDevice = new QNBleDevice();
        return qnBleDevice.initFromMac(mac, deviceId);
    }

    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi,
                                                     @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        QNBleBroadcastDevice qnBleDevice;
        // Unlike buildDevice, there is no null check on callback, device or scanRecord before they
        // are used.
        if (!sdkInitialized) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw scanRecord bytes are parsed and wrapped so the ScaleBleUtils and ScanChecker
        // helpers can inspect them. The type is read up front, but it only matters once both
        // checks pass.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // A QN scale with a valid scan that is not type 120 or 121 returns ERROR_DEVICE_TYPE.
        // Failing either check returns ERROR_ILLEGAL_ARGUMENT instead.
        if (ScaleBleUtils.isQNScale(scanResult) && ScanChecker.isValid(scanResult)) {
            // 121、120 为广播秤类型
            if (scaleType == 121 || scaleType == 120) {
                qnBleDevice = new QNBleBroadcastDevice();
                qnBleDevice.buildData(context, scanResult);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 创建厨房秤设备信息
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi,
                                                 @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        QNBleKitchenDevice qnBleDevice;
        // Same validation path as buildBroadcastDevice, and likewise with no null checks on the
        // callback or the arguments.
        if (!sdkInitialized) {
            lastStatus= CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanChecker.isValid(scanResult)) {
            // 123、101 为厨房秤类型
            if (scaleType == 123) {
                qnBleDevice = new QNBleKitchenDevice();
                qnBleDevice.buildData(scanResult, false);
                lastStatus= CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (scaleType == 101) {
                qnBleDevice = new QNBleKitchenDevice();
                qnBleDevice.buildData(scanResult, true);
                lastStatus= CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildKitchenDevice--不是厨房秤");
                lastStatus= CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildKitchenDevice--参数异常");
            lastStatus= CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    public void setLogListener(final QNLogListener listener) {
        // A forwarding lambda is always installed. With a null listener it drops every message
        // instead of clearing the logger.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (listener != null) {
                listener.onLog(s);
            }
        });
    }

    public void setNotificationInfo(@NonNull String notifyTitle, @NonNull String lastDataPath, @NonNull QNResultCallback callback) {
        // The callback is checked despite @NonNull. A null callback only produces a log entry and
        // no state is changed.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "setNotificationInfo--callback==null");
        } else if (sdkInitialized) {
            this.notifyTitle = notifyTitle;
            this.lastDataPath = lastDataPath;
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // When the SDK is not initialized, this reports whatever status was last recorded,
            // which may have been set by another call.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "setNotificationInfo--" + lastStatus.getMsg());
        }
    }

    @SuppressLint({"MissingPermission"})
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(this.context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (BleUtils.hasBlePermission(this.context)) {
            try {
                if (BleUtils.getBluetoothAdapter(this.context).isEnabled()) {
                    return QNBLEState.PoweredOn.ordinal();
                }
                if (!BleUtils.getBluetoothAdapter(this.context).isEnabled()) {
                    return QNBLEState.PoweredOff.ordinal();
                }
            } catch (Exception e) {
            }
            return QNBLEState.Unknown.ordinal();
        }
        return QNBLEState.Unauthiorized.ordinal();
    }

    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--callback==null");
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--" + lastStatus.getMsg());
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (this.deviceStore == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (checkBle(callback)) {
            this.kitchenDevice = device;
            this.deviceStore.setDevice(device);
            BleScale bleScale = new BleScale();
            bleScale.setMac(device.getMac());
            // Kitchen devices always connect with category 101, whatever the device reports.
            bleScale.setScaleCategory(101);
            ScaleFoodietManager.getInstance(this.context).startConnect(bleScale);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.info("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
        }
    }

    /**
     * 设置是否忽略广播中的数据
     *
     * @param ingnore 是否忽略
     */
    public void setIgnoreAdvertise(boolean ingnore) {
        // This is a static setting in BleUtils, so it applies to all instances.
        BleUtils.setIgnoreAdvertise(ingnore);
    }

    /**
     * 读取授权设备信息列表
     *
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_NOT_INIT_SDK:SDK未初始化
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // When the SDK is not initialized, the callback gets ERROR_NOT_INIT_SDK and the caller
        // gets null instead of a map.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("update_time_stamp", String.valueOf(BuildInfo.updateTimeStamp));
        // Keys are internal models, so a repeated internal model keeps the last entry. The cast
        // requires authModels to hold FileData.ModelsBean items.
        for (int index = 0; index < BuildInfo.authModels.size(); index++) {
            FileData.ModelsBean modelsBean = (FileData.ModelsBean) BuildInfo.authModels.get(index);
            deviceInfo.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }

        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return deviceInfo;
    }

    //------------------------- 围度尺部分 ----------------------------------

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
                rulerListener = null;
            }
        } else {
            // A listener is attached only when no receiver exists yet. Passing a different
            // listener while one is registered leaves the first in place.
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                rulerReceiver.setListener(tapeListener);
                rulerReceiver.register(context);
                rulerListener = tapeListener;
            }
        }
    }

    /**
     * 连接卷尺
     *
     * @param rulerDevice 卷尺参数
     * @param callback    成功或失败的回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {

        // A ruler listener must be set before connecting. On this failure the stored rulerDevice
        // is left unchanged.
        if (rulerListener == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.rulerDevice = rulerDevice;
        rulerReceiver.setDevice(rulerDevice);
        //通知数据输出层的卷尺打开连接动作
        rulerListener.onConnecting(rulerDevice);
        // 构造卷尺用户
        TapeUser tapeUser = new TapeUser();
        // The tape user carries an empty user id, and only the device identity fields are filled.
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        //开始连接卷尺服务
        TapeBleService.start(context, tapeUser);
        // OK here only means TapeBleService.start was called. It does not wait for the connection.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");

    }
}
