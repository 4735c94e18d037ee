package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.Date;

import core.AlgorithmMatcher;
import core.BuildInfo;
import core.SdkLog;

/**
 * 蓝牙api调用
 * 外层接口调用类
 */
public class QNBleApi implements QNUnit {
    private final Context context;
    private DataEventReceiver dataEventReceiver;
    private QNBleDevice connectedDevice;
    private ScaleEventReceiver scaleEventReceiver;
    private DeviceConnector.ConnectionHelper connectionListener;
    private QNUser quUser;
    static boolean sdkInitialized = false;
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK; // 最新的检测结果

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
        this.quUser = user;
        /*
          设置设备信息到回调量
         */
        if (connectionListener != null) {
            connectionListener.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(this.quUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(this.quUser);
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
}
