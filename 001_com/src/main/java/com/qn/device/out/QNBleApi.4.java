package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import connection.ConnectionHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import support.AlgorithmMatcher;
import support.BuildInfo;
import support.GeoCoordUtil;
import support.SdkLogger;
import unit.UnitConverter;

/**
 * Public entry point of the SDK for connecting WSP scales and switching height-scale users. Every
 * outcome is reported through QNResultCallback codes rather than exceptions.
 */
public class QNBleApi implements QNUnit {

    static boolean sdkInitialized;

    private QNBleDevice connectedDevice;
    private QNUser user;
    private WSPWiFIInfo wspWiFiInfo;

    private final Context context;
    private ConnectionHelper connectionListener;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private OtaEventReceiver otaEventReceiver;

    /**
     * Static, so the most recent check result is shared by all instances. It stays
     * ERROR_NOT_INIT_SDK until a call gets past its checks.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Validates in a fixed order: callback, SDK init, device, config, device type, user flags,
     * receivers, then Bluetooth. The first failure reports its status and returns. OK is reported
     * only after a connection service has been started.
     */
    public void connectWspDevice(QNBleDevice device, final QNWspConfig config, QNResultCallback callback) {
        if (null == callback){
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (null == device || TextUtils.isEmpty(device.getMac())){
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == config) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 proceeds. This failure does not update lastStatus, unlike most
        // other checks.
        if (device.getDeviceType() != 140 ) {
            CheckStatus deviceType = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(deviceType.getCode(), deviceType.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + deviceType.getMsg());
            return;
        }
        // isChange and isRegist may not both be true, unless visitor mode is on; visitor mode
        // takes priority over both at 248.
        if (!config.isVisitor() && config.isChange() && config.isRegist()){
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (null == dataEventReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == scaleEventReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // The OTA receiver is only required when an OTA config is supplied.
        if (null != otaConfig && null == otaEventReceiver) {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--mQNBleOTAEventReceiver==null");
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
            SdkLogger.info("QNBleApi-qnsdkX-2.27.0","connectWspDevice--未设置用户信息直接进行配网");
        }

        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());//是否测量脂肪
        bleUser.setHideIndicator(!qnUser.isIndicateDis());//是否隐藏指示量
        bleUser.setHideWeight(config.isHideWeight());//是否隐藏称重
        bleUser.setCloseHeartRate(config.isCloseHeartRate());//是否关闭心率测量
        bleUser.setBleTransfer(config.isBleTransfer());

        //bow秤经纬度处理
        if (device.isSupportBow()){
            String lng = config.getLongitude();
            String lat = config.getLatitude();
            if (!TextUtils.isEmpty(lng) && !TextUtils.isEmpty(lat)) {
                if (GeoCoordUtil.isValidCoordinate(lng) && GeoCoordUtil.isValidCoordinate(lat)){
                    String newlng = GeoCoordUtil.formatCoordinate(lng);
                    String newlat = GeoCoordUtil.formatCoordinate(lat);
                    config.setLongitude(newlng);
                    config.setLatitude(newlat);
                } else {
                    SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            } else {
                SdkLogger.info("QNBleApi-qnsdkX-2.27.0","connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // These fields and the receivers are set before the algorithm, user and Wi-Fi checks
        // below. A return from one of those checks leaves them pointing at this device and user.
        connectedDevice = device;
        this.user = qnUser;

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

        // 设置体脂称单位
        int appUnit = 0;
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (null != qnConfig) {
            appUnit = qnConfig.getUnit();
        }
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
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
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

        SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "selfhood:" + qnUser.getSelfhood() + " fmf: " + BuildInfo.fmf);
        bleScale.setAlgorithm(calScaleType);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());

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

        SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());


        int athleteType = bleUser.getAthleteType();
        // bleScale keeps calScaleType, while bleUser gets the WSP form derived with the athlete
        // type. Eight-electrode devices then overwrite the bleUser value with 7.
        int calAlgorithm = AlgorithmMatcher.toWspAlgorithm(athleteType, calScaleType);
        bleUser.setAlgorithm(calAlgorithm);
        SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--使用算法:" + calScaleType + ", 转化后的wsp算法：" + calAlgorithm);

        if (device.isSupportEightElectrodes()){
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        //wsp秤删除用户
        if (!config.getDeleteUsers().isEmpty()) {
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
        if (null != config.getCurUser()) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);//游客模式
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()){
                bleUser.setUserIndex(-1);//新用户注册
                // Registration requires a secret from 1 to 9999, inclusive.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            } else if (bleUser.isVisitorMode()){
                //游客模式不需要
            } else {
                // An existing user must have an index from 1 to 8, inclusive.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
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
        if (null != config.getWifiConfig()) { //需要配网
            if (null == config.getWifiConfig().getSsid() || TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // An empty server URL is filled from dataUrl. This changes the caller's Wi-Fi config
            // object.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())){
                SdkLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())){
                SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }else {
                if (config.getEncryption().length() != 16){
                    SdkLogger.error("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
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
            SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-设置的WiFi信息为：" + wspWiFiInfo);
            bleScale.setWspWiFIInfo(wspWiFiInfo);
        } else {
            // Explicit null so the scale is started without Wi-Fi provisioning.
            bleScale.setWspWiFIInfo(null);
            SdkLogger.debug("QNBleApi-qnsdkX-2.27.0", "connectWspDevice-配网信息为空");

        }
        //新版、旧版wsp秤
        if ( device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            SdkLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");

        } else {
            SdkLogger.error("QNBleApi-qnsdkX-2.27.0","connectWspDevice--连接不支持的设备!");
            return;
        }
        // 设置成功
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.27.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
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
}
