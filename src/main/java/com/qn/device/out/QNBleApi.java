package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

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
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.config.ConfigManager;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import connection.ConnectionHelper;
import core.BaseAsyncTask;
import core.BuildInfo;
import core.FileDataManager;
import core.QNAsyncTask;
import logging.QNLogger;
import receiver.DiscoveryReceiver;
import receiver.RulerReceiver;
import receiver.StateReceiver;
import support.AlgorithmMatcher;
import support.GeoCoordUtil;
import units.UnitConverter;
import util.ConfigHttpClient;
import util.DateUtils;
import util.FileDataParser;
import util.FileDataRequest;
import util.FileUtils;
import util.PreferenceStore;
import util.ScanChecker;

/**
 * 蓝牙设备的SDK对外调用入口
 * 高层接口
 * 蓝牙api调用
 * 外层接口调用类
 * QNBleApi
 * 理解：qn的蓝牙api的封装
 bluetooth api
 * Entry point for connecting a scale. The static lastStatus holds the outcome of the most recent
 * call, shared by all instances.
 * Public entry point of the SDK for connecting WSP scales and switching height-scale users. Every
 * outcome is reported through QNResultCallback codes rather than exceptions.
 */
public class QNBleApi implements QNUnit {

    /**
     * Lazy holder for the singleton. The context passed to the first getInstance call is the one
     * kept.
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
     * The holder keeps the Context in a static field, which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance;

        private static void init(Context context) {
            // Only the first init creates the instance; a Context passed on later calls is
            // ignored.
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class MessageHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the Context alive after it would
         * otherwise be released.
         */
        private final WeakReference<Context> contextRef;

