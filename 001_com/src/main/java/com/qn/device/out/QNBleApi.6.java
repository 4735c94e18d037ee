package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import connection.ConnectionHelper;
import support.AlgorithmMatcher;
import support.BuildInfo;
import support.QNLogger;
import units.UnitConverter;

/**
 * QNBleApi
 * 理解：qn的蓝牙api的封装
 */
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.27.0";

    /**
     * sdk接口回调
     */
    private DataEventReceiver dataEventReceiver;
    /**
     * 固件升级接口回调
     */
    private OtaEventReceiver otaEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * This context is passed to each connection service when it starts.
     */
    private final Context context;

    /**
     * This is static and shared by every instance. Every public entry checks it before doing
     * anything else.
     */
    static boolean initialized; // 记录是否初始化
    /**
     * This is static, so it holds the last check result across all instances and calls.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private QNBleDevice connectedDevice;//当前正在连接的设备
    private QNUser currentUser; //当前连接的用户

    //wifi配网用到的信息
    private WSPWiFIInfo wifiInfo; //配网信息
    private BleScale bleScale; //当前连接秤的信息
    private BleUser bleUser; //当前连接用户

    private ConnectionHelper connectionListener; //用于设备的连接状态

    /**
     * 连接秤设备
     *
     * @param device
     * @param config
     * @param callback
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, final QNResultCallback callback) {
        // With no callback there is nowhere to report, so the call only logs and leaves
        // currentStatus unchanged.
        if (callback == null) {
            QNLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!initialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG, "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }


        if (config == null) {
            QNLogger.error(TAG, "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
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
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        QNBleOTAConfig mQNBleOTAConfig = config.getOtaConfig();
        // The OTA receiver is required only when an OTA config is supplied.
        if (mQNBleOTAConfig != null && otaEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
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
        int measureUnit = UnitConverter.toScaleUnit(QNConfigManager.getInstance()
                .getQNConfig() == null ? 0 : QNConfigManager.getInstance()
                .getQNConfig().getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(measureUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        int algorithm = AlgorithmMatcher.fromShapeAndGoal(curUser.getUserShape()
                , curUser.getUserGoal());
        // A result of -1 means the user's shape and goal have no matching algorithm.
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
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
            // This single Bluetooth name is the only thing that sets the scale flag.
            if ("QardioBase X".equals(device.getBluetoothName())) {
                bleScale.setQardioScale(true);
            }
            bleScale.setDelayScreenOff(config.isDelayScreenOff());
            bleScale.setReadSN(config.isReadSN());
            bleScale.setSupportWSPReadSN(device.isSupportReadSN());

            if (mQNBleOTAConfig != null) {
                WspOTAInfo wspOTAInfo = new WspOTAInfo();
                wspOTAInfo.setOTAData(mQNBleOTAConfig.getOTAData());
                wspOTAInfo.setOTAVer(mQNBleOTAConfig.getOTAVer());
                bleScale.setWspOTAInfo(wspOTAInfo);
            }
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

            QNLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
            QNLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
            bleScale.setScaleCategory(device.getDecoderDeviceType());

            bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
            QNLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                // This must run after the conversion above, because eight-electrode devices
                // overwrite the converted user algorithm with 7.
                bleUser.setAlgorithm(7);
            }

            //指定删除对应的用户 (系统传入当前已存在用户信息 ， 会自动取反，找出需要被删除的用户。)
            if (config.getUserlist() != null) {
                List<Integer> useList = new ArrayList<>();
                for (QNUser user : config.getUserlist()) {
                    useList.add(user.getIndex());
                    QNLogger.debug(TAG, "传入当前已注册用户坑位" + user.getIndex());
                }
                List<Integer> userTemp = new ArrayList<>();
                // Slots run 1 to 8. The indexes in the user list count as registered, and every
                // other slot is queued for deletion. Example: indexes {2, 5} give deletions {1, 3,
                // 4, 6, 7, 8}. An empty list queues all eight, and duplicate or out-of-range
                // indexes change nothing.
                Integer[] inttegers = {1, 2, 3, 4, 5, 6, 7, 8};
                List<Integer> userAll = Arrays.asList(inttegers);
                for (Integer i : userAll) {
                    if (!useList.contains(i)) {
                        userTemp.add(i);
                    }
                }

                List<VisitUser> deleteUser = new ArrayList<>();
                for (Integer userIndex : userTemp) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(userIndex);
                    deleteUser.add(visitUser);
                    QNLogger.debug(TAG, "传入当前需删除的用户坑位" + userIndex);
                }

                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
            }

            //按系统指定删除用户
            if (!config.getDeleteUsers().isEmpty()) {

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
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

            if (device.isSupportBuzzer()) {
                QNLogger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
                // DEFAULT leaves the user without a VaScaleConfig. Any mode other than CLOSE or
                // OPEN is sent as NO_SET.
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
                if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                    bleUser.setFatGrade(2);
                } else {
                    bleUser.setFatGrade(1);
                }
                bleUser.setChangeScaleBodyAge(curUser.isAdjustBodyAge()); //设置身体年龄开关

                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());//身体年龄开关是否支持
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());//是否支持宝宝测量模式
                bleScale.setVaSupportBuzzer(device.isSupportBuzzer());//是否支持蜂鸣器
                bleScale.setSupportVisitorResistanceAdjust(true);//白牌秤默认都支持阻抗校准
                ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
                // Only the VA path keeps the scale and user in these fields. The WSP paths leave
                // the earlier values in place.
                this.bleScale = bleScale;
                this.bleUser = bleUser;
                QNLogger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
            } else {
                //wsp 部分配置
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
                    return;
                }
            }
        }
        // OK means a connection service was asked to start, not that the scale is connected.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 接口：断开当前设备
     *
     * @param device
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, final @NonNull QNResultCallback callback) {
        // @NonNull is not enforced at runtime, so a null callback or device is still checked here.
        if (callback == null) {
            QNLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!initialized) {
            QNLogger.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (device == null) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }


        // The device is disconnected by its MAC alone.
        disconnectByMac(device.getMac(), callback);

    }

}
