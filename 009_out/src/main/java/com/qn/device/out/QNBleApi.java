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

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.device.internal.config.ConfigManager;
import sdk.device.internal.config.UnitConverter;
import sdk.device.internal.receiver.BleStateReceiver;
import sdk.device.internal.receiver.ConnectionReceiver;
import sdk.device.internal.receiver.DiscoveryReceiver;
import sdk.device.internal.receiver.RulerReceiver;
import sdk.device.internal.util.AlgorithmUtils;
import sdk.device.internal.util.DateUtils;
import sdk.device.internal.util.FileDataManager;
import sdk.device.internal.util.FileDataParser;
import sdk.device.internal.util.FileDataRequest;
import sdk.device.internal.util.FileUtils;
import sdk.device.internal.util.LocationUtils;
import sdk.device.internal.util.LogUtils;
import sdk.device.internal.util.PreferenceStore;
import sdk.device.internal.util.ScanChecker;
import sdk.device.internal.util.WeakAsyncTask;
import sdk.device.internal.util.WeightUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 bluetooth api
 */
public class QNBleApi implements QNUnit {

    private static final String LOG_TAG = "QNBleApi-qnsdkX-2.16.0";

    /**
     * Result of the most recent check, shared by every method. Most methods write it before
     * calling back, while setNotificationInfo and stopBleDeviceDiscovery report it as it stands.
     * It starts as ERROR_NOT_INIT_SDK.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Scan id passed to BleScanService for every scan this class starts.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private final Context appContext;
    private final UiHandler uiHandler;
    private String appId;
    private String notificationTitle = "";
    private String notificationContent = "";
    private QNBleDevice connectedDevice;
    private QNBleRulerDevice rulerDevice;
    private WSPWiFIInfo wifiInfo;
    /**
     * Checked before a Wi-Fi registration request; the same list is handed to WiFiRegisterTask.
     */
    private final List<String> registeredMacs = new ArrayList<>();
    /**
     * Package names from the applied file data. An empty list lets any package pass validateAppId.
     */
    final private List<String> packageNames = new ArrayList<>();
    private ScaleEventReceiver scaleReceiver;
    private ScaleDataReceiver dataReceiver;
    private ConnectionReceiver connectionReceiver;
    private OtaReceiver otaReceiver;
    private BleStateReceiver bleStateReceiver;
    private DiscoveryReceiver discoveryReceiver;
    private final PreferenceStore cacheStore;
    private QNUser currentUser;
    /**
     * Becomes true only through a successful check in checkPackageName. Every validation resets it
     * to false first.
     */
    static boolean sdkInitialized;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private RulerReceiver rulerReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private QNResultCallback initCallback;
    private QNBleKitchenDevice kitchenDevice;

