package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import support.AlgorithmMatcher;
import support.BuildInfo;
import support.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {
    private final Context context;
    private ScaleConnector.ConnectionHelper connectionListener;
    private final List<String> pendingPackages = new ArrayList<>();
    private String appId;
    private QNBleDevice connectedDevice;
    private KitchenDataReceiver deviceStore;
    private String notifyTitle = "";
    private String lastDataPath = "";
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private QNUser user;

    /**
     * Static, so initialization state is shared by every instance of this class.
     */
    static boolean sdkInitialized;

    private QNBleKitchenDevice kitchenDevice;
    /**
     * Shared by all instances and overwritten by most calls. It starts as ERROR_NOT_INIT_SDK.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is always rejected here. Only type 100 with Wi-Fi support can be registered.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
        } else if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC that is already pending is reported as OK at once, without sending a second
            // register request.
            if (pendingPackages.size() <= 0 || !pendingPackages.contains(device.getMac())) {
                try {
                    AsyncTask task = new RegisterTask(this, callback, pendingPackages);
                    task.execute(new String[]{appId, device.getMac(), device.getModeId()});
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    SdkLog.error("QNBleApi-qnsdkX-2.27.0", "registerWiFiBleDevice--注册请求异常：" + e);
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
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
        }
    }

    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // Only a type-140 device whose server URL passes its check goes to the else branch.
        if (device.getDeviceType() != 140 || !config.checkServerVail()) {
            if (device.isSupportWifi()) {
                // Password and SSID are both validated before any connection is attempted.
                if (!config.checkPWDVail() || !config.checkSSIDVail()) {
                    CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                    callback.onResult(status.getCode(), status.getMsg());
                    SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
                    return;
                }
                connectionListener.setWiFiConfig(config);
                connectDevice(device, user, callback);
                return;
            }
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
        }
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

    /**
     * The checks run in a fixed order, and the first one that fails reports through the callback
     * and returns null. On success, the callback receives OK before the handler is returned. Every
     * outcome overwrites the shared lastStatus.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice connectedDevice, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        SdkLog.info("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        } else if (connectedDevice == null || TextUtils.isEmpty(connectedDevice.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (user == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (delegate == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.dataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.scaleEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            BleUser u = user.toBleUser(user, connectedDevice.isUserScale());
            // A null BleUser is reported as a gender error.
            if (u == null) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            // Instance state changes only after all argument checks and the user conversion have
            // passed.
            this.connectedDevice = connectedDevice;
            this.user = user;
            if (this.dataEventReceiver != null) {
                this.dataEventReceiver.setDevice(connectedDevice);
                this.dataEventReceiver.setUser(user);
            }
            if (this.scaleEventReceiver != null) {
                this.scaleEventReceiver.setDevice(connectedDevice);
                this.scaleEventReceiver.setUser(user);
            }
            // With no QNConfig, unit 0 is passed to the converter.
            int weightUit = 0;
            QNConfig config = QNConfigManager.getInstance().getQNConfig();
            if (config != null) {
                weightUit = config.getUnit();
            }
            int scaleUnit = UnitConverter.ScaleUnits.fromQNUnit(weightUit);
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
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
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
            scale.setAlgorithm(scaleAlgorithm);
            scale.setMac(connectedDevice.getMac());
            scale.setScaleCategory(connectedDevice.getDeviceCategory());
            scale.setModelId(connectedDevice.getModeId());
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return new QNBleProtocolHandler(scale, u, connectedDevice, delegate, this.context);
        }
    }

    public void setNotificationInfo(@NonNull String notifyTitle, @NonNull String lastDataPath, @NonNull QNResultCallback callback) {
        // The callback is checked despite @NonNull. A null callback only produces a log entry and
        // no state is changed.
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "setNotificationInfo--callback==null");
        } else if (sdkInitialized) {
            this.notifyTitle = notifyTitle;
            this.lastDataPath = lastDataPath;
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // When the SDK is not initialized, this reports whatever status was last recorded,
            // which may have been set by another call.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "setNotificationInfo--" + lastStatus.getMsg());
        }
    }

    public QNScaleData physiqueCalculation(QNUser user, int area, double weight, Date measureDate) {
        // Returns null when the build does not support this calculation.
        if (!BuildInfo.supportsPhysiqueCalculation()) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureDate);
        int v = 1;
        // The Asia area selects 8 for the first argument below, and every other area selects 1.
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            v = 8;
        }
        bleScaleData.initWithSecAthlete(v, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secretResistance, int heartRate, String data, Date measureDate) {
        // Returns null whenever resistance encryption is enabled in the build.
        if (BuildInfo.isResistanceEncrypted()) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        String tMac = "";
        int tCategory = 0;
        int tUserScaleFlag = 0;
        QNScaleStoreData storeData = new QNScaleStoreData();
        // A null result means the packed string could not be unpacked, and nothing is computed.
        String result = YLPacker.unpack(data);
        if (result == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "hmac 不合法，无法进行解析");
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
            if (Math.abs(hWeight - weight) > 0.5d) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String tMeaureTime;
            // The packed time decides the format. A string value is compared with measureDate
            // formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone. Any other value is
            // compared with whole epoch seconds, so 5000999 ms becomes "5000". The comparison
            // ignores case.
            if (hMeaureTime instanceof String) {
                tMeaureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureDate);
            } else {
                tMeaureTime = String.valueOf(measureDate.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(tMeaureTime)) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "上传时间不一致,measureTime=" + tMeaureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            } else if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelId)) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modelId);
                return null;
            } else if (hHeartRate != heartRate) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            } else if (Math.abs(resistance - hResistance50) > 0.5d || Math.abs(secretResistance - hResistance500) > 0.5d) {
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致,secResistance=" + secretResistance + ",hResistance_500=" + hResistance500);
                return null;
            } else {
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
            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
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

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigHolder.getInstance().setConfig(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback callback) {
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
}
