package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import receiver.ConnectionHelper;
import receiver.DiscoveryReceiver;
import receiver.ScanHelper;
import receiver.StateReceiver;
import util.BuildInfo;
import util.ConfigHttpClient;
import util.FileDataParser;
import util.FileUtils;
import util.PreferenceStore;
import util.QNLogger;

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


    private final Context context;

    /**
     * Stays at not-initialized until an init path sets it. It is static and shared by all callers.
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private String appId;

    static boolean packageChecked = false;
    private final List<String> allowedPackageNames = new ArrayList<>();

    private final PreferenceStore bleClient;
    private final MessageHandler handler;

    private QNResultCallback resultCallback;
    private QNUser user;
    private WSPWiFIInfo wifiInfo;


    private BleScale bleScale;
    private BleUser bleUser;

    private QNBleDevice connectedDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleRulerDevice rulerDevice;

    private final List<String> pendingPackages = new ArrayList<>();
    private String pendingDataPath = "";
    private String lastDataPath = "";

    private QNBleDeviceDiscoveryListener discoveryListener;

    private DiscoveryReceiver discoveryReceiver;
    private ScanHelper scanHelper;
    private ConnectionHelper connectionListener;
    private StateReceiver stateReceiver;
    private DataEventReceiver dataReceiver;
    private KitchenDataReceiver deviceStore;
    private OtaEventReceiver otaEventReceiver;

    private DeviceHolder deviceHolder;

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

    private void initSdkFromFile(@NonNull String intactFirstDataPath, boolean isLocalInit, QNResultCallback resultCallback) {
        if (!FileUtils.checkFile(context, intactFirstDataPath)) {
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + intactFirstDataPath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            String fileContentStr = FileUtils.readFile(context, intactFirstDataPath);
            String yunBaseStr = fileContentStr.replaceAll("\\n", "").trim();

            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件读取数据:" + yunBaseStr + "；isLocal：" + isLocalInit);
            if (yunBaseStr == null) {
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件地址错误");
                checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (yunBaseStr.isEmpty()) {
                QNLogger.e("QNBleApi-qnsdkX-2.27.0", "initSdk--初始化文件读取数据异常,数据为空");
                checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // 检查包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
     * returns without touching checkStatus or the saved config.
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

        // With a null callback, only checkStatus and packageChecked are updated.
        checkPackageName(null);
    }

    /**
     * packageChecked is true only when checkStatus is OK. A non-null callback receives the outcome
     * either way.
     */
    private void checkPackageName(QNResultCallback callback) {
        String appId = this.appId;
        checkAppId(appId);
        if (checkStatus.equals(CheckStatus.OK)) {
            // The default scan config is installed only after a successful check.
            ScanConfig config = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(config);

            packageChecked = true;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogger.i("QNBleApi-qnsdkX-2.27.0", "包名校验成功");
        } else {
            packageChecked = false;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "包名校验失败：" + checkStatus.getMsg());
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
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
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
        packageChecked = false;
        String appIdStr = BuildInfo.appId;
        if (appId == null || !appId.equals(appIdStr)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            // An empty allowed list accepts any package name.
            if (allowedPackageNames.isEmpty()) {
                checkStatus = CheckStatus.OK;
                return;
            }

            String currentPackage = context.getPackageName();
            for (String pkg : allowedPackageNames) {
                if (pkg.equals(currentPackage)) {
                    checkStatus = CheckStatus.OK;
                    return;
                }
            }

            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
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
            advertiseManager.advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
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
     * failure sets checkStatus and calls back before returning false.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.27.0", "checkBle--不支持蓝牙BLE");
            return false;
        } else if (!BleUtils.isEnable(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
                    checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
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
}