        public MessageHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = contextRef.get();
        }
    }

    /**
     * Scan id passed to BleScanService for every scan this class starts.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    static final String TAG = "QNBleApi-qnsdkX-2.27.0";
    private static final String LOG_TAG = TAG;


    /**
     * This context is passed to each connection service when it starts.
     */
    private final Context context;//全局对象

    /**
     * Stays at not-initialized until an init path sets it. It is static and shared by all callers.
     * Result of the most recent check, shared by every method. Most methods write it before
     * calling back, while setNotificationInfo and stopBleDeviceDiscovery report it as it stands.
     * It starts as ERROR_NOT_INIT_SDK.
     * This is shared by every call and read right after it is set. It starts as
     * ERROR_NOT_INIT_SDK.
     * Static, so the most recent check result is shared by all instances. It stays
     * ERROR_NOT_INIT_SDK until a call gets past its checks.
     * This is static, so it holds the last check result across all instances and calls.
     * Shared by every instance and overwritten by each failing check just before its callback
     * fires. It starts as ERROR_NOT_INIT_SDK, so it reads as "not initialised" until some check
     * assigns it.
     * Shared by all instances and overwritten by most calls. It starts as ERROR_NOT_INIT_SDK.
     * lastStatus is static and shared by all callers. It starts as ERROR_NOT_INIT_SDK and is
     * overwritten by the not-initialized paths.
     */
    // Until the SDK has been initialized, lastStatus reports the not-initialized error.
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private String appId;

    /**
     * Becomes true only through a successful check in checkPackageName. Every validation resets it
     * to false first.
     * This is static and shared by every instance. Every public entry checks it before doing
     * anything else.
     * Static, so one init flag covers every QNBleApi instance. While it is false, the public build
     * and disconnect methods report ERROR_NOT_INIT_SDK and return without doing anything.
     * Static, so initialization state is shared by every instance of this class.
     * These are static, so they are shared by all instances. lastStatus is updated on some failure
     * paths and not on others.
     */
    static boolean sdkInitialized;
    private final List<String> allowedPackageNames = new ArrayList<>();
    /**
     * Package names from the applied file data. An empty list lets any package pass validateAppId.
     */
    final private List<String> packageNames = allowedPackageNames;
    /**
     * Checked before a Wi-Fi registration request; the same list is handed to WiFiRegisterTask.
     */
    private final List<String> registeredMacs = new ArrayList<>();

    private final PreferenceStore bleClient;
    private final MessageHandler handler;
    private final Context appContext;
    private final UiHandler uiHandler;
    private final PreferenceStore cacheStore;
    private ScaleEventReceiver scaleReceiver;
    private ScaleDataReceiver dataReceiver;
    private ConnectionHelper connectionReceiver;
    private StateReceiver bleStateReceiver;
    private OtaReceiver otaReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private QNResultCallback initCallback;
    private String notificationTitle = "";
    private String notificationContent = "";

    private QNResultCallback resultCallback;
    private QNUser currentUser;
    /**
     * Every height-scale method checks this device's type and Wi-Fi support before sending
     * anything.
     */
    //当前正在连接的设备
    private QNBleDevice connectedDevice;
    private String notifyTitle = "";
    private String lastDataPath = "";
    private String pendingDataPath = "";

    private QNBleDeviceDiscoveryListener discoveryListener;

    private DiscoveryReceiver discoveryReceiver;
    private QNBleRulerDevice rulerDevice;
    private RulerReceiver rulerReceiver;
    private QNBleRulerListener rulerListener;
    //用于设备的连接状态
    private ConnectionHelper connectionListener;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * sdk接口回调
     */
    private DataEventReceiver dataEventReceiver;
    private StateReceiver stateReceiver;
    private KitchenDataReceiver kitchenEventReceiver;
    private QNBleKitchenDevice kitchenDevice;
    //wifi配网用到的信息
    //配网信息
    private WSPWiFIInfo wifiInfo;
    private WSPWiFIInfo wspWiFiInfo;
    private BleScale bleScale; //当前连接秤的信息
    //当前连接用户
    private BleUser bleUser;
    /**
     * 固件升级接口回调
     */
    private OtaReceiver otaEventReceiver;

    /**
     * Every context kept is the application context, so the singleton never holds an Activity.
     * This is what keeps the StaticFieldLeak suppression valid. A fresh default QNConfig is
     * installed when the instance is created.
     */
    private QNBleApi(Context context) {
        // Only the application context is kept, so the static instance does not hold an Activity.
        // This is why StaticFieldLeak is suppressed.
        this.context = context.getApplicationContext();
        handler = new MessageHandler(context.getApplicationContext());
        bleClient = PreferenceStore.getInstance(context.getApplicationContext());
        appContext = context.getApplicationContext();
        uiHandler = new UiHandler(context.getApplicationContext());
        cacheStore = PreferenceStore.getInstance(context.getApplicationContext());
        // Every new instance starts with a default QNConfig.
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    //------------------------- 实例对象部分 ----------------------------------
    public static QNBleApi getInstance(Context context) {
        // Only the first call creates the instance. Later contexts are ignored.
        // The first call must come from a thread with a Looper. UiHandler's no-argument Handler
        // constructor binds to the calling thread's Looper, and the delayed disconnect callbacks
        // later run on that thread.
        InstanceHolder.init(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    private void registerReceivers() {
        // A second initSdk keeps the receivers of the first, so that no listener is left on a
        // receiver that is still registered beside a new one.
        if (connectionListener != null) {
            return;
        }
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

    private void registerConnectionReceivers() {
        connectionReceiver = new ConnectionHelper();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, filter);
        bleStateReceiver = new StateReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bleStateReceiver, filter1);
    }


    private void registerDataReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
    }

    private void registerScaleReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, filter);
    }


    /**
     * Reads the encoded file and hands its content to decodeFileData. A missing file, null content
     * and blank content all report ERROR_FIRST_DATA_FILE_URI. isLocal marks the SDK's own cached
     * copy.
     */
    private void loadFirstDataFile(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        boolean isExistFile = FileUtils.isFileExist(appContext, filePath);
        if (!isExistFile) {
            QNLogger.e(LOG_TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Line breaks are stripped and the text trimmed, so a file wrapped over several lines
        // decodes the same as one line.
        String fileData = FileUtils.readFile(appContext, filePath).replaceAll("\\n", "").trim();
        QNLogger.e(LOG_TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            QNLogger.e(LOG_TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileData.isEmpty()) {
            QNLogger.e(LOG_TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;

        }
        decodeFileData(fileData, isLocal, callback);
    }


    private void initSdk2(@NonNull String intactFirstDataPath, boolean isLocalInit, QNResultCallback resultCallback) {
        initSdkFromFile(intactFirstDataPath, isLocalInit, resultCallback);
    }

    private void initSdkFromFile(@NonNull String intactFirstDataPath, boolean isLocalInit, QNResultCallback resultCallback) {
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

    /**
     * Unpacks and parses the file, checks appId (ignoring case) and package name, then applies the
     * data. Every early failure reports through callback and leaves FileDataManager unchanged.
     */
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
        // A cached copy is not applied when its update timestamp is older than the data already
        // applied or when it was issued for another appId. In that case the SDK is validated
        // against the data FileDataManager already holds.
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
        // Package names arrive as one comma-separated string, and this is a plain substring test
        // on it. validateAppId later matches each split entry exactly.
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
        // Only a file read from the caller's path with server type 0 triggers the online refresh.
        // Every other server type, and every reload of the cached copy, stays offline.
        boolean isOver24Hour = fileData.getServerType() == 0 && !isLocal;

        // Cleared first so that packages from a previously loaded file do not stay allowed.
        // Rebuilt from each applied file. An empty array string leaves the list empty, which
        // validateAppId treats as "any package".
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
     * This is the only place sdkInitialized becomes true. Each successful check also resets the
     * scan configuration to a default build.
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
            QNLogger.e(LOG_TAG, "包名校验失败：" + lastStatus.getMsg());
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

    private void requestFirstData(String appId, QNResultCallback callback) {
        long localStoreTime = cacheStore.getLong(appId, 0L);
        // 1,800,000 ms is 30 minutes. Within that window after a successful fetch for this appId,
        // the server is not asked again and the cached local copy is re-read instead.
        if (System.currentTimeMillis() - localStoreTime < 1800000) {
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
            return;
        }
        try {
            String result = FileDataRequest.request(appId);
            String reqResultInfo = YLPacker.unpack(result);
            QNLogger.d(LOG_TAG, "请求结果:", reqResultInfo);
            String code = new JSONObject(reqResultInfo).getString("code");
            // Code 50000 rejects the appId outright. It is reported without falling back to any
            // local copy.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A too-frequent-requests reply is turned into an exception so it takes the same path
            // as a network failure: the local copy if one exists.
            if (code.equalsIgnoreCase("20001")) {
                QNLogger.e(LOG_TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The timestamp is stored before the file write. Even when the write below fails, the
            // next init within 30 minutes goes straight to the local file.
            cacheStore.putLong(appId, System.currentTimeMillis());
            boolean isStoreSuccess = FileUtils.writeLocalFile(appContext, result);
            if (!isStoreSuccess) {
                QNLogger.e(LOG_TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            // isLocal true sends decodeFileData down its offline branch, so reloading the cached
            // copy never calls requestFirstData again and the cycle ends.
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.e(LOG_TAG, "请求异常" + e.getLocalizedMessage());
            boolean hasLocalFile = FileUtils.hasLocalFile(appContext);
            // When no local copy was ever written, validation runs on whatever FileDataManager
            // already holds from the caller's file.
            if (!hasLocalFile) {
                QNLogger.e(LOG_TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e);
                checkPackageName(callback);
                return;
            }
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);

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
     * Sets lastStatus to OK only when packageAppId equals the appId held by FileDataManager and,
     * if a package list exists, the app's package name equals one entry. A null appId or a
     * mismatch gives ERROR_INVALIDATE_APP_ID, and an unlisted package gives ERROR_PACKAGE_NAME.
     */
    private void validateAppId(String packageAppId) {
        // Cleared before checking, so a failed check can never leave an earlier success standing.
        sdkInitialized = false;
        String targetAppId = FileDataManager.appId;
        if (packageAppId == null || !packageAppId.equals(targetAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }

        String packageName = appContext.getPackageName();
        for (String name : packageNames) {
            if (name.equals(packageName)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }
        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * Needs the API 21 advertiser, so older releases skip it. Start success and failure are both
     * ignored.
     */
    private void sendEnhancedBroadcast(QNConfig config) {
        if (Build.VERSION.SDK_INT >= 21) {
            QNLogger.i(LOG_TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext, "00:00:00:00:00:00",
                    "0000", UnitTransform.bleToBroadcast(UnitConverter.toScaleUnit(config.getUnit())));//发送广播
        }
    }

    /**
     * Same API 21 gate as starting; the stop result is not reported.
     */
    private void stopEnhancedBroadcast() {
        if (Build.VERSION.SDK_INT >= 21) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(appContext);
        }
    }

    private static class UiHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public UiHandler(Context context) {
            // The no-argument Handler constructor takes the current thread's Looper and throws on
            // a thread that has none.
            super();
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();

        }
    }

    /**
     * Reports and returns false when BLE is unsupported, Bluetooth is off, or (unless location
     * checks are skipped) location permission is missing. Location services switched off are only
     * logged, so a scan may find nothing without any error.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e(LOG_TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e(LOG_TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        boolean checkGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            checkGPS = config.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            checkGPS = true;
        }
        if (!checkGPS) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogger.e(LOG_TAG, "checkBle--没有定位权限");
                return false;
            }
            if (BleUtils.isLocationOpen(appContext)) {
                return true;
            }
            QNLogger.i(LOG_TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            return true;
        }
        return true;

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

    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale bleScale) {
            // OTA events are forwarded only when the scale's MAC matches the connected device.
            if (connectedDevice != null &&
                    bleScale != null &&
                    connectedDevice.getMac().equals(bleScale.getMac()) &&
                    otaEventReceiver != null &&
                    otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAStart(connectedDevice);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale bleScale) {
            // Unlike the other events, this one has no MAC check, and connectedDevice may be null.
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAUpgrading(connectedDevice);
            }
        }

        @Override
        public void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep step) {
            if (connectedDevice != null &&
                    bleScale != null && connectedDevice.getMac().equals(bleScale.getMac()) &&
                    otaEventReceiver != null &&
                    otaEventReceiver.getListener() != null) {
                QNBleOTAListener listener = otaEventReceiver.getListener();
                // FIRST maps to 1, and every other step maps to 2.
                int otaStep = step == JieLiOtaStep.FIRST ? 1 : 2;
                listener.onOTAProgress(connectedDevice, progress, otaStep);
            }
        }

        @Override
        public void onOtaFail(BleScale bleScale, int error) {
            // With no scale in the event, the MAC of the stored bleScale is used instead.
            String mac = bleScale != null ? bleScale.getMac() :
                    (QNBleApi.this.bleScale != null ? QNBleApi.this.bleScale.getMac() : "");

            if (connectedDevice != null &&
                    connectedDevice.getMac().equals(mac) &&
                    otaEventReceiver != null &&
                    otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAFailed(connectedDevice, error);
            }
        }

        @Override
        public void onOtaEnd(BleScale bleScale) {
            if (connectedDevice != null &&
                    bleScale != null &&
                    connectedDevice.getMac().equals(bleScale.getMac()) &&
                    otaEventReceiver != null &&
                    otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTACompleted(connectedDevice);
            }
        }
    };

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
            // logs; an empty path is then reported to the callback as ERROR_ILLEGAL_ARGUMENT.
            if (!TextUtils.isEmpty(params[0]) && qnBleApi.resultCallback != null) {
                qnBleApi.initSdk2(params[0], false, qnBleApi.resultCallback);
            } else {
                QNLogger.error("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                if (qnBleApi.resultCallback != null) {
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    qnBleApi.resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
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

    private static class DataTask extends QNAsyncTask<QNBleApi, String, Void> {

        public DataTask(QNBleApi qnBleApi) {
            super(qnBleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleApi) {

        }

        @Override
        protected Void doInBackground(QNBleApi qnBleApi, String... strings) {

            // At least one argument is required; executing the task with no arguments throws
            // ArrayIndexOutOfBoundsException here.
            String appConfig=strings[0];
            // initSdk2 runs on the background thread with the stored callback. If the config is
            // empty or the callback has already been cleared, it is skipped and only logged.
            // An empty path or a cleared callback ends the task without reporting anything.
            if(!TextUtils.isEmpty(appConfig) && qnBleApi.resultCallback!=null){
                qnBleApi.initSdk2(strings[0],false, qnBleApi.resultCallback);
            }else {
                QNLogger.error("QNAsyncTask","doInBackground中数据异常:"+appConfig);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi qnBleApi, Void unused) {
            // The callback is cleared after each run, so it serves a single initialization;
            // another run needs resultCallback set again.
            qnBleApi.resultCallback=null;
        }
    }

    //----------------------- Public API ------------------------------//
    /**
     * 初始化QNBleApi
     *
     * @param firstData appId
     * @param filePath  初始化文件路径
     * @param callback  callback
     */
    public void initSdk(@NonNull String firstData, @NonNull String filePath, @NonNull QNResultCallback callback) {
        // Checks run in order: callback, appId, path, BLE support. The file work then runs in
        // InitTask's doInBackground, so the result callback arrives off the calling thread and
        // after this method returns.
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
        // Runs whether or not the task started. setBleConnectionChangeListener and
        // setBleStateListener attach listeners to the receivers registered here.
        registerReceivers();
    }

    /**
     * 初始化QNBleApi
     * Same as the path overload. File(URI) accepts only an absolute, hierarchical file: URI;
     * anything else throws IllegalArgumentException, which is reported as ERROR_ILLEGAL_ARGUMENT.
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
     * Synchronous variant. The encoded content is passed in directly, so there is no file read, no
     * server refresh and no background task. The callback fires before this method returns.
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
        //解密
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
     * Requires a successful init and a discovery listener. The callback only says whether scanning
     * started; found devices arrive through the discovery receiver.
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
     * Null stops the scan and unregisters the receiver. The stored listener stays, but the null
     * receiver makes startBleDeviceDiscovery fail.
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
            // The replaced receiver was unregistered above, so events are not delivered twice.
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
     * Reports lastStatus as it stands rather than a fresh status.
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
        // 是广播秤时需要单独处理
        if (connectedDevice != null && discoveryListener != null &&
                (connectedDevice.getDeviceType() == 124
                        || connectedDevice.getDeviceType() == 121
                        || connectedDevice.getDeviceType() == 120
                        || connectedDevice.getDeviceType() == 123)) {
            // For a connected device of type 120, 121, 123 or 124, the scan is left running and
            // only the listener receives onStopScan. The enhanced broadcast above is still
            // stopped.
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
     * 连接设备
     * Runs the checks, resolves units and algorithm, then starts the service that matches the
     * device type. OK means the service was started, not that the scale is connected; connection
     * progress arrives through the connection receiver.
     * @param device 扫描到的设备
     * @param user 用户
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback resultCallback) {
        // @NonNull is not enforced at runtime. With no callback there is nowhere to report, so
        // this only logs and leaves lastStatus unchanged.
        if( resultCallback==null ){
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--callback==null");
            return;
        }
        // Checks run in a fixed order: init, device, user, listeners, then Bluetooth. Each
        // failure sets lastStatus, reports once through the callback and returns before any
        // state is stored.
        if( !sdkInitialized ){
            CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
            lastStatus = status;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice还未初始化就调用了此方法" );
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--" + status.getMsg());
            return;
        }
        // A device without a MAC address counts as an illegal argument, the same as a null
        // device.
        if( device ==null || TextUtils.isEmpty(device.getMac()) ){
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            lastStatus = status;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--device==null");
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A null user is not an error. It is replaced by a default male user, 170 tall, born
        // 30 years before now, with no shape or goal.
        // A missing user is replaced by a fixed default: height 170, male, born 30 years before
        // now, no shape, goal, index or secret.
        if( user ==null ){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--qnUser==null,构建默认user");
            user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR,-30);
            user = user.createUser("123456789",170,"male",
                    calendar.getTime(),0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,0.0,0,0,null);
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "构建用户:"+user);
        }

        // setDataListener must come first, because it creates both receivers checked here.
        if( dataEventReceiver ==null ){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--mDataEventReceiver==null");
            CheckStatus status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            lastStatus = status;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if( this.scaleEventReceiver ==null ){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--mScaleEventReceiver==null");
            CheckStatus status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            lastStatus = status;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // checkBle reports its own status through the callback, so only the return is needed
        // here.
        if( !this.checkBle(resultCallback) ){
            return;
        }
        // toBleUser yields null when the gender cannot be mapped, which is reported as a
        // gender error.
        // toBleUser returns null for an unusable gender. This check runs before the device and
        // user fields are replaced.
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogger.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            CheckStatus status = CheckStatus.ERROR_USER_GENDER;
            lastStatus = status;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // From here on the device and user are stored and pushed to the listeners. A later
        // failure, such as the algorithm match, returns with them still set.
        // From here on the previous device and user are replaced, even when the algorithm check
        // below rejects the call.
        this.connectedDevice = device;
        this.currentUser = user;
        if(this.connectionListener!=null ){
            this.connectionListener.setDevice(device);
        }
        if(this.dataEventReceiver!=null ){
            this.dataEventReceiver.setDevice(this.connectedDevice);
            this.dataEventReceiver.setUser(this.currentUser);
        }
        if( this.scaleEventReceiver!=null ){
            this.scaleEventReceiver.addDevice(this.connectedDevice);
            this.scaleEventReceiver.setUser(this.currentUser);
        }

        //蓝牙连接服务开始
        //设置体重单位
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // With no QNConfig, unit 0 is passed to the converter.
        // A missing config maps as unit 0.
        int unit = UnitConverter.toScaleUnit(qnConfig == null? 0 :qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        if (qnConfig != null) {
            // Height unit 0 maps to 1 and 1 maps to 2. Any other value keeps the height unit
            // already in the scale config.
            // Height unit 0 maps to 1 and 1 maps to 2 in the scale config. Any other value leaves
            // the stored height unit as it was.
            if( 0 == qnConfig.getHeightUnit() ){
                scaleConfig.setHeightUnit(1);
            }else if( 1== qnConfig.getHeightUnit() ){
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        //算法
        // Algorithm precedence, lowest to highest: the shape/goal match, then the device default
        // when the match is 0 or 10, then the user's valid selfhood, then a device default of 1,
        // which overrides everything. Example: match 10, default 3 and valid selfhood 5 give 5;
        // with default 1 they give 1. A match of -1 rejects the call before any of this.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(),user.getUserGoal());
        // -1 means the shape and goal pair matched no algorithm.
        if( algorithm==-1 ){
            CheckStatus status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            lastStatus = status;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        // Precedence runs from lowest to highest: the matched id, then the device default for
        // 0 or 10, then a valid selfhood, then a device default of 1. Example: a match of 10,
        // a device default of 3 and a valid selfhood of 5 give 5. A device default of 1 would
        // give 1.
        if( algorithm==0 || algorithm==10 ){
            algorithm = device.getDefaultAlgorithm();
        }
        if( user.isSelfhoodValid() ){
            algorithm = user.getSelfhood();
        }
        if( device.getDefaultAlgorithm()==1 ){
            algorithm = 1;
        }
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "传入的用户信息 "+user);
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--秤类型:" + device.getDeviceType() );
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        // Type 120 without one-to-one becomes 120, or 121 when broadcast is extended.
        // One-to-one gives 124 whatever the type. The non-broadcast paths below overwrite this
        // with the decoder type, except the blocked type.
        // The category is first chosen by transport: broadcast type 120 gives 121 when adaptive
        // and 120 otherwise, one-to-one gives 124, and any other device gives 130 with Wi-Fi or
        // 100 without. The type 140, 160 and generic branches below replace it with the decoder
        // device type.
        if(device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isExtendedBroadcast()) {
                bleScale.setScaleCategory(120 + 1);
            }else {
                bleScale.setScaleCategory(120);
            }
        }else if( device.getOneToOne() ){
            bleScale.setScaleCategory(124);
        }else if( device.isSupportWifi() ){
            bleScale.setScaleCategory(130);
        }else {
            bleScale.setScaleCategory(100);
        }

        if( device.getDeviceType() == 120 ||  device.getOneToOne() ){
            boolean isNotCheckGPS = false;
            QNConfig broadcastConfig = QNConfigManager.getInstance().getQNConfig();
            if( broadcastConfig != null ){
                isNotCheckGPS = broadcastConfig.isNotCheckGPS();
                if( broadcastConfig.isEnhanceBleBroadcast() ){
                    this.startBroadcast(broadcastConfig);
                }
                // Duration is set to 0 after the optional enhanced broadcast has been started.
                // Sets the duration on the config object returned by ConfigManager before the
                // broadcast service starts.
                broadcastConfig.setDuration(0);
            }
            // In Android 12 mode the GPS check is always skipped, whatever the config says.
            if (BleUtils.isRunOnAndroid12Mode(context)){
                isNotCheckGPS = true;
            }
            ScaleBroadcastService.start(context, bleScale, bleUser, isNotCheckGPS);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙广播秤连接服务");
        }else {
            if (device.getDeviceType() == 140) {
                QNWiFiConfig qnWiFiConfig = null;
                // WiFi info is attached only when the listener holds a WiFi config. The OTA
                // URL and encryption come from a newly built QNUserScaleConfig.
                // Wi-Fi settings come only from connectDeviceSetWiFi. The OTA URL and encryption
                // key come from a default QNUserScaleConfig.
                if( this.connectionListener != null && (qnWiFiConfig = this.connectionListener.getWiFiConfig()) != null ){
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    //设置wifi信息
                    WSPWiFIInfo wspwiFiInfo = new WSPWiFIInfo();
                    wspwiFiInfo.setWifiName(qnWiFiConfig.getSsid());//wifi名称
                    wspwiFiInfo.setWifiPassword(qnWiFiConfig.getPwd());//wifi密码
                    wspwiFiInfo.setServerUrl(qnWiFiConfig.getServeUrl());//连接服务器地址
                    wspwiFiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wspwiFiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspwiFiInfo);

                }
                bleScale.setScaleCategory(device.getDecoderDeviceType());
                bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

                // The WSP algorithm is derived first; an eight-electrode device then replaces it
                // with 7.
                bleUser.setAlgorithm(AlgorithmMatcher.adjustForAthlete(bleUser.getAthleteType(), algorithm));
                //是否需要同步用户信息
                bleUser.setNeedSyncUserInfo(true);
                // connectDevice always runs these devices in visitor mode with a user sync.
                // Registered slots go through connectUserScaleDevice or connectWspDevice.
                //表明当前是否是访客模式
                bleUser.setVisitorMode(true);
                bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
                bleScale.setResistanceDisrupt(device.isResistanceDisrupt());
                // Eight-electrode support overrides the athlete-adjusted algorithm with 7.
                if( device.isSupportEightElectrodes() ) {
                    bleScale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);
                }
                // VA takes priority over old WSP, which takes priority over new WSP. Only the
                // VA path keeps bleScale and bleUser in the fields.
                if (device.isVaScale()) {
                    //设置信阻开关
                    bleScale.setSupportVisitorResistanceAdjust(true);
                    //修改体龄显示
                    bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
                    bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                    bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                    //蜂鸣器
                    bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
                    //启动va蓝牙体脂秤服务
                    ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
                    this.bleScale = bleScale;
                    this.bleUser = bleUser;
                    QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启va蓝牙体脂秤连接服务");
                }else if(device.isOldWspScale()){
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                    //设置信阻开关
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(context, bleScale, bleUser);
                    QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启wsp蓝牙体脂秤连接服务");
                }else if(device.isNewWspScale()){
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleNewWspService.start(context, bleScale, bleUser);
                    QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                }else {
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--连接不支持的设备!");
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
                
            }else {
                // This version blocks this scale type: no service is started and the call is
                // refused.
                if( device.isBlockedScaleType() ) {
                    try {
                        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                    } catch (Exception e) {
                        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--乐福秤连接服务不存在");
                    }
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }else if(device.getDeviceType()==160){
                    bleScale.setScaleCategory(device.getDecoderDeviceType());
                    bleScale.setCP30A(device.isCP30A());
                    HeightScaleBleService.start(context, bleScale, bleUser);
                   QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启身高一体机连接服务");

                }else {
                    bleScale.setScaleCategory(device.getDecoderDeviceType());
                    // Decoder type 127 forces algorithm 7 on both the scale and the user.
                    // Decoder type 127 forces algorithm 7 on both the scale and the user, overriding
                    // the precedence above.
                    if(device.getDecoderDeviceType()==127){
                        bleScale.setAlgorithm(7);
                        bleUser.setAlgorithm(7);
                    }
                    ScaleBleService.start(context, bleScale, bleUser);
                    QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙体脂秤连接服务");
                }
            }
        }
        // OK means a connection service was started, not that the scale is connected yet.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Validates in a fixed order: callback, SDK init, device, config, device type, user flags,
     * receivers, then Bluetooth. The first failure reports its status and returns. OK is reported
     * only after a connection service has been started.
     * wsp双模秤连接 设置参数
     */
    public void connectWspDevice(QNBleDevice device, final QNWspConfig config, QNResultCallback callback) {
        // Only type 140 devices are accepted. A null current user is allowed; the BLE user then
        // gets index and key -1, today's birthday, no visitor mode and no sync.
        if (null == callback){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (null == device || TextUtils.isEmpty(device.getMac())){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == config) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 proceeds. This failure does not update lastStatus, unlike most
        // other checks.
        if (device.getDeviceType() != 140 ) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // isChange and isRegist may not both be true, unless visitor mode is on; visitor mode
        // takes priority over both.
        // Registration and change are exclusive unless visitor mode is set, in which case both
        // flags are ignored.
        if (!config.isVisitor() && config.isChange() && config.isRegist()){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (null == dataEventReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == scaleEventReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // The OTA receiver is only required when an OTA config is supplied.
        // OTA data needs a receiver registered through setQNBleOTAListener.
        if (null != otaConfig && null == otaEventReceiver) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(callback)){
            return;
        }
        BleUser bleUser;
        QNUser qnUser = config.getCurUser();
        if (null != qnUser) {//设置秤上必填参数
            bleUser = qnUser.toBleUser(qnUser,device.isUserScale());
        } else {//未设置用户信息时直接配网
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fillFromBleUser(bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectWspDevice--未设置用户信息直接进行配网");
        }

        // user is non-null on both paths. With no current user, these flags come from the QNUser
        // built from the empty BleUser.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());//是否测量脂肪
        bleUser.setHideIndicator(!qnUser.isIndicateDis());//是否隐藏指示量
        //增加是否隐藏体重的用户属性
        bleUser.setHideWeight(config.isHideWeight());//是否隐藏称重
        bleUser.setCloseHeartRate(config.isCloseHeartRate());//是否关闭心率测量
        bleUser.setBleTransfer(config.isBleTransfer());

        //bow秤经纬度处理
        if (device.isSupportBow()){
            //先验证设置的经纬度合理性，不合理返回错误
            String lng = config.getLongitude();
            String lat = config.getLatitude();
            if (!TextUtils.isEmpty(lng) && !TextUtils.isEmpty(lat)) {
                if (GeoCoordUtil.isValidCoordinate(lng) && GeoCoordUtil.isValidCoordinate(lat)){
                    String newlng = GeoCoordUtil.formatCoordinate(lng);
                    String newlat = GeoCoordUtil.formatCoordinate(lat);
                    config.setLongitude(newlng);
                    config.setLatitude(newlat);
                } else {
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogger.info("QNBleApi-qnsdkX-2.27.0","connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // These fields and the receivers are set before the algorithm, user and Wi-Fi checks
        // below. A return from one of those checks leaves them pointing at this device and user.
        connectedDevice = device;
        this.currentUser = qnUser;

        if (null != connectionListener) {
            connectionListener.setDevice(device);
        }
        if (null != dataEventReceiver) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (null != scaleEventReceiver) {
            scaleEventReceiver.addDevice(connectedDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        if (null != otaEventReceiver) {
            otaEventReceiver.setDevice(connectedDevice);
        }

        //蓝牙连接服务开始
        //设置体重单位
        // 设置体脂称单位
        int appUnit = 0;
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (null != qnConfig) {
            appUnit = qnConfig.getUnit();
        }
        // Only the weight unit is set here. The height unit keeps whatever an earlier
        // connectDevice stored.
        int scaleUnit = UnitConverter.toScaleUnit(appUnit);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // This writes the shared ScaleConfigManager config, so the unit applies to every later
        // scale session, not just this call.
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // Precedence, last write wins: the matcher result, then the device default for 0 or 10,
        // then a valid selfhood, then a forced 1 when the device default is 1. For example,
        // matcher 10, default 3 and selfhood 5 give 5, but a default of 1 gives 1 whatever else is
        // set.
        int calScaleType = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(),qnUser.getUserGoal());
        if (calScaleType == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (calScaleType == 0 || calScaleType == 10) {
            //使用设备默认算法
            calScaleType = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()){
            calScaleType = qnUser.getSelfhood();
        }
        if(device.getDefaultAlgorithm() == 1){
            //设备算法为1时，设置画像不生效
            calScaleType = 1;
        }

        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "selfhood:" + qnUser.getSelfhood() + " fmf: " + BuildInfo.fmf);
        bleScale.setAlgorithm(calScaleType);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setResistanceDisrupt(device.isResistanceDisrupt());

        // Exact, case-sensitive match on the Bluetooth name.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());

        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--秤类型:" + device.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());


        int athleteType = bleUser.getAthleteType();
        // bleScale keeps calScaleType, while bleUser gets the WSP form derived with the athlete
        // type. Eight-electrode devices then overwrite the bleUser value with 7.
        int calAlgorithm = AlgorithmMatcher.toWspAlgorithm(athleteType, calScaleType);
        bleUser.setAlgorithm(calAlgorithm);
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--使用算法:" + calScaleType + ", 转化后的wsp算法：" + calAlgorithm);

        // 8电极算法处理
        if (device.isSupportEightElectrodes()){
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        //wsp秤删除用户
        //设置删除user
        if (!config.getDeleteUsers().isEmpty()) {
            // getDeleteUsers must not return null. Each index becomes a VisitUser in the shared
            // WspUserDeleteConfig; an empty list leaves whatever was set before.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // This tests config.getCurUser(), not qnUser, so the placeholder path skips all of these
        // user checks.
        // Visitor mode wins over regist and change. Registration sends index -1 and needs a secret
        // in [1,9999]. An existing user needs an index in [1,8], and change additionally asks for
        // a user sync. Example: index 9 or secret 0 is rejected.
        if (null != config.getCurUser()) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);//游客模式
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()){
                bleUser.setUserIndex(-1);//新用户注册
                // Registration requires a secret from 1 to 9999, inclusive.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            } else if (bleUser.isVisitorMode()){
                //游客模式不需要
            } else {
                // An existing user must have an index from 1 to 8, inclusive.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
                if (config.isChange()){//老用户信息刷新
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Wi-Fi setup requires a non-empty SSID, a server URL or a data URL, an OTA URL, and a
        // 16-character encryption key.
        // The Wi-Fi checks run only when a Wi-Fi config is present; without one, the Wi-Fi info on
        // bleScale is set to null.
        if (null != config.getWifiConfig()) { //需要配网
            if (null == config.getWifiConfig().getSsid() || TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // An empty server URL is filled from dataUrl. This changes the caller's Wi-Fi config
            // object.
            // A missing serve URL falls back to dataUrl, written into the caller's Wi-Fi config
            // object.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())){
                QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())){
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }else {
                // The key must be exactly 16 characters; 15 or 17 are rejected.
                if (config.getEncryption().length() != 16){
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }

            wspWiFiInfo = new WSPWiFIInfo();
            wspWiFiInfo.setEncryptionKey(config.getEncryption());
            wspWiFiInfo.setFotaUrl(config.getOtaUrl());
            wspWiFiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wspWiFiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wspWiFiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-设置的WiFi信息为：" + wspWiFiInfo);
            bleScale.setWspWiFIInfo(wspWiFiInfo);
        } else {
            // Explicit null so the scale is started without Wi-Fi provisioning.
            bleScale.setWspWiFIInfo(null);
            QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-配网信息为空");

        }
        //新版、旧版wsp秤
        if ( device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");

        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--连接不支持的设备!");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 设置成功
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * ota 数据
     */
    private WspOTAInfo getOTAInfo(QNBleOTAConfig qnOTAConfig) {
        WspOTAInfo wspOTAInfo = new WspOTAInfo();
        wspOTAInfo.setOTAData(qnOTAConfig.getOTAData());
        wspOTAInfo.setOTAVer(qnOTAConfig.getOTAVer());
        return wspOTAInfo;
    }


    /**
     * 连接秤设备
     * 用户管理秤
     *
     * @param device
     * @param config
     * @param callback
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, final QNResultCallback callback) {
        // Like connectWspDevice, but it also covers VA scales, the registered-user list, the
        // buzzer, the area and the custom measurement flags. Only type 140 devices are accepted.
        // With no callback there is nowhere to report, so the call only logs and leaves
        // lastStatus unchanged.
        if (callback == null) {
            QNLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (config == null) {
            QNLogger.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only device type 140 is accepted by this method.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // Visitors skip this check. Non-visitors may set at most one of change and regist.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogger.error(TAG , "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }


        if (dataEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // The OTA receiver is required only when an OTA config is supplied.
        if (otaConfig != null && otaEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A false result ends the call with no further callback from this method.
        if(!checkBle(callback)){
            return ;
        }

        BleUser bleUser;
        QNUser curUser = config.getCurUser();
        if (curUser != null) {
            // The user-scale flag from the device decides how the user is converted.
            bleUser = curUser.toBleUser(curUser , device.isUserScale());
        } else {
            // With no user given, a placeholder visitor is built with no info sync, index and key
            // -1, and today's birthday. It is mirrored into curUser so that the algorithm match
            // and the receivers get a user.
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            curUser = new QNUser();
            curUser.loadFrom(bleUser); //存储当前解析的用户信息
            QNLogger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        }

        connectedDevice = device;
        currentUser = curUser;

        if (connectionListener != null) {
            connectionListener.setDevice(connectedDevice);
        }

        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(connectedDevice);
            dataEventReceiver.setUser(curUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(connectedDevice);
            scaleEventReceiver.setUser(curUser);
        }

        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(connectedDevice);
        }
        /**
         * 测量设置
         */
        //蓝牙连接服务开始
        //设置体重单位
        int measureUnit = UnitConverter.toScaleUnit(QNConfigManager.getInstance()
                .getQNConfig() == null ? 0 : QNConfigManager.getInstance()
                .getQNConfig().getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(measureUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        int algorithm = AlgorithmMatcher.matchAlgorithm(curUser.getUserShape()
                , curUser.getUserGoal());
        // A result of -1 means the user's shape and goal have no matching algorithm.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e(LOG_TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else {
            // Precedence, lowest to highest: the shape/goal match, then the device default when
            // the match is 0 or 10, then a valid selfhood value, then a forced 1 when the device
            // default is 1.
            if (algorithm == 0 || algorithm == 10) {
                algorithm = device.getDefaultAlgorithm();
            }
            if (curUser.isSelfhoodValid()) {//表示自己的算法是否有效
                algorithm = curUser.getSelfhood();
            }

            if (device.getDefaultAlgorithm() == 1) {
                algorithm = 1;
            }

            QNLogger.debug(TAG, "传入的用户信息 " + curUser);
            QNLogger.debug(TAG , "fmf: " + BuildInfo.fmf);

            bleScale.setAlgorithm(algorithm);
            bleScale.setMac(device.getMac());
            bleScale.setModelId(device.getModeId());
            bleScale.setSupportBow(device.isSupportBow());//是否支持弓形腿
            bleScale.setResistanceDisrupt(device.isResistanceDisrupt());
            // This single Bluetooth name is the only thing that sets the scale flag.
            if ("QardioBase X".equals(device.getBluetoothName())) {
                bleScale.setQardioScale(true);
            }
            bleScale.setDelayScreenOff(config.isDelayScreenOff());
            bleScale.setReadSN(config.isReadSN());
            bleScale.setSupportWSPReadSN(device.isSupportReadSN());

            if (otaConfig != null) {
                WspOTAInfo wspOTAInfo = new WspOTAInfo();
                wspOTAInfo.setOTAData(otaConfig.getOTAData());
                wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
                bleScale.setWspOTAInfo(wspOTAInfo);
            }
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

            QNLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
            QNLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
            bleScale.setScaleCategory(device.getDecoderDeviceType());

            bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
            QNLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

            // 8电极算法处理
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                // This must run after the conversion above, because eight-electrode devices
                // overwrite the converted user algorithm with 7.
                bleUser.setAlgorithm(7);
            }

            //指定删除对应的用户 (系统传入当前已存在用户信息 ， 会自动取反，找出需要被删除的用户。)
            if (config.getUserlist() != null) {
                //已经匹配列表
                // Slots 1 to 8 missing from the user list are queued for deletion. Example: users at
                // slots 1 and 3 queue 2, 4, 5, 6, 7 and 8. A list that covers all eight queues an
                // empty list.
                List<Integer> registeredIndexes = new ArrayList<>();
                for (QNUser user : config.getUserlist()) {
                    registeredIndexes.add(user.getIndex());
                    QNLogger.debug(TAG, "传入当前已注册用户坑位" + user.getIndex());
                }
                //未匹配列表
                List<Integer> unregisteredIndexes = new ArrayList<>();
                // Slots run 1 to 8. The indexes in the user list count as registered, and every
                // other slot is queued for deletion. Example: indexes {2, 5} give deletions {1, 3,
                // 4, 6, 7, 8}. An empty list queues all eight, and duplicate or out-of-range
                // indexes change nothing.
                //匹配名单
                Integer[] allIndexes = {1, 2, 3, 4, 5, 6, 7, 8};
                List<Integer> userAll = Arrays.asList(allIndexes);
                for (Integer i : userAll) {
                    if (!registeredIndexes.contains(i)) {
                        unregisteredIndexes.add(i);
                    }
                }

                //匹配后剩下的就是要删除的坑位
                List<VisitUser> deleteUser = new ArrayList<>();
                for (Integer userIndex : unregisteredIndexes) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(userIndex);
                    deleteUser.add(visitUser);
                    QNLogger.debug(TAG, "传入当前需删除的用户坑位" + userIndex);
                }

                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
            }

            //按系统指定删除用户
            if (!config.getDeleteUsers().isEmpty()) {

                // Set after the derived list, so a non-empty getDeleteUsers is the last list handed to
                // WspUserDeleteConfig.
                List<VisitUser> deleteUser = new ArrayList<>();

                for (Integer userIndex : config.getDeleteUsers()) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(userIndex);
                    deleteUser.add(visitUser);
                }

                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
            }

            // From here on, failures return after connectedDevice, currentUser, the receivers and
            // the shared delete config have already been updated for this device.
            if (config.getCurUser() != null) {
                if (config.isVisitor()) {
                    bleUser.setVisitorMode(true);
                    bleUser.setNeedSyncUserInfo(true); //访客模式肯定需要同步
                } else if (config.isRegist()) {
                    bleUser.setUserIndex(-1);
                    // Registration takes a secret from 1 to 9999 inclusive, and the slot index is
                    // left as -1.
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()) {
                    // An existing non-visitor user must name a slot from 1 to 8, the same range
                    // used for deletions.
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }

                    //如果是需要同步，则isNeedSyncUserInfo 置为true
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }

                }
            }

            // Every Wi-Fi field is checked before WSPWiFIInfo is built. Any single failure reports
            // an illegal argument and sends nothing to the scale.
            if (config.getWifiConfig() != null) {
                if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                    QNLogger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                // Here the serve URL is required; unlike connectWspDevice, there is no dataUrl
                // fallback.
                if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                    QNLogger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                if (TextUtils.isEmpty(config.getOtaUrl())) {
                    QNLogger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                if (TextUtils.isEmpty(config.getEncryption())) {
                    QNLogger.error(TAG, "connectUserScaleDevice-encryption 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                // The encryption key must be exactly 16 characters. The empty check above runs
                // first, so a null key never reaches length(). The Wi-Fi password is not
                // validated.
                if (config.getEncryption().length() != 16) {
                    QNLogger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                wifiInfo = new WSPWiFIInfo();
                wifiInfo.setEncryptionKey(config.getEncryption());
                wifiInfo.setFotaUrl(config.getOtaUrl());
                wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
                wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
                wifiInfo.setWifiName(config.getWifiConfig().getSsid());
                // 只记录WiFi名称，不记录密码和密钥
                QNLogger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
                bleScale.setWspWiFIInfo(wifiInfo);
            } else {
                // Null is set explicitly, so the scale is never handed Wi-Fi info left over from
                // another call.
                bleScale.setWspWiFIInfo(null);
                QNLogger.info(TAG, "connectUserScaleDevice-配网信息为空");
            }

            /**
             * 是否使用加密阻抗
             */
            //设置阻抗是否加密
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

            //支持蜂鸣器
            if (device.isSupportBuzzer()) {
                QNLogger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
                // DEFAULT leaves the user without a VaScaleConfig. Any mode other than CLOSE or
                // OPEN is sent as NO_SET.
                // DEFAULT sends no buzzer setting. CLOSE maps to DISABLE, OPEN to ENABLE, and any
                // other mode to NO_SET.
                if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                    VaScaleConfig vaScaleConfig = new VaScaleConfig();
                    Buzzer buzzerSetting = Buzzer.NO_SET;
                    if (config.getBuzzerMode() == QNBuzzerMode.CLOSE) {
                        buzzerSetting = Buzzer.DISABLE;
                    } else if (config.getBuzzerMode() == QNBuzzerMode.OPEN) {
                        buzzerSetting = Buzzer.ENABLE;
                    }
                    vaScaleConfig.setBuzzerSetting(buzzerSetting);
                    bleUser.setVaScaleConfig(vaScaleConfig);
                }
            }

            if (device.isVaScale()) {//需要开启白牌秤服务
                VaCustomConfig va = new VaCustomConfig();
                va.setCloseMeasureFat(config.isCloseMeasureFat());
                va.setEffectDurable(config.isLongTimeValid());
                va.setBabyMeasure(config.isBabyCarryingModel()); //是否宝宝测量模式
                bleUser.setVaCustomConfig(va);
                // Every area code other than Asia gets fat grade 2.
                // Fat grade 1 for the Asia area code, 2 for every other code.
                if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                    bleUser.setFatGrade(2);
                } else {
                    bleUser.setFatGrade(1);
                }
                bleUser.setChangeScaleBodyAge(curUser.isAdjustBodyAge()); //设置身体年龄开关

                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());//身体年龄开关是否支持
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());//是否支持宝宝测量模式
                bleScale.setVaSupportBuzzer(device.isSupportBuzzer());//是否支持蜂鸣器
                // VA scales always enable visitor resistance adjustment, while WSP scales follow the
                // device flag.
                bleScale.setSupportVisitorResistanceAdjust(true);//白牌秤默认都支持阻抗校准
                ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
                // Only the VA path keeps the scale and user in these fields. The WSP paths leave
                // the earlier values in place.
                this.bleScale = bleScale;
                this.bleUser = bleUser;
                QNLogger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
            } else {
                //wsp 部分配置
                // WSP scales get the measurement flags but no baby mode.
                WspCustomConfig wspConfig = new WspCustomConfig();
                wspConfig.setCloseMeasureFat(config.isCloseMeasureFat());
                wspConfig.setEffectDurable(config.isLongTimeValid());
                bleUser.setWspCustomConfig(wspConfig);
                // When a device reports both old and new WSP support, the old service wins.
                if (device.isOldWspScale()) {
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//是否开启开机秒测
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());//是否支持阻抗校准
                    bleScale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());//是否支持阻抗覆盖
                    ScaleWspBleService.start(context, bleScale, bleUser);
                    QNLogger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
                } else if (device.isNewWspScale()) {
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//是否开启开机秒测
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());//是否支持阻抗校准
                    bleScale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());//是否支持阻抗覆盖
                    ScaleNewWspService.start(context, bleScale, bleUser);
                    QNLogger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
                } else {
                    QNLogger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }
        // OK means a connection service was asked to start, not that the scale is connected.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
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
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--还未初始化就调用了此方法");
            return;
        }
        if (hsConfig == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 160 is accepted. This status is reported but not stored in lastStatus,
        // and neither are the WiFi field failures below.
        if (device == null || device.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (dataEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--mScaleEventReceiver==null");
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
            QNLogger.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--未设置用户信息");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
        }
        // The device and user are stored, and the receivers are updated, before the algorithm and
        // WiFi checks. A later failure returns without undoing these assignments.
        this.connectedDevice = device;
        this.currentUser = user;
        /*
          设置设备信息到回调量
         */
        if (connectionListener != null) {
            connectionListener.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(this.currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(this.currentUser);
        }
        /*
           初始化设备
         */
        BleScale bleScale = new BleScale();
        /*
         * 初始化计算信息
         */
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        // -1 means the user's shape and goal match no algorithm, so the connection is refused.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // A match of 0 or 10 falls back to the device's own algorithm type.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getAlgorithmType();
        }
        //用户的 selfhood 有效时使用它
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        // The last assignment wins. For example, a match of 10 with device type 3 and a valid
        // selfhood of 5 gives 5, but device algorithm 1 always forces 1, even over selfhood.
        if (device.getAlgorithmType() == 1) {
            algorithm = 1;
        }
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "传入的用户信息 " + user.toString());
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setScaleCategory(device.getCategory());
        bleScale.setCP30A(device.isCP30A());
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        QNWiFiConfig qnWiFiConfig = hsConfig.getWiFiConfig();
        // SSID, server URL, FOTA URL and encryption key must all be non-empty, and the first empty
        // one is reported. The password is never checked and may be empty.
        if (qnWiFiConfig != null) {
            if (TextUtils.isEmpty(qnWiFiConfig.getSsid())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getServeUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getFotaUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWiFiConfig.getEncryptionKey())) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-encryption 为空");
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
            QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setHeightScaleWiFIInfo(wifiInfo);
        } else {
            // Without a WiFi config, no height scale WiFi info is set and the WSP WiFi info is
            // cleared.
            bleScale.setWspWiFIInfo(null);
            QNLogger.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice-配网信息为空");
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
            QNLogger.warn("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--开启身高一体机连接服务");
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectHeightScaleDevice--连接不支持的设备!");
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
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","switchHeightScaleUser--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--还未初始化就调用了此方法");
            return;
        }
        if (null == qnUser) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnUser.getBirthDay() == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--BirthDay==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(qnUser.getGender())) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "switchHeightScaleUser--Gender is empty");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The user is stored and passed to the receivers before the service is told, so data
        // arriving after the switch is tagged with the new user.
        this.currentUser = qnUser;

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
    public void startPairHeightScaleWifi(@NonNull QNWiFiConfig wifiConfig, @NonNull QNResultCallback callback) {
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
        if (wifiConfig == null) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-wifi wifiConfig为null");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // SSID, server URL, OTA URL and encryption key must all be non-empty; the first empty one
        // ends the call with ERROR_ILLEGAL_ARGUMENT.
        if (TextUtils.isEmpty(wifiConfig.getSsid())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-wifi 配置名称为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }


        if (TextUtils.isEmpty(wifiConfig.getServeUrl())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-dataUrl 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(wifiConfig.getFotaUrl())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-otaUrl 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(wifiConfig.getEncryptionKey())) {
            QNLogger.error(TAG, "startPairHeightScaleWifi-encryption 为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        HeightScaleWiFIInfo wifiInfo = new HeightScaleWiFIInfo();
        wifiInfo.setWifiName(wifiConfig.getSsid());
        // The password is copied without an emptiness check, so an empty or null password is
        // passed on as is.
        wifiInfo.setWifiPassword(wifiConfig.getPwd());
        wifiInfo.setServerUrl(wifiConfig.getServeUrl());
        wifiInfo.setFotaUrl(wifiConfig.getFotaUrl());
        wifiInfo.setEncryptionKey(wifiConfig.getEncryptionKey());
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
     * 接口：断开当前设备
     *
     * @param device
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, final @NonNull QNResultCallback callback) {
        // @NonNull is not enforced at runtime, so a null callback or device is still checked here.
        // Needs a successful init. The device's MAC decides which tracked device is stopped.
        if (callback == null) {
            QNLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }


        // The device is disconnected by its MAC alone.
        disconnectByMac(device.getMac(), callback);

    }

    /**
     * 根据mac断开设备连接
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // Without a callback there is no way to report, so this case is only logged.
        if (callback==null){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus= CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // isEmpty rejects both null and "".
        if (TextUtils.isEmpty(mac)) {
            lastStatus= CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","设置断开的设备mac为Null");
            return;
        }
        disconnectMatchingDevice(mac, callback);
    }

    /**
     * 断开设备连接
     *
     * @param deviceMac 设备mac地址
     * @param callback  结果回调
     */
    private void disconnectMatchingDevice(String deviceMac, QNResultCallback callback) {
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
     * Checks the kitchen device first, then the ruler, then connectedDevice. The stop is issued at
     * once. The matching field is cleared and OK reported 200 ms later, on the thread UiHandler is
     * bound to.
     */
    private void disconnectByMac(final String mac, final QNResultCallback callback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogger.i(LOG_TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
        } else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            QNLogger.i(LOG_TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulerDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
        } else {
            if (connectedDevice == null) {
                QNLogger.e(LOG_TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                // Nothing connected counts as success.
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (mac.equals(connectedDevice.getMac())) {
                // One-to-one type 120 devices skip this branch and fall through to the generic
                // one.
                if (connectedDevice.getDeviceType() == 120 && !connectedDevice.getOneToOne()) {//双模秤不能走广播的disconnect
                    ScaleBroadcastService.stop(appContext);
                } else if (connectedDevice.getDeviceType() == 140) {
                    if (connectedDevice.isVaScale()) {
                        if (OtaEventUtil.isInOta) {
                            OtaEventUtil.onOtaFail(null);
                        }
                        ScaleVAManagerService.getInstance(appContext).stopConnect();
                    } else if (connectedDevice.isOldWspScale()) {
                        ScaleWspBleService.stop(appContext);
                    } else if (connectedDevice.isNewWspScale()) {
                        ScaleNewWspService.stop(appContext);
                    }
                } else if (connectedDevice.getDeviceType() == 160) {
                    HeightScaleBleService.stop(appContext);
                } else {
                    // This branch covers one-to-one devices, started through
                    // ScaleBroadcastService, and generic scales, started through ScaleBleService.
                    // Every candidate service is therefore stopped.
                    ScaleBleService.stop(appContext);
                    ScaleBroadcastService.stop(appContext);
                    ScaleFoodietManager.getInstance(appContext).stopConnect();
                }
                QNLogger.i(LOG_TAG, "disconnectDevice方法调用");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectedDevice = null;
                        lastStatus = CheckStatus.OK;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    }
                }, 200);
            } else {
                // A MAC that matches none of the tracked devices is rejected, and nothing is
                // stopped.
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogger.e(LOG_TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            }
        }
    }
    /**
     * 设置设备连接状态监听
     * 设置连接状态变化监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Needs a successful init and the receiver created by initSdk. A null listener is ignored
        // and does not clear the current one.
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

    /**
     * 设置系统蓝牙状态的改变
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // The unsupported and no-permission cases are reported straight to the listener as a
        // system state, instead of as a log only.
        // Unsupported and unauthorized states are sent straight to the listener, and nothing is
        // attached. Null unregisters the system receiver; a later listener registers a new
        // one.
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
        // A non-null listener is handed to the stateReceiver; where none exists, one is created and
        // registered here.
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        stateReceiver.setListener(listener);
    }

    /**
     * 设置接收由设备端主动上传数据
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Always drops both receivers first, then recreates them bound to the current device and
        // user. Null leaves both removed, after which the connect methods report
        // ERROR_MISS_DATA_LISTENER.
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
        dataEventReceiver = new DataEventReceiver(context, connectedDevice, currentUser, listener);
        dataEventReceiver.register(context);
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(connectedDevice, currentUser, listener);
        scaleEventReceiver.register(context);
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and clears the current kitchen receiver. A non-null listener
        // creates a new receiver and assigns it to kitchenEventReceiver.
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--listener==null");
            if (kitchenEventReceiver!=null){
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
                kitchenEventReceiver =null;
            }
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setKitchenDataListener--设置蓝牙数据监听");
        // A receiver set before is replaced, not left registered beside the new one.
        if (kitchenEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
        }
        kitchenEventReceiver = new KitchenDataReceiver(listener);
        kitchenEventReceiver.setDevice(kitchenDevice);
        // The kitchen receiver gets food-scale data plus the shared connection-state and error
        // broadcasts, so one listener sees all three.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenEventReceiver, intentFilter);
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigHolder.getInstance().setConfig(config);
    }

    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters. connectWspDevice and connectUserScaleDevice need this receiver
        // whenever OTA data is supplied.
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--listener==null");
            if (otaEventReceiver!=null){
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver =null;
            }
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--设置蓝牙数据监听");
        // A receiver set before is replaced, not left registered beside the new one.
        if (otaEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
        }
        otaEventReceiver = new OtaReceiver(listener);
        otaEventReceiver.setDevice(connectedDevice);
        // Five OTA lifecycle actions plus the shared BLE error action are routed to one receiver.
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, intentFilter);
    }

    /**
     * Never returns null. If the manager has no config, a new default QNConfig is returned, and it
     * is not handed to QNConfigManager here.
     * Returns a new default when none is stored. That default is not installed, so changes made to
     * it are lost.
     */
    public QNConfig getConfig() {
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    //----------------------- Public Tools ------------------------------//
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
        // index 0 and secret 0. Every overload ends in the full form with
        // indicateConfig set to null.
        // The shorter overloads fill in athleteType 0, no shape or goal, clothes weight 0.0, index
        // 0 and secret 0.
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
                            @NonNull UserGoal userGoal, double clothesWeight, int index,
                            int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType,
                userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 创建用户信息
     */
    
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index,
                            int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        QNUser qnUser;
        // The order of checks decides which error a caller sees first: callback, init, shape,
        // goal, gender, userId, birthday, age, athlete type, algorithm, then the three numeric
        // limits. The callback is checked first because every later failure reports through it.
        // Returns null after reporting the first failed check. index and secret are only checked
        // for negatives here; their ranges [1,8] and [1,9999] are enforced when connecting a
        // user-managed scale. Height is not checked.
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
        int age = DateUtils.getAge(birthday);
        // Only a negative age, meaning a birthday in the future, is rejected.
        if (age < 0) { //生日不合法
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--设置birthDay异常;birthDay:"+DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // athleteType accepts only 0 or 1.
        if (!(athleteType == 0 || athleteType == 1)) { //运动员模式无效
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // -1 means no algorithm model exists for this shape and goal pair. The pair is only
        // checked here, after each value has been null-checked on its own.
        int algorithm = AlgorithmMatcher.matchAlgorithm(userShape, userGoal);
        if (algorithm == -1) { //要匹配对应的算法模型
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--算法匹配失败:userShape:"+userShape.getCode()+";userGoal:"+userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Zero is allowed and is the value the shorter overloads pass. Only negative
        // clothesWeight, index or secret is rejected.
        if (clothesWeight<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--clothesWeight小于0:"+clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--index:"+index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret<0){
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","buildUser--secret:"+secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        qnUser = new QNUser().init(userId, height,
                gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, index, secret, indicateConfig);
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
        // Returns null when the scan record yields no device. Success returns the device without
        // calling back.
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
    /**
     * flutter复用android的连接
     */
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
        // Accepts only records classified as type 120 or 121. The callback must be non-null.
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
            // Types 123 and 101 both build a kitchen device; they differ only in the flag passed to
            // buildData.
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

    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is always rejected here. Only type 100 with Wi-Fi support can be registered.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
        } else if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC that is already pending is reported as OK at once, without sending a second
            // register request.
            if (registeredMacs.size() <= 0 || !registeredMacs.contains(device.getMac())) {
                try {
                    AsyncTask task = new WiFiRegisterTask(this, callback, registeredMacs);
                    task.execute(new String[]{appId, device.getMac(), device.getModeId()});
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "registerWiFiBleDevice--注册请求异常：" + e);
                    lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
        }
    }

    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // A type-140 device must name the server it reports to; without one it goes to the else branch.
        // device and config must be non-null.
        if (device.getDeviceType() != 140 || config.checkServerVail()) {
            if (device.isSupportWifi()) {
                // Password and SSID are both validated before any connection is attempted.
                if (!config.checkPWDVail() || !config.checkSSIDVail()) {
                    CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                    callback.onResult(status.getCode(), status.getMsg());
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
                    return;
                }
                // Needs the receiver created by initSdk. connectDevice reads this config back for type 140
                // devices.
                // The receiver hands it to a category-130 scale once that is ready.
                connectionListener.setWiFiConfig(config);
                connectDevice(device, user, callback);
                return;
            }
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
        }
    }

    //----------------------- Log Tools ----------------------------//
    public void setLogListener(final QNLogListener listener) {
        // A forwarding lambda is always installed. With a null listener it drops every message
        // instead of clearing the logger.
        // The wrapper is installed even for a null listener, in which case logs are dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (listener != null) {
                listener.onLog(s);
            }
        });
    }

    /**
     * The checks run in a fixed order, and the first one that fails reports through the callback
     * and returns null. On success, the callback receives OK before the handler is returned. Every
     * outcome overwrites the shared lastStatus.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice connectedDevice, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds a handler for a connection the caller drives itself. No Bluetooth checks are made
        // and no service is started. The connection listener and the data and scale receivers are
        // pointed at the device.
        QNLogger.info("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        } else if (connectedDevice == null || TextUtils.isEmpty(connectedDevice.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (user == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (delegate == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.dataEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.scaleEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            BleUser bleUser = user.toBleUser(user, connectedDevice.isUserScale());
            // A null BleUser is reported as a gender error.
            if (bleUser == null) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            // Instance state changes only after all argument checks and the user conversion have
            // passed.
            this.connectedDevice = connectedDevice;
            this.currentUser = user;
            if (this.dataEventReceiver != null) {
                this.dataEventReceiver.setDevice(connectedDevice);
                this.dataEventReceiver.setUser(user);
            }
            if (this.scaleEventReceiver != null) {
                this.scaleEventReceiver.setDevice(connectedDevice);
                this.scaleEventReceiver.setUser(user);
            }
            if (this.connectionListener != null) {
                this.connectionListener.setDevice(connectedDevice);
            }
            // With no QNConfig, unit 0 is passed to the converter.
            int weightUnit = 0;
            QNConfig config = QNConfigManager.getInstance().getQNConfig();
            if (config != null) {
                weightUnit = config.getUnit();
            }
            int scaleUnit = UnitConverter.ScaleUnits.fromQNUnit(weightUnit);
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            bleScaleConfig.setScaleUnit(scaleUnit);
            if (config != null) {
                // Height unit 0 maps to scale value 1 and 1 maps to 2. Any other value leaves the
                // stored scale height unit unchanged.
                if (config.getHeightUnit() == 0) {
                    bleScaleConfig.setHeightUnit(1);
                } else if (1 == config.getHeightUnit()) {
                    bleScaleConfig.setHeightUnit(2);
                }
            }
            ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
            BleScale scale = new BleScale();
            int scaleAlgorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
            // -1 means no algorithm matches this shape and goal. By this point the device, user,
            // receivers and scale config have already been updated.
            if (scaleAlgorithm == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
                return null;
            }
            // Matches of 0 or 10 fall back to the device's default algorithm. A valid selfhood on
            // the user then overrides every other choice, including that default.
            if (scaleAlgorithm == 0 || scaleAlgorithm == 10) {
                scaleAlgorithm = connectedDevice.getDefaultAlgorithm();
            }
            if (user.isSelfhoodValid()) {
                scaleAlgorithm = user.getSelfhood();
            }
            // Same precedence as connectDevice, except a device default of 1 is not forced here, so a
            // valid selfhood has the last word.
            scale.setAlgorithm(scaleAlgorithm);
            scale.setMac(connectedDevice.getMac());
            scale.setScaleCategory(connectedDevice.getDeviceCategory());
            scale.setModelId(connectedDevice.getModeId());
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return new QNBleProtocolHandler(scale, bleUser, connectedDevice, delegate, this.context);
        }
    }

    public void setNotificationInfo(@NonNull String notifyTitle, @NonNull String lastDataPath, @NonNull QNResultCallback callback) {
        // The callback is checked despite @NonNull. A null callback only produces a log entry and
        // no state is changed.
        // Before init, this reports whatever lastStatus holds rather than ERROR_NOT_INIT_SDK.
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

    /**
     * 体质计算
     */
    public QNScaleData physiqueCalculation(QNUser user, int area, double weight, Date measureDate) {
        // Returns null when the build does not support this calculation.
        // Returns null when the applied file data disables physique estimation; user must be
        // non-null. The Asia area passes 8 as the first argument of initWithSecAthlete, and every
        // other area passes 1.
        if (!BuildInfo.supportsPhysiqueCalculation()) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureDate);
        int calcArea = 1;
        // The Asia area selects 8 for the first argument below, and every other area selects 1.
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            calcArea = 8;
        }
        bleScaleData.initWithSecAthlete(calcArea, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    /**
     * 生成QNScaleData
     *
     * @param modelId 设备型号
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secretResistance, int heartRate, String data, Date measureDate) {
        // Returns null whenever resistance encryption is enabled in the build.
        // Only valid when resistance encryption is off. The encrypted string is unpacked to JSON,
        // and every value the caller passes must agree with it. Any disagreement returns null
        // without calling anything back.
        if (BuildInfo.isResistanceEncrypted()) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        String tMac = "";
        int tCategory = 0;
        int tUserScaleFlag = 0;
        QNScaleStoreData storeData = new QNScaleStoreData();
        // A null result means the packed string could not be unpacked, and nothing is computed.
        String result = YLPacker.unpack(data);
        if (result == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            // The packed data must agree with the values passed in
            JSONObject jsonObject = new JSONObject(result);
            // A missing model_id, weight, measure_time or resistance key throws JSONException, and
            // the method then returns null.
            String hModel_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            // A missing heart_rate reads as 0, so the caller must then pass 0 as heartRate.
            // heart_rate defaults to 0 when absent, so a caller heart rate of 0 matches a payload
            // without one.
            int hHeartRate = jsonObject.optInt("heart_rate");
            // mac, category and user_scale_flag are optional and default to "", 0 and 0.
            if (jsonObject.has("mac")) {
                tMac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                tCategory = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                tUserScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Weight may differ from the packed value by at most 0.5. For example, 60.0 against
            // 60.4 passes and against 60.6 fails.
            // Weight may differ by at most 0.5: 70.0 against 70.5 passes, and against 70.6 fails.
            if (Math.abs(hWeight - weight) > 0.5d) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String tMeaureTime;
            // The packed time decides the format. A string value is compared with measureDate
            // formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone. Any other value is
            // compared with whole epoch seconds, so 5000999 ms becomes "5000". The comparison
            // ignores case.
            // measure_time may be a formatted string or epoch seconds, and the caller's time is
            // rendered the same way before comparing. The string form uses the default time zone.
            // The numeric form drops milliseconds, so 12,999 ms becomes "12".
            if (hMeaureTime instanceof String) {
                tMeaureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureDate);
            } else {
                tMeaureTime = String.valueOf(measureDate.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(tMeaureTime)) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "上传时间不一致,measureTime=" + tMeaureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            } else if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelId)) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modelId);
                return null;
            } else if (hHeartRate != heartRate) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            } else if (Math.abs(resistance - hResistance50) > 0.5d || Math.abs(secretResistance - hResistance500) > 0.5d) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致,secResistance=" + secretResistance + ",hResistance_500=" + hResistance500);
                return null;
            } else {
                // The device is rebuilt from the caller's modelId and the payload's MAC, which stays
                // empty when the payload has none.
                QNBleDevice qnBleDevice = new QNBleDevice().buildWithModel(modelId, tMac);
                storeData.setUser(user);
                storeData.setWeight(weight);
                // Both inner values come from the two raw resistances. For example, resistance 500
                // and secretResistance 600 give 600*3 - 500*1.5 = 1050 here and 500*1.5 - 600 =
                // 150 on the next line. Each result is rounded half up to an int through its
                // decimal string, so an odd resistance such as 501 gives 751.5 - 600 = 151.5,
                // stored as 152.
                storeData.setInnerResistance50(new BigDecimal(String.valueOf(secretResistance * 3 - resistance * 1.5)).setScale(0, RoundingMode.HALF_UP).intValue());
                storeData.setInnerResistance500(new BigDecimal(String.valueOf(resistance * 1.5 - secretResistance)).setScale(0, RoundingMode.HALF_UP).intValue());
                storeData.setHeartRate(heartRate);
                storeData.setScaleCategory(tCategory);
                storeData.setMeasureTime(measureDate);
                storeData.setUserScaleFlag(tUserScaleFlag);
                storeData.setDevice(qnBleDevice);
                return storeData.generateScaleData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }


    /**
     * 获取系统蓝牙状态
     */
    @SuppressLint({"MissingPermission"})
    public int getCurSystemBleState() {
        // Returns an ordinal, so the numbers depend on QNBLEState's declaration order; reordering
        // the enum changes what callers receive. Any exception while reading the adapter gives
        // Unknown.
        if (!BleUtils.isSupportBLE(this.context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (BleUtils.hasBlePermission(this.context)) {
            try {
                // 只读取状态，不改变蓝牙开关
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

    /**
     * 连接厨房秤
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Requires setKitchenDataListener first.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--callback==null");
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--" + lastStatus.getMsg());
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (this.kitchenEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (checkBle(callback)) {
            this.kitchenDevice = device;
            this.kitchenEventReceiver.setDevice(device);
            BleScale bleScale = new BleScale();
            bleScale.setMac(device.getMac());
            // Kitchen devices always connect with category 101, whatever the device reports.
            // Category 101 is used whichever kitchen scan type built the device.
            bleScale.setScaleCategory(101);
            ScaleFoodietManager.getInstance(this.context).startConnect(bleScale);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
        }
    }

    /**
     * 向体重测量仪发送切换用户信息
     * 连接设备后才能切换
     * 用户管理切换用户
     *
     * @param user     用户信息,包括身高，性别，年龄，user id
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // With no connected device, the user is not read at all and the failure is reported as
        // ERROR_DEVICE_TYPE.
        // user must be non-null. The algorithm follows the connectUserScaleDevice precedence.
        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        BleUser bleUser = user.convertToBleUser(user, connectedDevice.isUserScale());
        //算法处理
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        // 0 和 10 使用设备自身的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = connectedDevice.getDeviceAlgorithm();
        }
        // The override order matters: a valid selfhood replaces the matched algorithm, and a
        // device algorithm of 1 replaces both. Swapping these two lines would let selfhood win
        // over the device.
        algorithm = user.isSelfhoodValid() ? user.getSelfhood() : algorithm;
        algorithm = connectedDevice.getDeviceAlgorithm() == 1 ? 1 : algorithm;

        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "切换到用户 " + user);
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--DecoderDeviceType:" + connectedDevice.getDecoderDeviceType());
        // The conversion must run after the overrides above, and it also depends on the athlete
        // type carried in bleUser.
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        //八电极算法
        if (connectedDevice.isSupportEightElectrodes()) {
            // This runs after the conversion, so eight-electrode devices always send 7 whatever
            // was matched.
            bleUser.setAlgorithm(7);
        }

        // Always goes through the VA service, whatever the connected subtype.
        boolean result = ScaleVAManagerService.getInstance(context).switchUser(bleUser);

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 删除用户管理秤中的用户
     * 删除秤端用户数据
     *
     * @param userIds  待删除的用户id列表
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void deleteScaleUsers(List<Integer> userIds, QNResultCallback callback) {
        boolean result = false;
        if (connectedDevice != null) {
            // Routing is by decoder device type. Unlisted types, like a missing device, leave
            // result false and report ERROR_DEVICE_TYPE.
            switch (connectedDevice.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    result = ScaleVAManagerService.getInstance(context).deleteUser(userIds);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(context, userIds);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(context, userIds);
                    break;
                default:
                    break;
            }
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 更新用户管理秤的识别体重
     * Needs both a current user and a connected device. A false result from the service is
     * reported as ERROR_DEVICE_TYPE.
     *
     * @param weight   体重
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // A current user is required even though the weight update itself does not use it.
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }


        //同时支持va,new_wsp和old_wsp
        boolean result = false;
        // The first matching scale kind wins, checked in the order VA, old WSP, new WSP. Any other
        // kind reports ERROR_DEVICE_TYPE.
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (connectedDevice.isOldWspScale()) {
            result = ScaleWspBleService.identifyWeight(context, weight);
        } else if (connectedDevice.isNewWspScale()) {
            result = ScaleNewWspService.identifyWeight(context, weight);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }

    }

    /**
     * 设置体脂测量开关。
     * 设置是否开启阻抗测量脂肪
     *
     * @param isCloseFat 体脂开关
     * @param isSaveData 是否保存数据
     */
    public void setFatMeasurementSwitch(boolean isCloseFat, boolean isSaveData, QNResultCallback callback) {
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        boolean result = false;
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isCloseFat, isSaveData);
        } else if (connectedDevice.isOldWspScale()) {
            result = ScaleWspBleService.setFatMeasurementSwitch(context, isCloseFat, isSaveData);
        } else if (connectedDevice.isNewWspScale()) {
            // 新WSP秤不支持
        } else if (connectedDevice.isNormalPregnantScale()) {
            // Only isCloseFat reaches this service, so isSaveData has no effect for this scale
            // kind. The new WSP branch above leaves result false.
            result = ScaleBleService.setMeasureFatMode(context, isCloseFat);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 设置准孕妈开关。仅支持VA秤
     * 宝宝模式开关
     *
     * @param openBaby 开关
     */
    public void setBabyCarryingModelSwitch(boolean openBaby, QNResultCallback callback) {
        // VA scales only; every other case reports ERROR_DEVICE_TYPE.
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        boolean result = false;
        // Only VA scales are handled. Every other kind reports ERROR_DEVICE_TYPE.
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(openBaby);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * wsp 双模称 恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Only the older WSP service handles the reset; false from it is reported as
        // ERROR_DEVICE_TYPE.
        boolean success = ScaleWspBleService.reset(this.context);
        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        // Any failed reset is reported as ERROR_DEVICE_TYPE.
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 应用ota升级包到设备
     *
     * @param data     升级包数据
     * @param callback 结果回调
     */
    public void applyOta(byte[] data, QNResultCallback callback) {
        // OTA requires both a current user and a connected device, and only VA scales accept the
        // package.
        if (currentUser == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支2");
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支2");
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支1");
        boolean result = false;
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
     * 设置是否忽略广播中的数据
     * 是否需要忽略广播
     *
     * @param ignore 是否忽略
     */
    public void setIgnoreAdvertise(boolean ignore) {
        // This is a static setting in BleUtils, so it applies to all instances.
        BleUtils.setIgnoreAdvertise(ignore);
    }

    /**
     * 读取授权设备信息列表
     * 授权过设备信息list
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

        // Keys are internal model names mapped to model names, plus update_time_stamp. A repeated
        // internal model keeps its last entry.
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
     * Null clears and unregisters. A non-null listener replaces the current one, with no need to
     * pass null first to swap listeners.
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
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                rulerReceiver.setListener(tapeListener);
                rulerReceiver.register(context);
                rulerListener = tapeListener;
            } else {
                rulerReceiver.setListener(tapeListener);
                rulerListener = tapeListener;
            }
        }
    }

    /**
     * 连接卷尺
     * 连接围度尺设备
     *
     * @param rulerDevice 卷尺参数
     * @param callback    成功或失败的回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {

        // A ruler listener must be set before connecting. On this failure the stored rulerDevice
        // is left unchanged.
        // Requires setBleRulerListener. There is no init check, and the tape user carries an empty
        // user id.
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
        //蓝牙连接服务开启
        TapeBleService.start(context, tapeUser);
        // OK here only means TapeBleService.start was called. It does not wait for the connection.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.27.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 断开卷尺
     *
     * @param rulerDevice 卷尺参数
     * @param callback    成功或失败的回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Only the MAC of rulerDevice is used for disconnecting.
        // Goes through disconnectDevice(String), so it needs a successful init and matches the
        // ruler by MAC.
        disconnectDevice(rulerDevice.getMac(), callback);
    }


    /**
     * 校验阻抗后根据hmac重新生成测量数据
     * 重新生成ScaleData
     *
     * @param user              用户信息
     * @param resistance50      50阻抗值
     * @param resistance500     500阻抗值
     * @param hmac              hmac
     * @param paramErrorHandler 错误回调
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance50, int resistance500, String hmac,
                                            QNResultCallback paramErrorHandler) {
        // This method works only when resistance encryption is enabled. Otherwise it reports
        // SHOULD_ENABLE_RES_ENCRYPT and returns null.
        if (!BuildInfo.isResistanceEncryptEnabled()) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkStatus = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();

        // A null unpack result means the hmac cannot be used, and it is reported as
        // INVALIDATE_HMAC before any JSON parsing.
        String mHmac = YLPacker.unpack(hmac);
        if (mHmac == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "hmac 不合法，无法进行解析");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        try {
            JSONObject json = new JSONObject(mHmac);
            // model_id, weight, measure_time, resistance_50 and resistance_500 are required, and a
            // missing one throws inside the try, which reports INVALIDATE_HMAC. heart_rate
            // defaults to 0, mac to "", category to 0 and user_scale_flag to 0.
            String model_id = json.getString("model_id");
            double weight = json.getDouble("weight");
            final Object obj = json.get("measure_time");
            int rM50 = json.getInt("resistance_50");
            int rM500 = json.getInt("resistance_500");
            int hr = json.optInt("heart_rate");
            String mac = "";
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            int category = 0;
            if (json.has("category")) {
                category = json.getInt("category");
            }

            int isUserScale = 0;
            if (json.has("user_scale_flag")) {
                isUserScale = QNUtils.getIntMaybeBoolean(json, "user_scale_flag");
            }

            // The string form is parsed in the default time zone. The numeric form is epoch
            // seconds, so 12 becomes 12,000 ms.
            Date measureTime;
            // measure_time is either a "yyyy-MM-dd HH:mm:ss" string, parsed in the device's
            // default time zone, or a number of seconds. For example, 60 becomes 60000 ms.
            if (obj instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) obj);
            } else {

                measureTime = new Date(Long.valueOf(obj.toString()) * 1000);
            }
            if (TextUtils.isEmpty(model_id)) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "设备型号为空");
                CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            // 校验阻抗加密
            BleScaleData scaleData = new BleScaleData();

            // A zero from calcCalibrationPublicResistance for either resistance is treated as a
            // validation failure and reported as DATA_VALIDATION_FAILED.
            // A calibration result of 0 for either resistance rejects the data before decryption.
            if ((0 == scaleData.calcCalibrationPublicResistance(weight, resistance50))
                    || (0 == scaleData.calcCalibrationPublicResistance(weight, resistance500))) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "校验失败");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }

            double resM50 = scaleData.calcDecryptPublicResistance(weight, resistance50);
            double resM500 = scaleData.calcDecryptPublicResistance(weight, resistance500);

            // Each decrypted resistance must match the value stored in the hmac within 0.5. For
            // example, with rM50 = 500, a resM50 of 500.4 passes and 500.6 fails.
            // Decrypted values must lie within 0.5 of the payload's integer resistances.
            if ((Math.abs(resM50 - rM50) > 0.5) || (Math.abs(resM500 - rM500) > 0.5)) {
                QNLogger.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }

            // The stored data takes rM50 and rM500 from the hmac. The caller's resistance50 and
            // resistance500 are only used to validate them.
            QNBleDevice device = new QNBleDevice().createByModelId(model_id, mac);
            scaleStoreData.setUser(user);
            scaleStoreData.setWeight(weight);
            scaleStoreData.setInnerResistance50(rM50);
            scaleStoreData.setInnerResistance500(rM500);
            scaleStoreData.setHeartRate(hr);
            scaleStoreData.setCategory(category);
            scaleStoreData.setMeasureTime(measureTime);
            scaleStoreData.setUserScaleFlag(isUserScale);
            scaleStoreData.setBleDevice(device);
            CheckStatus checkStatus = CheckStatus.OK;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return scaleStoreData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "解析hmac出错");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * 根据hmac计算测量数据
     *
     * @param mUser   用户信息
     * @param hmac    当前阻抗状态的hmac
     * @param lHmac   上一次称重的阻抗状态的hmac
     */
    public QNScaleData calculateScaleDataByHmac(QNUser mUser, String hmac, String lHmac) {
        // No callback is used here. Every failure, including any exception while unpacking or
        // parsing, ends in a null return.
        try {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入user " + mUser);
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入hmac " + hmac);
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入lastHmac " + lHmac);
            QNBleDevice qMDevice = DataParser.parseDevice(hmac);
            BleUser bleuser = DataParser.toBleUser(mUser, Boolean.valueOf(qMDevice.isUserScale()));
            int scaleDataMethod = DataParser.getScaleMethod(mUser, qMDevice);
            JSONObject object = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required, and any value other than 1 selects the four-electrode path.
            int isEightEle = object.getInt("eight_flag") == 1 ? 1 : 0;
            double weight = object.getDouble("weight");
            final Object obj = object.get("measure_time");
            Date measureTime;
            if (obj instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) obj);
            } else {
                measureTime = new Date(Long.valueOf(obj.toString()) * 1000);
            }
            int resM50 = object.getInt("resistance_50");
            int resM500 = object.getInt("resistance_500");
            int hr = object.optInt("heart_rate");
            // stature is optional: optDouble gives NaN when it is absent, and NaN > 0 is false, so
            // the four-electrode branch then falls back to the user's own height.
            double height = object.optDouble("stature");
            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setResistance50(resM50);
            scaleData.setResistance500(resM500);

            // The true resistances are set equal to the raw values from the hmac.
            scaleData.setTrueResistance50(resM50);
            scaleData.setTrueResistance500(resM500);
            scaleData.setHeartRate(hr);
            scaleData.setMethod(scaleDataMethod);
            scaleData.setHeight(height);
            scaleData.setMac(qMDevice.getMac());
            scaleData.setMeasureTime(measureTime);

            if (isEightEle != 0) {//8电极情况

                // A previous hmac is optional. When one is given, it must also be eight-electrode
                // (eight_flag 1) and must carry "method", or the result is null.
                if (!TextUtils.isEmpty(lHmac)) {
                    JSONObject lastObj = new JSONObject(YLPacker.unpack(lHmac));
                    int eightele = lastObj.optInt("eight_flag");
                    if (eightele != 1) {
                        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    if (!lastObj.has("method")) {
                        QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }

                // This replaces the method derived from the user and device, which was set above,
                // for the eight-electrode path only.
                scaleData.setMethod(7);
                // isV2 is 1 for devices without wifi support and 0 for devices with it.
                int isV2 = qMDevice.isSupportWifi() ? 0 : 1;
                Pair<EightResistanceData, EightResistanceData> pair = DataParser.parseEightResistance(hmac, lHmac);
                EightResistanceData cur = pair.first;
                EightResistanceData last = pair.second;
                scaleData.calcSpecialtyBodyDataFit(isV2,
                        bleuser.getHeight(), bleuser.getGender(), bleuser.calcAge(),
                        cur.getWeight(), cur.getResistanceRH20(), cur.getResistanceLH20(), cur.getResistanceT20(), cur.getResistanceRF20(), cur.getResistanceLF20(),
                        cur.getResistanceRH100(), cur.getResistanceLH100(), cur.getResistanceT100(), cur.getResistanceRF100(), cur.getResistanceLF100(),
                        last.getWeight(), last.getResistanceRH20(), last.getResistanceLH20(), last.getResistanceT20(), last.getResistanceRF20(), last.getResistanceLF20(),
                        last.getResistanceRH100(), last.getResistanceLH100(), last.getResistanceT100(), last.getResistanceRF100(), last.getResistanceLF100(), 0, cur.getTimestamp(), last.getTimestamp());
                QNScaleData data = new QNScaleData();
                // The fallback lists LH, RH, LF, RF, T at 20 and then at 100, followed by weight:
                // 11 comma-separated values. Left comes before right here, the opposite of the
                // argument order above.
                String origin_resistances = object.has("origin_resistances") ? object.getString("origin_resistances") :
                        (cur.getResistanceLH20() + "," + cur.getResistanceRH20() + "," + cur.getResistanceLF20() + "," + cur.getResistanceRF20()
                                + "," + cur.getResistanceT20() + "," + cur.getResistanceLH100() + "," + cur.getResistanceRH100() + "," + cur.getResistanceLF100()
                                + "," + cur.getResistanceRF100() + "," + cur.getResistanceT100() + "," + cur.getWeight());
                data.setCur_origin_resistances(origin_resistances);
                data.convertData(qMDevice, scaleData, mUser);
                return data;
            } else { //四电极情况
                // Any non-null lHmac is rejected here, even an empty string, while the
                // eight-electrode branch treats an empty lHmac the same as a missing one.
                if (lHmac != null) {
                    QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // The hmac stature replaces the user's height only for the duration of init and is
                // put back right after. It is cast to int, so 170.6 becomes 170. When the hmac
                // carries bmi, that value overwrites the one init computed.
                if (height > 0) {// 临时使用hmac中的身高计算
                    double userHeight = bleuser.getHeight();
                    bleuser.setHeight((int) height);
                    scaleData.init(scaleDataMethod, bleuser, 0);
                    bleuser.setHeight((int) userHeight);
                    if (object.has("bmi")) {
                        scaleData.setBmi(object.optDouble("bmi"));
                    }
                } else {
                    scaleData.init(scaleDataMethod, bleuser, 0);
                }
                QNScaleData data = new QNScaleData();
                data.convertData(qMDevice, scaleData, mUser);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac出错" + e);
        }

        return null;
    }
}