    /**
     * Every context kept is the application context, so the singleton never holds an Activity.
     * This is what keeps the StaticFieldLeak suppression valid. A fresh default QNConfig is
     * installed when the instance is created.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        uiHandler = new UiHandler(context.getApplicationContext());
        cacheStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    //------------------------- 实例对象部分 ----------------------------------
    public static QNBleApi getInstance(Context context) {
        // The first call must come from a thread with a Looper. UiHandler's no-argument Handler
        // constructor binds to the calling thread's Looper, and the delayed disconnect callbacks
        // later run on that thread.
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Lazy holder for the singleton. The context passed to the first getInstance call is the one
     * kept.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private void registerConnectionReceivers() {
        connectionReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, filter);
        bleStateReceiver = new BleStateReceiver();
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
            LogUtils.e(LOG_TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Line breaks are stripped and the text trimmed, so a file wrapped over several lines
        // decodes the same as one line.
        String fileData = FileUtils.readFile(appContext, filePath).replaceAll("\\n", "").trim();
        LogUtils.e(LOG_TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            LogUtils.e(LOG_TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileData.isEmpty()) {
            LogUtils.e(LOG_TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;

        }
        decodeFileData(fileData, isLocal, callback);
    }

    /**
     * Unpacks and parses the file, checks appId (ignoring case) and package name, then applies the
     * data. Every early failure reports through callback and leaves FileDataManager unchanged.
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback callback) {
        String data = YLPacker.unpack(fileData);
        FileData fileDataModel = FileDataParser.parse(data);
        if (fileDataModel == null) {
            LogUtils.e(LOG_TAG, "decodeFileData--解析出来的数据异常：" + data);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        LogUtils.d(LOG_TAG, "decodeFileData--fileData：" + fileDataModel);
        // A cached copy is not applied when its update timestamp is older than the data already
        // applied or when it was issued for another appId. In that case the SDK is validated
        // against the data FileDataManager already holds.
        if (isLocal && (FileDataManager.updateTimeStamp > fileDataModel.getUpdateTimeStamp() || !FileDataManager.appId.equals(fileDataModel.getAppId()))) {
            checkPackageName(callback);
            return;
        }
        if (!appId.equalsIgnoreCase(fileDataModel.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Package names arrive as one comma-separated string, and this is a plain substring test
        // on it. validateAppId later matches each split entry exactly.
        if (!TextUtils.isEmpty(fileDataModel.getPackageNameArray()) && !fileDataModel.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        FileDataManager.setFileData(fileDataModel);
        // Only a file read from the caller's path with server type 0 triggers the online refresh.
        // Every other server type, and every reload of the cached copy, stays offline.
        boolean haveNet = fileDataModel.getServerType() == 0 && !isLocal;
        // Rebuilt from each applied file. An empty array string leaves the list empty, which
        // validateAppId treats as "any package".
        packageNames.clear();
        if (!TextUtils.isEmpty(fileDataModel.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileDataModel.getPackageNameArray().split(",")));
        }
        // The file just applied is validated before the network request is made. The server copy
        // then goes through requestFirstData and loadFirstDataFile like any cached file.
        if (haveNet) {
            LogUtils.i("decodeFileData--联网检查配置文件合法性");
            checkPackageName(callback);
            requestFirstData(appId, callback);
        } else {
            checkPackageName(callback);
            LogUtils.i("decodeFileData--离线检查配置文件合法性");
        }

    }

    /**
     * This is the only place sdkInitialized becomes true. Each successful check also resets the
     * scan configuration to a default build.
     */
    private void checkPackageName(QNResultCallback callback) {
        validateAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            LogUtils.i(LOG_TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            LogUtils.e(LOG_TAG, "包名校验失败：" + lastStatus.getMsg());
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
            LogUtils.d(LOG_TAG, "请求结果:", reqResultInfo);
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
                LogUtils.e(LOG_TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The timestamp is stored before the file write. Even when the write below fails, the
            // next init within 30 minutes goes straight to the local file.
            cacheStore.putLong(appId, System.currentTimeMillis());
            boolean isStoreSuccess = FileUtils.writeLocalFile(appContext, result);
            if (!isStoreSuccess) {
                LogUtils.e(LOG_TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            // isLocal true sends decodeFileData down its offline branch, so reloading the cached
            // copy never calls requestFirstData again and the cycle ends.
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "请求异常" + e.getLocalizedMessage());
            boolean hasLocalFile = FileUtils.hasLocalFile(appContext);
            // When no local copy was ever written, validation runs on whatever FileDataManager
            // already holds from the caller's file.
            if (!hasLocalFile) {
                LogUtils.e(LOG_TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e);
                checkPackageName(callback);
                return;
            }
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);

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
            LogUtils.i(LOG_TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext, "00:00:00:00:00:00",
                    "0000", UnitTransform.bleToBroadcast(config.getUnit()));//发送广播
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

    //----------------------- Public API ------------------------------//

    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Checks run in order: callback, appId, path, BLE support. The file work then runs in
        // InitTask's doInBackground, so the result callback arrives off the calling thread and
        // after this method returns.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e(LOG_TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            LogUtils.e(LOG_TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        // BleScaleData reads the app id from this static, and only this overload sets it.
        BleScaleData.NOW_APP_ID = appId;
        InitTask task = null;

        try {
            initCallback = callback;
            task = new InitTask(this);
            task.execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "读取文件数据异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs whether or not the task started. setBleConnectionChangeListener and
        // setBleStateListener attach listeners to the receivers registered here.
        registerConnectionReceivers();
    }

    /**
     * Holds QNBleApi through WeakAsyncTask. initCallback is read in the background and cleared
     * once the task finishes.
     */
    private static class InitTask extends WeakAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi param) {
            super(param);
        }

        @Override
        protected void onPreExecute(QNBleApi param) {

        }

        @Override
        protected Void doInBackground(QNBleApi param, String... params) {
            String fileLocation = params[0];
            // An empty path or a cleared callback ends the task without reporting anything.
            if (!TextUtils.isEmpty(fileLocation) && param.initCallback != null) {
                param.loadFirstDataFile(params[0], false, param.initCallback);
            } else {
                LogUtils.e("QNAsyncTask", "doInBackground中数据异常:" + fileLocation);
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi param, Void o) {
            param.initCallback = null;
        }
    }

    /**
     * Same as the path overload. File(URI) accepts only an absolute, hierarchical file: URI;
     * anything else throws IllegalArgumentException, which is reported as ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e(LOG_TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e(LOG_TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            LogUtils.e(LOG_TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {

            String file = new File(uri).getAbsolutePath();
            initCallback = callback;
            InitTask task = new InitTask(this);
            task.execute(file);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.e(LOG_TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            LogUtils.i(LOG_TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        LogUtils.i(LOG_TAG, "setKitchenDataListener--设置蓝牙数据监听");
        kitchenReceiver = new KitchenDataReceiver(listener);
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, filter);
    }

    /**
     * Synchronous variant. The encoded content is passed in directly, so there is no file read, no
     * server refresh and no background task. The callback fires before this method returns.
     */
    public void initSdk(String appId, String fileJsonContent, boolean isDebug, QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e(LOG_TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e(LOG_TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileJsonContent)) {
            LogUtils.e(LOG_TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        initCallback = callback;
        //解密
        String fileData = fileJsonContent.replaceAll("\\n", "").trim();
        String data = YLPacker.unpack(fileData);
        LogUtils.e(LOG_TAG, "decodeFileData：" + data);
        FileData fileDataModel = FileDataParser.parse(data);
        if (fileDataModel == null) {
            LogUtils.e(LOG_TAG, "decodeFileData--解析出来的数据异常：" + data);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!this.appId.equalsIgnoreCase(fileDataModel.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            LogUtils.e(LOG_TAG, "decodeFileData--APPID异常：" + fileDataModel.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileDataModel.getPackageNameArray()) && !fileDataModel.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            LogUtils.e(LOG_TAG, "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        FileDataManager.setFileData(fileDataModel);
        checkPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * Requires a successful init and a discovery listener. The callback only says whether scanning
     * started; found devices arrive through the discovery receiver.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e(LOG_TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e(LOG_TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBleEnvironment(callback)) {
            LogUtils.e(LOG_TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // checkGPS holds isNotCheckGPS, so true means location checks are skipped. Android 12 mode
        // forces it to true.
        boolean checkGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            checkGPS = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedBroadcast(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            checkGPS = true;
        }
        BleScanService.startScan(appContext, SCAN_ID, checkGPS);
        LogUtils.i(LOG_TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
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
            LogUtils.e(LOG_TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "checkBle--没有开启蓝牙");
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
                LogUtils.e(LOG_TAG, "checkBle--没有定位权限");
                return false;
            }
            if (BleUtils.isLocationOpen(appContext)) {
                return true;
            }
            LogUtils.i(LOG_TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            return true;
        }
        return true;

    }

    /**
     * Null stops the scan and unregisters the receiver. The stored listener stays, but the null
     * receiver makes startBleDeviceDiscovery fail.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            LogUtils.i(LOG_TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The replaced receiver was unregistered above, so events are not delivered twice.
        this.discoveryListener = discoveryListener;
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, uiHandler, appContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
        LogUtils.i(LOG_TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Null clears and unregisters. A non-null listener takes effect only when no receiver exists;
     * pass null first to swap listeners.
     */
    public void setBleRulerListener(QNBleRulerListener rulerListener) {
        if (rulerListener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener(null);
                rulerReceiver.unregister(appContext);
                rulerReceiver = null;
            }
            return;
        }
        if (rulerReceiver == null) {
            rulerReceiver = new RulerReceiver();
            rulerReceiver.setListener(rulerListener);
            rulerReceiver.register(appContext);
        }
    }

    /**
     * Reports lastStatus as it stands rather than a fresh status.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        LogUtils.i(LOG_TAG, "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }
        // 是广播秤时需要单独处理
        if (connectedDevice != null && discoveryListener != null && (connectedDevice.getDeviceType() == 124
                || connectedDevice.getDeviceType() == 121
                || connectedDevice.getDeviceType() == 120
                || connectedDevice.getDeviceType() == 123
        )
        ) {
            // For a connected device of type 120, 121, 123 or 124, the scan is left running and
            // only the listener receives onStopScan. The enhanced broadcast above is still
            // stopped.
            discoveryListener.onStopScan();
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.i(LOG_TAG, "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            LogUtils.i(LOG_TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            LogUtils.i(LOG_TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Runs the checks, resolves units and algorithm, then starts the service that matches the
     * device type. OK means the service was started, not that the scale is connected; connection
     * progress arrives through the connection receiver.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.i(LOG_TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e(LOG_TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e(LOG_TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A missing user is replaced by a fixed default: height 170, male, born 30 years before
        // now, no shape, goal, index or secret.
        if (qnUser == null) {
            LogUtils.e(LOG_TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.build("123456789", 170, "male",
                    calendar.getTime(), 0, UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE, 0.0,
                    0, 0, null);
            LogUtils.e(LOG_TAG, "构建用户:" + qnUser);
        }

        // setDataListener must come first, because it creates both receivers checked here.
        if (dataReceiver == null) {
            LogUtils.e(LOG_TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            LogUtils.e(LOG_TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        boolean checkBleEnv = checkBleEnvironment(callback);
        if (!checkBleEnv) {
            return;
        }
        // toBleUser returns null for an unusable gender. This check runs before the device and
        // user fields are replaced.
        BleUser user = qnUser.toBleUser(qnUser, device.isUserScale());
        if (user == null) {
            LogUtils.e("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here on the previous device and user are replaced, even when the algorithm check
        // below rejects the call.
        connectedDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }


        //蓝牙连接服务开始
        //设置体重单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // A missing config maps as unit 0.
        int weightUnitType = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(weightUnitType);
        if (config != null) {
            // Height unit 0 maps to 1 and 1 maps to 2 in the scale config. Any other value leaves
            // the stored height unit as it was.
            if (config.getHeightUnit() == 0) {
                bleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleConfig.setHeightUnit(2);
            }

        }
        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleScale = new BleScale();
        // Algorithm precedence, lowest to highest: the shape/goal match, then the device default
        // when the match is 0 or 10, then the user's valid selfhood, then a device default of 1,
        // which overrides everything. Example: match 10, default 3 and valid selfhood 5 give 5;
        // with default 1 they give 1. A match of -1 rejects the call before any of this.
        int algorithm = AlgorithmUtils.matchAlgorithm(
                qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 ||
                algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.d(LOG_TAG, "传入的用户信息 " + qnUser);
        LogUtils.d(LOG_TAG, "fmf: " + FileDataManager.fmf);
        LogUtils.d(LOG_TAG, "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        LogUtils.d(LOG_TAG, "connectDevice--秤类型:" + device.getDeviceType());
        LogUtils.d(LOG_TAG, "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());

        // The category is first chosen by transport: broadcast type 120 gives 121 when adaptive
        // and 120 otherwise, one-to-one gives 124, and any other device gives 130 with Wi-Fi or
        // 100 without. The type 140, 160 and generic branches below replace it with the decoder
        // device type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) { // 广播秤
            if (device.isAdaptiveBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else {
            if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }

        // Broadcast type 120 and one-to-one devices go to ScaleBroadcastService in the else
        // branch; every other device connects through a BLE service.
        if (device.getDeviceType() != 120 && !device.getOneToOne()) {
            if (device.getDeviceType() == 140) {
                QNWiFiConfig wiFiConfig;
                // Wi-Fi settings come only from connectDeviceSetWiFi. The OTA URL and encryption
                // key come from a default QNUserScaleConfig.
                if (connectionReceiver != null && (wiFiConfig = connectionReceiver.getWiFiConfig()) != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo info = new WSPWiFIInfo();
                    info.setWifiName(wiFiConfig.getSsid());
                    info.setWifiPassword(wiFiConfig.getPwd());
                    info.setServerUrl(wiFiConfig.getServeUrl());
                    info.setFotaUrl(userScaleConfig.getOtaUrl());
                    info.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(info);
                }
                bleScale.setScaleCategory(device.getDecoderDeviceType());
                bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
                // The WSP algorithm is derived first; an eight-electrode device then replaces it
                // with 7.
                user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithm));
                user.setNeedSyncUserInfo(true);
                // connectDevice always runs these devices in visitor mode with a user sync.
                // Registered slots go through connectUserScaleDevice or connectWspDevice.
                user.setVisitorMode(true);
                bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
                if (device.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    user.setAlgorithm(7);
                }
                if (device.isVaScale()) {
                    //设置信阻开关
                    bleScale.setSupportVisitorResistanceAdjust(true);
                    //修改体龄显示
                    user.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                    bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                    bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                    //蜂鸣器
                    bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, user);
                    LogUtils.i(LOG_TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
                } else if (device.isOldWspScale()) {
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                    //设置信阻开关
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                    ScaleWspBleService.start(appContext, bleScale, user);
                    LogUtils.i(LOG_TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
                } else if (device.isNewWspScale()) {
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                    //设置信阻开关
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                    ScaleNewWspService.start(appContext, bleScale, user);
                    LogUtils.i(LOG_TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                } else {
                    LogUtils.e(LOG_TAG, "connectDevice--连接不支持的设备!");
                    return;
                }
            } else if (device.isLegacyServiceScale()) {
                try {
                    LogUtils.e(LOG_TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    LogUtils.e(LOG_TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                bleScale.setScaleCategory(device.getDecoderDeviceType());
                HeightScaleBleService.start(appContext, bleScale, user);
                LogUtils.i(LOG_TAG, "connectDevice--开启身高一体机连接服务");
            } else {
                bleScale.setScaleCategory(device.getDecoderDeviceType());
                // Decoder type 127 forces algorithm 7 on both the scale and the user, overriding
                // the precedence above.
                if (device.getDecoderDeviceType() == 127) {
                    bleScale.setAlgorithm(7);
                    user.setAlgorithm(7);
                }
                ScaleBleService.start(appContext, bleScale, user);
                LogUtils.i(LOG_TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            boolean checkGPS = false;
            QNConfig broadConfig = ConfigManager.getInstance().getConfig();
            if (broadConfig != null) {
                checkGPS = broadConfig.isNotCheckGPS();
                if (broadConfig.isEnhanceBleBroadcast()) {
                    sendEnhancedBroadcast(broadConfig);
                }
                // Sets the duration on the config object returned by ConfigManager before the
                // broadcast service starts.
                broadConfig.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                checkGPS = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, user, checkGPS);
            LogUtils.i(LOG_TAG, "connectDevice--开启蓝牙广播秤连接服务");
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.i(LOG_TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * wsp双模秤连接 设置参数
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        // Only type 140 devices are accepted. A null current user is allowed; the BLE user then
        // gets index and key -1, today's birthday, no visitor mode and no sync.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e(LOG_TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (wspConfig == null) {
            LogUtils.e(LOG_TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            // This local shadows the static lastStatus, so the rejection reaches the callback but
            // lastStatus keeps its previous value. The same holds wherever a local CheckStatus is
            // declared in this class.
            CheckStatus lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + lastStatus.getMsg());
            return;
        }

        // Registration and change are exclusive unless visitor mode is set, in which case both
        // flags are ignored.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            LogUtils.e(LOG_TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (dataReceiver == null) {
            LogUtils.e(LOG_TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            LogUtils.e(LOG_TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig qnOTAConfig = wspConfig.getOtaConfig();
        // OTA data needs a receiver registered through setQNBleOTAListener.
        if (qnOTAConfig != null && otaReceiver == null) {
            LogUtils.e(LOG_TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        boolean checkBleEnv = checkBleEnvironment(callback);
        if (!checkBleEnv) {
            return;
        }

        QNUser user = wspConfig.getCurUser();
        BleUser bleTempUser;
        if (user == null) {
            bleTempUser = new BleUser();
            bleTempUser.setVisitorMode(false);
            bleTempUser.setNeedSyncUserInfo(false);
            bleTempUser.setUserIndex(-1);
            bleTempUser.setUserKey(-1);
            bleTempUser.setBirthday(new Date());
            user = new QNUser();
            user.applyBleUser(bleTempUser);
            LogUtils.i(LOG_TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleTempUser = user.toBleUser(user, device.isUserScale());
        }

        // user is non-null on both paths. With no current user, these flags come from the QNUser
        // built from the empty BleUser.
        bleTempUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleTempUser.setHideIndicator(!user.isIndicateDis());
        //增加是否隐藏体重的用户属性
        bleTempUser.setHideWeight(wspConfig.isHideWeight());
        bleTempUser.setCloseHeartRate(wspConfig.isCloseHeartRate());
        bleTempUser.setBleTransfer(wspConfig.isBleTransfer());

        //先验证设置的经纬度合理性，不合理返回错误
        if (device.isSupportBow()) {
            // Coordinates are optional: if either is empty, that is only logged. When both are
            // present, each must pass LocationUtils.isValid and is written back to wspConfig in
            // its formatted form.
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                LogUtils.i(LOG_TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (!LocationUtils.isValid(longitude) || !LocationUtils.isValid(latitude)) {
                LogUtils.e(LOG_TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                wspConfig.setLongitude(LocationUtils.format(longitude));
                wspConfig.setLatitude(LocationUtils.format(latitude));
            }
        }

        connectedDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(connectedDevice);
        }


        //蓝牙连接服务开始
        //设置体重单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // Only the weight unit is set here. The height unit keeps whatever an earlier
        // connectDevice stored.
        int weightUnitType = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(weightUnitType);
        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(
                user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 ||
                algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.d(LOG_TAG, "selfhood:" + user.getSelfhood() + " fmf: " + FileDataManager.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnOTAConfig != null) {
            bleScale.setWspOTAInfo(getOTAInfo(qnOTAConfig));
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        LogUtils.d(LOG_TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        LogUtils.d(LOG_TAG, "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleTempUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleTempUser.getAthleteType(), algorithm));
        LogUtils.d(LOG_TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleTempUser.getAlgorithm());

        // 8电极算法处理
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleTempUser.setAlgorithm(7);
        }

        //设置删除user
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            // getDeleteUsers must not return null. Each index becomes a VisitUser in the shared
            // WspUserDeleteConfig; an empty list leaves whatever was set before.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer deleteIndex : wspConfig.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(deleteIndex);
                deleteUsers.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // Visitor mode wins over regist and change. Registration sends index -1 and needs a secret
        // in [1,9999]. An existing user needs an index in [1,8], and change additionally asks for
        // a user sync. Example: index 9 or secret 0 is rejected.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {
                bleTempUser.setVisitorMode(true);
                bleTempUser.setNeedSyncUserInfo(true);
            } else {
                if (wspConfig.isRegist()) {
                    bleTempUser.setUserIndex(-1);
                    if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                        LogUtils.e(LOG_TAG, "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                        CheckStatus lastStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                } else if (!bleTempUser.isVisitorMode()) {
                    if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                        LogUtils.e(LOG_TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                        CheckStatus lastStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                    if (wspConfig.isChange()) {
                        bleTempUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // The Wi-Fi checks run only when a Wi-Fi config is present; without one, the Wi-Fi info on
        // bleScale is set to null.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {//wifi 配网的时候才检查是否为空
                LogUtils.e(LOG_TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(wspConfig.getDataUrl())) {
                LogUtils.e(LOG_TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // A missing serve URL falls back to dataUrl, written into the caller's Wi-Fi config
            // object.
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(wspConfig.getDataUrl())) {
                LogUtils.i(LOG_TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
            }

            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                LogUtils.e(LOG_TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                LogUtils.e(LOG_TAG, "connectWspDevice-encryption 为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // The key must be exactly 16 characters; 15 or 17 are rejected.
            if (wspConfig.getEncryption().length() != 16) {
                LogUtils.e(LOG_TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Kept in the wifiInfo field as well as on bleScale. Only the SSID is logged.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            // 只记录WiFi名称，不记录密码和密钥
            LogUtils.d(LOG_TAG, "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            LogUtils.d(LOG_TAG, "connectWspDevice-配网信息为空");
        }

        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            //设置信阻开关
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleTempUser);
            LogUtils.i(LOG_TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            //设置信阻开关
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
            ScaleNewWspService.start(appContext, bleScale, bleTempUser);
            LogUtils.i(LOG_TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            LogUtils.e(LOG_TAG, "connectWspDevice--连接不支持的设备!");
            return;
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.i(LOG_TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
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
     * 用户管理秤
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        // Like connectWspDevice, but it also covers VA scales, the registered-user list, the
        // buzzer, the area and the custom measurement flags. Only type 140 devices are accepted.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e(LOG_TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            LogUtils.e(LOG_TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + lastStatus.getMsg());
            return;
        }

        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            LogUtils.e(LOG_TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (dataReceiver == null) {
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig qnOTAConfig = config.getOtaConfig();
        if (qnOTAConfig != null && otaReceiver == null) {
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        boolean checkBleEnv = checkBleEnvironment(callback);
        if (!checkBleEnv) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleTempUser;
        if (user == null) {
            bleTempUser = new BleUser();
            bleTempUser.setVisitorMode(false);
            bleTempUser.setNeedSyncUserInfo(false);
            bleTempUser.setUserIndex(-1);
            bleTempUser.setUserKey(-1);
            bleTempUser.setBirthday(new Date());
            user = new QNUser();
            user.applyBleUser(bleTempUser);
            LogUtils.i(LOG_TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleTempUser = user.toBleUser(user, device.isUserScale());
        }

        connectedDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(connectedDevice);
        }


        //蓝牙连接服务开始
        //设置体重单位
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int weightUnitType = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(weightUnitType);
        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(
                user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 ||
                algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.d(LOG_TAG, "传入的用户信息 " + user);
        LogUtils.d(LOG_TAG, "fmf: " + FileDataManager.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnOTAConfig != null) {
            bleScale.setWspOTAInfo(getOTAInfo(qnOTAConfig));
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        LogUtils.d(LOG_TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        LogUtils.d(LOG_TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());//使用设备类型
        bleTempUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleTempUser.getAthleteType(), algorithm));
        LogUtils.d(LOG_TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleTempUser.getAlgorithm());

        // 8电极算法处理
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleTempUser.setAlgorithm(7);
        }

        //已经匹配列表
        if (config.getUserlist() != null) {
            // Slots 1 to 8 missing from the user list are queued for deletion. Example: users at
            // slots 1 and 3 queue 2, 4, 5, 6, 7 and 8. A list that covers all eight queues an
            // empty list.
            List<Integer> hasMatchUserIndex = new ArrayList<>();
            for (QNUser matchUser : config.getUserlist()) {
                hasMatchUserIndex.add(matchUser.getIndex());
                LogUtils.d(LOG_TAG, "传入当前已注册用户坑位" + matchUser.getIndex());
            }
            //匹配名单
            List<Integer> matchList = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            //未匹配列表
            List<Integer> unMatchId = new ArrayList<>();
            for (Integer index : matchList) {
                if (!hasMatchUserIndex.contains(index)) {
                    unMatchId.add(index);
                }
            }
            //匹配后剩下的就是要删除的坑位
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer deleteIndex : unMatchId) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(deleteIndex);
                deleteUsers.add(deleteUser);
                LogUtils.d(LOG_TAG, "传入当前需删除的用户坑位" + deleteIndex);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        //设置删除user
        if (!config.getDeleteUsers().isEmpty()) {
            // Set after the derived list, so a non-empty getDeleteUsers is the last list handed to
            // WspUserDeleteConfig.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer deleteIndex : config.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(deleteIndex);
                deleteUsers.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleTempUser.setVisitorMode(true);
                bleTempUser.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) {
                    bleTempUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        LogUtils.e(LOG_TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus lastStatus = CheckStatus.ERROR_USER_SECRET;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                } else if (!bleTempUser.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        LogUtils.e(LOG_TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus lastStatus = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                    if (config.isChange()) {
                        bleTempUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {//wifi 配网的时候才检查是否为空
                LogUtils.e(LOG_TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Here the serve URL is required; unlike connectWspDevice, there is no dataUrl
            // fallback.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                LogUtils.e(LOG_TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                LogUtils.e(LOG_TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                LogUtils.e(LOG_TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                LogUtils.e(LOG_TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            // 只记录WiFi名称，不记录密码和密钥
            LogUtils.d(LOG_TAG, "connectUserScaleDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            LogUtils.i(LOG_TAG, "connectUserScaleDevice-配网信息为空");
        }

        //设置阻抗是否加密
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        //支持蜂鸣器
        if (device.isSupportBuzzer()) {
            LogUtils.i(LOG_TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT sends no buzzer setting. CLOSE maps to DISABLE, OPEN to ENABLE, and any
            // other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig scaleConfig = new VaScaleConfig();
                Buzzer mode = Buzzer.NO_SET;
                if (config.getBuzzerMode() == QNBuzzerMode.CLOSE) {
                    mode = Buzzer.DISABLE;
                } else if (config.getBuzzerMode() == QNBuzzerMode.OPEN) {
                    mode = Buzzer.ENABLE;
                }
                scaleConfig.setBuzzerSetting(mode);
                bleTempUser.setVaScaleConfig(scaleConfig);
            }
        }

        if (device.isVaScale()) {
            VaCustomConfig customConfig = new VaCustomConfig();
            customConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            customConfig.setEffectDurable(config.isLongTimeValid());
            customConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleTempUser.setVaCustomConfig(customConfig);
            // Fat grade 1 for the Asia area code, 2 for every other code.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleTempUser.setFatGrade(2);
            } else {
                bleTempUser.setFatGrade(1);
            }
            bleTempUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
            // VA scales always enable visitor resistance adjustment, while WSP scales follow the
            // device flag.
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleTempUser);
            LogUtils.i(LOG_TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else { // wsp
            // WSP scales get the measurement flags but no baby mode.
            WspCustomConfig customConfig = new WspCustomConfig();
            customConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            customConfig.setEffectDurable(config.isLongTimeValid());
            bleTempUser.setWspCustomConfig(customConfig);
            if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                //设置信阻开关
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleTempUser);
                LogUtils.i(LOG_TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                //设置信阻开关
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleTempUser);
                LogUtils.i(LOG_TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                LogUtils.e(LOG_TAG, "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.i(LOG_TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectDevice(@NonNull final QNBleDevice device, @NonNull final QNResultCallback callback) {
        // Needs a successful init. The device's MAC decides which tracked device is stopped.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LogUtils.e(LOG_TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * Checks the kitchen device first, then the ruler, then connectedDevice. The stop is issued at
     * once. The matching field is cleared and OK reported 200 ms later, on the thread UiHandler is
     * bound to.
     */
    private void disconnectByMac(final String mac, final QNResultCallback callback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            LogUtils.i(LOG_TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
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
            LogUtils.i(LOG_TAG, "disconnectDevice--断开围度尺的连接");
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
                LogUtils.e(LOG_TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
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
                LogUtils.i(LOG_TAG, "disconnectDevice方法调用");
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
                LogUtils.e(LOG_TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            }
        }
    }

    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e(LOG_TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * 设置连接状态变化监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Needs a successful init and the receiver created by initSdk. A null listener is ignored
        // and does not clear the current one.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.e(LOG_TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            LogUtils.e(LOG_TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            LogUtils.e(LOG_TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        LogUtils.i(LOG_TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 设置系统蓝牙状态的改变
     */
    public void setBleStateListener(QNBleStateListener bleStateListener) {
        // Unsupported and unauthorized states are sent straight to the listener, and nothing is
        // attached. Null unregisters the system receiver; only another initSdk registers a new
        // one.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.e(LOG_TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            LogUtils.e(LOG_TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (bleStateListener == null) {
            LogUtils.e(LOG_TAG, "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                appContext.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }
        bleStateReceiver.setListener(bleStateListener);
    }

    /**
     * 设置接收由设备端主动上传数据
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Always drops both receivers first, then recreates them bound to the current device and
        // user. Null leaves both removed, after which the connect methods report
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.e(LOG_TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
            scaleReceiver = null;
        }
        if (dataListener == null) {
            LogUtils.i(LOG_TAG, "setDataListener--listener==null");
            return;
        }
        LogUtils.i(LOG_TAG, "setDataListener--设置蓝牙数据监听");
        dataReceiver = new ScaleDataReceiver(connectedDevice, currentUser, dataListener);
        registerDataReceivers();
        LogUtils.i(LOG_TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, currentUser, dataListener);
        registerScaleReceivers();
    }

    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.e(LOG_TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters. connectWspDevice and connectUserScaleDevice need this receiver
        // whenever OTA data is supplied.
        if (otaListener == null) {
            LogUtils.i(LOG_TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        LogUtils.i(LOG_TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        otaReceiver = new OtaReceiver(otaListener);
        IntentFilter otaFilter = new IntentFilter("action_ota_start");
        otaFilter.addAction("action_ota_upgrading");
        otaFilter.addAction("action_ota_completed");
        otaFilter.addAction("action_ota_failed");
        otaFilter.addAction("action_ota_progress");
        otaFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, otaFilter);
    }

    /**
     * Returns a new default when none is stored. That default is not installed, so changes made to
     * it are lost.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }


    //----------------------- Public Tools ------------------------------//

    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        return WeightUtils.convertToString(weight, UnitConverter.toBleUnit(unit));

    }

    public double convertWeight(double weight, int targetUnit) {
        return WeightUtils.convert(weight, UnitConverter.toBleUnit(targetUnit));
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // The shorter overloads fill in athleteType 0, no shape or goal, clothes weight 0.0, index
        // 0 and secret 0.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0,
                0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0,
                0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, userShape,
                userGoal, 0.0,
                0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape,
                userGoal, 0.0,
                0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight,
                0, 0, callback);
    }


    /**
     * @param index         userscale用户存储坑位值，范围[1,8]，0代表未设置。
     * @param secret        wsp用户身份码，[1,9999]为合法值，0为未设置。
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret,
                null, callback);
    }

    /**
     * @param index         userscale用户存储坑位值，范围[1,8]，0代表未设置。
     * @param secret        wsp用户身份码，[1,9999]为合法值，0为未设置。
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Returns null after reporting the first failed check. index and secret are only checked
        // for negatives here; their ranges [1,8] and [1,9999] are enforced when connecting a
        // user-managed scale. Height is not checked.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            LogUtils.e(LOG_TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            LogUtils.e(LOG_TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            LogUtils.e(LOG_TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            LogUtils.e(LOG_TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            LogUtils.e(LOG_TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            LogUtils.e(LOG_TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only a negative age, meaning a birthday in the future, is rejected.
        if (DateUtils.getAge(birthday) < 0) {
            LogUtils.e(LOG_TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // athleteType accepts only 0 or 1.
        if (athleteType != 0 &&
                athleteType != 1) {
            LogUtils.e(LOG_TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (AlgorithmUtils.matchAlgorithm(
                userShape, userGoal) == -1) {
            LogUtils.e(LOG_TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            LogUtils.e(LOG_TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            LogUtils.e(LOG_TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            LogUtils.e(LOG_TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().build(userId, height, gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, index, secret, indicateConfig);
        // The local shadows the static field: success is reported, but lastStatus is not set to
        // OK.
        CheckStatus lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return user;
    }


    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Returns null when the scan record yields no device. Success returns the device without
        // calling back.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            LogUtils.e(LOG_TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            LogUtils.e(LOG_TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice bleDevice = new QNBleDevice().buildFromScan(device, rssi, scanRecord);
        if (bleDevice == null) {
            LogUtils.e(LOG_TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return bleDevice;
    }

    /**
     * flutter复用android的连接
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String modeId, String mac) {
        return new QNBleDevice().buildFromModel(modeId, mac);
    }


    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Accepts only records classified as type 120 or 121. The callback must be non-null.
        if (!sdkInitialized) {
            LogUtils.e(LOG_TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanChecker.isValid(scanResult)) {
            LogUtils.e(LOG_TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleType != 121
                && scaleType != 120) {
            LogUtils.e(LOG_TAG, "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
        broadcastDevice.buildData(appContext, scanResult);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return broadcastDevice;
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanChecker.isValid(scanResult)) {
            LogUtils.e(LOG_TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 both build a kitchen device; they differ only in the flag passed to
        // buildData.
        if (scaleType == 123) {
            QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return kitchenDevice;
        } else if (scaleType == 101) {
            QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return kitchenDevice;
        } else {
            LogUtils.e(LOG_TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is turned away first. Only type 100 with Wi-Fi is registered. A MAC already in
        // registeredMacs reports OK without a request; otherwise the task gets appId, MAC and
        // model id, in that order.
        if (device.getDeviceType() == 140) {
            CheckStatus lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                AsyncTask task = new WiFiRegisterTask(this, callback, registeredMacs);
                task.execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(LOG_TAG, "registerWiFiBleDevice--注册请求异常：" + e);
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }

        } else {
            CheckStatus lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "registerWiFiBleDevice--设备异常，非双模秤：" + lastStatus.getMsg());
        }
    }


    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // device and config must be non-null.
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            CheckStatus lastStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + lastStatus.getMsg());
            return;
        }
        if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            CheckStatus lastStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectDeviceSetWiFi--参数错误：" + lastStatus.getMsg());
            return;
        }
        // Needs the receiver created by initSdk. connectDevice reads this config back for type 140
        // devices.
        connectionReceiver.setWiFiConfig(config);
        connectDevice(device, user, callback);
    }

    //----------------------- Log Tools ----------------------------//
    public void setLogListener(final QNLogListener logListener) {
        // The wrapper is installed even for a null listener, in which case logs are dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(log -> {
            if (logListener != null) {
                logListener.onLog(log);
            }
        });
    }

    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds a handler for a connection the caller drives itself. No Bluetooth checks are made
        // and no service is started. Only the data and scale receivers are pointed at the device.
        LogUtils.i(LOG_TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser tmpUser = user.toBleUser(user, device.isUserScale());
        if (tmpUser == null) {
            LogUtils.e(LOG_TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        connectedDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        //蓝牙连接服务开始
        //设置体重单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        int weightUnitType = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(weightUnitType);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                bleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleConfig.setHeightUnit(2);
            }

        }
        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(
                user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithm == 0 ||
                algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        // Same precedence as connectDevice, except a device default of 1 is not forced here, so a
        // valid selfhood has the last word.
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleScale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, tmpUser, device, delegate, appContext);
    }

    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e(LOG_TAG, "setNotificationInfo--callback==null");
            return;
        }
        // Before init, this reports whatever lastStatus holds rather than ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        notificationTitle = title;
        notificationContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质计算
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureTime) {
        // Returns null when the applied file data disables physique estimation; user must be
        // non-null. The Asia area passes 8 as the first argument of initWithSecAthlete, and every
        // other area passes 1.
        if (!FileDataManager.isSupportPhysique()) {
            LogUtils.e(LOG_TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureTime);
        bleScaleData.initWithSecAthlete(areaType == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1,
                bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(),
                bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    /**
     * 生成QNScaleData
     *
     * @param modelId 设备型号
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int res50, int res500, int heartRate, String encrypted, Date measureTime) {
        // Only valid when resistance encryption is off. The encrypted string is unpacked to JSON,
        // and every value the caller passes must agree with it. Any disagreement returns null
        // without calling anything back.
        if (FileDataManager.isResistanceEncrypt()) {
            LogUtils.e(LOG_TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        String hResult = YLPacker.unpack(encrypted);
        if (hResult == null) {
            LogUtils.e(LOG_TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            String mac = "";
            int deviceType = 0;
            int userScaleFlag = 0;
            JSONObject json = new JSONObject(hResult);
            String hModelId = json.getString("model_id");
            Double hWeight = json.getDouble("weight");
            Object hMeaureTime = json.get("measure_time");
            int hRes50 = json.getInt("resistance_50");
            int hRes500 = json.getInt("resistance_500");
            // heart_rate defaults to 0 when absent, so a caller heart rate of 0 matches a payload
            // without one.
            int hHeartRate = json.optInt("heart_rate");
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            if (json.has("category")) {
                deviceType = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(json, "user_scale_flag");
            }
            // Weight may differ by at most 0.5: 70.0 against 70.5 passes, and against 70.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                LogUtils.e(LOG_TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String measureTimeString;
            // measure_time may be a formatted string or epoch seconds, and the caller's time is
            // rendered the same way before comparing. The string form uses the default time zone.
            // The numeric form drops milliseconds, so 12,999 ms becomes "12".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeString = format.format(measureTime);
            } else {
                measureTimeString = String.valueOf(measureTime.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTimeString)) {
                LogUtils.e(LOG_TAG, "上传时间不一致,measureTime=" + measureTimeString + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                LogUtils.e(LOG_TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                LogUtils.e(LOG_TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both resistances are ints, so a tolerance of 0.5 means they must match exactly.
            if (Math.abs(res50 - hRes50) > 0.5 || Math.abs(res500 - hRes500) > 0.5) {
                LogUtils.e(LOG_TAG, "阻抗不一致,resistance=" + res50 + ",hResistance_50=" + hRes50);
                LogUtils.e(LOG_TAG, "阻抗不一致,secResistance=" + res500 + ",hResistance_500=" + hRes500);
                return null;
            }
            // The device is rebuilt from the caller's modelId and the payload's MAC, which stays
            // empty when the payload has none.
            QNBleDevice device = new QNBleDevice();
            device = device.buildFromModel(modelId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);
            // Splits the two resistances into inner values: 3*res500 - 1.5*res50 and 1.5*res50 -
            // res500. Each is rounded half up through the double's decimal string, so binary
            // rounding cannot tip an exact .5 the wrong way. Example: res50 401 and res500 450
            // give 1350 - 601.5 = 748.5, stored as 749, and 601.5 - 450 = 151.5, stored as 152.
            storeData.setInnerResistance50(new BigDecimal(String.valueOf(3 * res500 - 1.5 * res50)).setScale(0, RoundingMode.HALF_UP).intValue());
            storeData.setInnerResistance500(new BigDecimal(String.valueOf(1.5 * res50 - res500)).setScale(0, RoundingMode.HALF_UP).intValue());
            storeData.setHeartRate(heartRate);
            storeData.setScaleCategory(deviceType);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setBleDevice(device);
            return storeData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取系统蓝牙状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns an ordinal, so the numbers depend on QNBLEState's declaration order; reordering
        // the enum changes what callers receive. Any exception while reading the adapter gives
        // Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            // 只读取状态，不改变蓝牙开关
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接厨房秤
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        // Requires setKitchenDataListener first.
        if (callback == null) {
            LogUtils.e(LOG_TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e(LOG_TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            LogUtils.e(LOG_TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            LogUtils.e(LOG_TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        boolean checkBleEnv = checkBleEnvironment(callback);
        if (!checkBleEnv) {
            return;
        }

        this.kitchenDevice = kitchenDevice;
        kitchenReceiver.setDevice(kitchenDevice);
        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        // Category 101 is used whichever kitchen scan type built the device.
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.i(LOG_TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }


    /**
     * wsp 双模称 恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Only the older WSP service handles the reset; false from it is reported as
        // ERROR_DEVICE_TYPE.
        if (ScaleWspBleService.reset(appContext)) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 用户管理切换用户
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // user must be non-null. The algorithm follows the connectUserScaleDevice precedence.
        if (connectedDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        BleUser bleTempUser = user.toBleUser(user, connectedDevice.isUserScale());
        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(
                user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.e(LOG_TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (algorithm == 0 ||
                algorithm == 10) {
            algorithm = connectedDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (connectedDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.d(LOG_TAG, "切换到用户 " + user);
        LogUtils.d(LOG_TAG, "fmf: " + FileDataManager.fmf);

        LogUtils.d(LOG_TAG, "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        LogUtils.d(LOG_TAG, "switchUserScaleUser--DecoderDeviceType:" + connectedDevice.getDecoderDeviceType());

        bleTempUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleTempUser.getAthleteType(), algorithm));
        LogUtils.d(LOG_TAG, "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleTempUser.getAlgorithm());
        // 8电极算法处理
        if (connectedDevice.isSupportEightElectrodes()) {
            bleTempUser.setAlgorithm(7);
        }
        // Always goes through the VA service, whatever the connected subtype.
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleTempUser)) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }

    }

    /**
     * 删除秤端用户数据
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback callback) {
        // Decoder types 128, 129 and 134 use the VA service, 131 the older WSP service and 132 the
        // newer one. Any other type, or no device, reports ERROR_DEVICE_TYPE.
        boolean result = false;
        if (connectedDevice != null) {
            switch (connectedDevice.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                    result = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndexList);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(appContext, userIndexList);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(appContext, userIndexList);
                    break;
                default:
                    break;
            }
        }
        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * Needs both a current user and a connected device. A false result from the service is
     * reported as ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double identifyWeight, QNResultCallback callback) {
        //同时支持va,new_wsp和old_wsp
        if (currentUser != null) {
            boolean result = false;
            if (connectedDevice != null) {
                if (connectedDevice.isVaScale()) {
                    result = ScaleVAManagerService.getInstance(appContext).identifyWeight(identifyWeight);
                } else if (connectedDevice.isOldWspScale()) {
                    result = ScaleWspBleService.identifyWeight(appContext, identifyWeight);
                } else if (connectedDevice.isNewWspScale()) {
                    result = ScaleNewWspService.identifyWeight(appContext, identifyWeight);
                }
            }
            if (result) {
                callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                return;
            }
        }
        callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());

    }


    /**
     * 设置是否开启阻抗测量脂肪
     */
    public void setFatMeasurementSwitch(boolean isMeasureFat, boolean isMeasureSecondFat, QNResultCallback callback) {
        if (currentUser != null) {
            boolean result = false;
            if (connectedDevice != null) {
                if (connectedDevice.isVaScale()) {
                    result = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(isMeasureFat, isMeasureSecondFat);
                } else if (connectedDevice.isOldWspScale()) {
                    result = ScaleWspBleService.setFatMeasurementSwitch(appContext, isMeasureFat, isMeasureSecondFat);
                } else if (!connectedDevice.isNewWspScale()) {
                    // New WSP scales are never handled. Among other non-VA scales, only a normal
                    // pregnant scale is accepted, and only isMeasureFat is passed on.
                    if (connectedDevice.isNormalPregnantScale()) {
                        result = ScaleBleService.setMeasureFatMode(appContext, isMeasureFat);
                    }
                }
            }
            if (result) {
                callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            } else {
                callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 宝宝模式开关
     */
    public void setBabyCarryingModelSwitch(boolean on, QNResultCallback callback) {
        // VA scales only; every other case reports ERROR_DEVICE_TYPE.
        if (currentUser != null) {
            boolean result = false;
            if (connectedDevice != null) {
                if (connectedDevice.isVaScale()) {
                    result = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(on);
                }
            }
            if (result) {
                callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            } else {
                callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 是否需要忽略广播
     */
    public void setIgnoreAdvertise(boolean passAdvertise) {
        BleUtils.setIgnoreAdvertise(passAdvertise);
    }

    /**
     * 授权过设备信息list
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e(LOG_TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Keys are internal model names mapped to model names, plus update_time_stamp. A repeated
        // internal model keeps its last entry.
        Map<String, String> result = new HashMap<>();
        result.put("update_time_stamp", String.valueOf(FileDataManager.updateTimeStamp));
        for (int i = 0; i < FileDataManager.models.size(); i++) {
            FileData.ModelsBean bean = (FileData.ModelsBean) FileDataManager.models.get(i);
            result.put(bean.getInternalModel(), bean.getModel());
        }
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return result;
    }

    //------------------------- 围度尺部分 ----------------------------------

    /**
     * 连接围度尺设备
     *
     * @param rulerDevice 围度尺
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Requires setBleRulerListener. There is no init check, and the tape user carries an empty
        // user id.
        if (rulerReceiver == null) {
            LogUtils.e(LOG_TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.rulerDevice = rulerDevice;
        rulerReceiver.setDevice(rulerDevice);
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        //蓝牙连接服务开启
        TapeBleService.start(appContext, tapeUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        LogUtils.i(LOG_TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Goes through disconnectDevice(String), so it needs a successful init and matches the
        // ruler by MAC.
        disconnectDevice(rulerDevice.getMac(), callback);
    }

    /**
     * 重新生成ScaleData
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance50, int secResistance50, String encrypted,
                                            QNResultCallback callback) {
        // Counterpart of generateScaleData for encrypted resistances. Weight, resistances, heart
        // rate and time all come from the decoded payload. resistance50 and secResistance50 are
        // used only to verify it.
        if (!FileDataManager.isResistanceEncrypt()) {
            LogUtils.e(LOG_TAG, "未启用阻抗加密时不能使用此方法!");
            CheckStatus lastStatus = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();

        String hResult = YLPacker.unpack(encrypted);
        if (hResult == null) {
            LogUtils.e(LOG_TAG, "hmac 不合法，无法进行解析");
            CheckStatus lastStatus = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        try {
            String mac = "";
            int deviceType = 0;
            int userScaleFlag = 0;
            JSONObject json = new JSONObject(hResult);
            String hModelId = json.getString("model_id");
            Double hWeight = json.getDouble("weight");
            Object hMeaureTime = json.get("measure_time");
            int hRes50 = json.getInt("resistance_50");
            int hRes500 = json.getInt("resistance_500");
            int hHeartRate = json.optInt("heart_rate");
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            if (json.has("category")) {
                deviceType = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(json, "user_scale_flag");
            }

            // The string form is parsed in the default time zone. The numeric form is epoch
            // seconds, so 12 becomes 12,000 ms.
            Date measureTime;
            if (hMeaureTime instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = format.parse((String) hMeaureTime);
            } else {
                measureTime = new Date(Long.valueOf(hMeaureTime.toString()) * 1000L);
            }
            if (TextUtils.isEmpty(hModelId)) {
                LogUtils.e(LOG_TAG, "设备型号为空");
                CheckStatus lastStatus = CheckStatus.INVALIDATE_HMAC;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }

            // 校验阻抗加密
            BleScaleData bleScaleData = new BleScaleData();
            // A calibration result of 0 for either resistance rejects the data before decryption.
            if (bleScaleData.calcCalibrationPublicResistance(hWeight, (double) resistance50) == 0
                    || bleScaleData.calcCalibrationPublicResistance(hWeight, (double) secResistance50) == 0) {
                LogUtils.e(LOG_TAG, "校验失败");
                CheckStatus lastStatus = CheckStatus.DATA_VALIDATION_FAILED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            double publicResistance50 = bleScaleData.calcDecryptPublicResistance(hWeight, (double) resistance50);
            double publicResistance500 = bleScaleData.calcDecryptPublicResistance(hWeight, (double) secResistance50);
            // Decrypted values must lie within 0.5 of the payload's integer resistances.
            if (Math.abs(publicResistance50 - hRes50) > 0.5 || Math.abs(publicResistance500 - hRes500) > 0.5) {
                LogUtils.e(LOG_TAG, "阻抗不一致");
                CheckStatus lastStatus = CheckStatus.DATA_VALIDATION_FAILED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }


            QNBleDevice device = new QNBleDevice();
            device = device.buildFromModel(hModelId, mac);
            storeData.setUser(user);
            storeData.setWeight(hWeight);
            storeData.setInnerResistance50(hRes50);
            storeData.setInnerResistance500(hRes500);
            storeData.setHeartRate(hHeartRate);
            storeData.setScaleCategory(deviceType);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setBleDevice(device);

            CheckStatus lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return storeData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "解析hmac出错");
            CheckStatus lastStatus = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        return null;

    }
}
