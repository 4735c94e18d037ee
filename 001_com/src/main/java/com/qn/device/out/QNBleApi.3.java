package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNResultCallback;
import connection.ConnectionHelper;
import java.util.Calendar;

import internal.AlgorithmMatcher;
import internal.BuildInfo;
import internal.SdkLog;
import units.UnitConverter;

/**
 * Entry point for connecting a scale. The static lastStatus holds the outcome of the most recent
 * call, shared by all instances.
 */
public class QNBleApi implements QNUnit {

    private final Context context;//全局对象
    static CheckStatus lastStatus;//当前状态
    static boolean sdkInitialized = false;
    private ConnectionHelper connectionListener;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    private BleScale bleScale;
    private BleUser bleUser;
    private QNBleDevice connectedDevice;
    private QNUser qnUser;


    static {
        // Until the SDK has been initialized, lastStatus reports the not-initialized error.
        lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    }
        /**
         * 连接设备
         * @param device 扫描到的设备
         * @param user 用户
         */
        public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback resultCallback) {
            // @NonNull is not enforced at runtime. With no callback there is nowhere to report, so
            // this only logs and leaves lastStatus unchanged.
            if( resultCallback==null ){
                SdkLog.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--callback==null");
                return;
            }
            // Checks run in a fixed order: init, device, user, listeners, then Bluetooth. Each
            // failure sets lastStatus, reports once through the callback and returns before any
            // state is stored.
            if( !sdkInitialized ){
                CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
                lastStatus = status;
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice还未初始化就调用了此方法" );
                resultCallback.onResult(status.getCode(), status.getMsg());
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--" + status.getMsg());
                return;
            }
            // A device without a MAC address counts as an illegal argument, the same as a null
            // device.
            if( device ==null || TextUtils.isEmpty(device.getMac()) ){
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                lastStatus = status;
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--device==null");
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // A null user is not an error. It is replaced by a default male user, 170 tall, born
            // 30 years before now, with no shape or goal.
            if( user ==null ){
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--qnUser==null,构建默认user");
                user = new QNUser();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR,-30);
                user = user.createUser("123456789",170,"male",
                        calendar.getTime(),0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,0.0,0,0,null);
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "构建用户:"+user);
            }

            if( dataEventReceiver ==null ){
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--mDataEventReceiver==null");
                CheckStatus status = CheckStatus.ERROR_MISS_DATA_LISTENER;
                lastStatus = status;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if( this.scaleEventReceiver ==null ){
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--mScaleEventReceiver==null");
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
            BleUser bleUser = user.toBleUser(user, device.isUserScale());
            if (bleUser == null) {
                SdkLog.error("QNUser", "connectDevice--qnUser中的性别设置异常");
                CheckStatus status = CheckStatus.ERROR_USER_GENDER;
                lastStatus = status;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // From here on the device and user are stored and pushed to the listeners. A later
            // failure, such as the algorithm match, returns with them still set.
            this.connectedDevice = device;
            this.qnUser = user;
            if(this.connectionListener!=null ){
                this.connectionListener.setDevice(device);
            }
            if(this.dataEventReceiver!=null ){
                this.dataEventReceiver.setDevice(this.connectedDevice);
                this.dataEventReceiver.setUser(this.qnUser);
            }
            if( this.scaleEventReceiver!=null ){
                this.scaleEventReceiver.addDevice(this.connectedDevice);
                this.scaleEventReceiver.setUser(this.qnUser);
            }

            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            // With no QNConfig, unit 0 is passed to the converter.
            int unit = UnitConverter.toScaleUnit(qnConfig == null? 0 :qnConfig.getUnit());
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(unit);

            if (qnConfig != null) {
                // Height unit 0 maps to 1 and 1 maps to 2. Any other value keeps the height unit
                // already in the scale config.
                if( 0 == qnConfig.getHeightUnit() ){
                    scaleConfig.setHeightUnit(1);
                }else if( 1== qnConfig.getHeightUnit() ){
                    scaleConfig.setHeightUnit(2);
                }
            }
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

            BleScale bleDevice = new BleScale();
            //算法
            int staffId = AlgorithmMatcher.matchAlgorithm(user.getUserShape(),user.getUserGoal());
            // -1 means the shape and goal pair matched no algorithm.
            if( staffId==-1 ){
                CheckStatus status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                lastStatus = status;
                resultCallback.onResult(status.getCode(), status.getMsg());
                SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--匹配算法失败:" + status.getMsg());
                return;
            }
            // Precedence runs from lowest to highest: the matched id, then the device default for
            // 0 or 10, then a valid selfhood, then a device default of 1. Example: a match of 10,
            // a device default of 3 and a valid selfhood of 5 give 5. A device default of 1 would
            // give 1.
            if( staffId==0 || staffId==10 ){
                staffId = device.getDefaultAlgorithm();
            }
            if( user.isSelfhoodValid() ){
                staffId = user.getSelfhood();
            }
            if( device.getDefaultAlgorithm()==1 ){
                staffId = 1;
            }
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "传入的用户信息 "+user);
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--使用算法:" + staffId);
            bleDevice.setAlgorithm(staffId);
            bleDevice.setMac(device.getMac());
            bleDevice.setModelId(device.getModeId());
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--秤类型:" + device.getDeviceType() );
            SdkLog.debug("QNBleApi-qnsdkX-2.27.0", "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
            // Type 120 without one-to-one becomes 120, or 121 when broadcast is extended.
            // One-to-one gives 124 whatever the type. The non-broadcast paths below overwrite this
            // with the decoder type, except the blocked type.
            if(device.getDeviceType() == 120 && !device.getOneToOne()) {
                if (device.isExtendedBroadcast()) {
                    bleDevice.setScaleCategory(120 + 1);
                }else {
                    bleDevice.setScaleCategory(120);
                }
            }else if( device.getOneToOne() ){
                bleDevice.setScaleCategory(124);
            }else if( device.isSupportWifi() ){
                bleDevice.setScaleCategory(130);
            }else {
                bleDevice.setScaleCategory(100);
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
                    broadcastConfig.setDuration(0);
                }
                // In Android 12 mode the GPS check is always skipped, whatever the config says.
                if (BleUtils.isRunOnAndroid12Mode(context)){
                    isNotCheckGPS = true;
                }
                ScaleBroadcastService.start(context, bleDevice, bleUser, isNotCheckGPS);
                SdkLog.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙广播秤连接服务");
            }else {
                if (device.getDeviceType() == 140) {
                    QNWiFiConfig qnWiFiConfig = null;
                    // WiFi info is attached only when the listener holds a WiFi config. The OTA
                    // URL and encryption come from a newly built QNUserScaleConfig.
                    if( this.connectionListener != null && (qnWiFiConfig = this.connectionListener.getWiFiConfig()) != null ){
                        QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                        //设置wifi信息
                        WSPWiFIInfo wspwiFiInfo = new WSPWiFIInfo();
                        wspwiFiInfo.setWifiName(qnWiFiConfig.getSsid());//wifi名称
                        wspwiFiInfo.setWifiPassword(qnWiFiConfig.getPwd());//wifi密码
                        wspwiFiInfo.setServerUrl(qnWiFiConfig.getServeUrl());//连接服务器地址
                        wspwiFiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                        wspwiFiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                        bleDevice.setWspWiFIInfo(wspwiFiInfo);

                    }
                    bleDevice.setScaleCategory(device.getDecoderDeviceType());
                    bleDevice.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

                    bleUser.setAlgorithm(AlgorithmMatcher.adjustForAthlete(bleUser.getAthleteType(), staffId));
                    //是否需要同步用户信息
                    bleUser.setNeedSyncUserInfo(true);
                    //表明当前是否是访客模式
                    bleUser.setVisitorMode(true);
                    bleDevice.setUseResistanceEncrypt(device.isSupportEncryptRes());
                    // Eight-electrode support overrides the athlete-adjusted algorithm with 7.
                    if( device.isSupportEightElectrodes() ) {
                        bleDevice.setSupportWSPEight(true);
                        bleUser.setAlgorithm(7);
                    }
                    // VA takes priority over old WSP, which takes priority over new WSP. Only the
                    // VA path keeps bleScale and bleUser in the fields.
                    if (device.isVaScale()) {
                        bleDevice.setSupportVisitorResistanceAdjust(true);
                        bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
                        bleDevice.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                        bleDevice.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                        bleDevice.setVaSupportBuzzer(device.isSupportBuzzer());
                        //启动va蓝牙体脂秤服务
                        ScaleVAManagerService.getInstance(context).startConnect(context, bleDevice, bleUser);
                        this.bleScale = bleDevice;
                        this.bleUser = bleUser;
                        SdkLog.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启va蓝牙体脂秤连接服务");
                    }else if(device.isOldWspScale()){
                        bleDevice.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                        bleDevice.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                        ScaleWspBleService.start(context, bleDevice, bleUser);
                        SdkLog.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启wsp蓝牙体脂秤连接服务");
                    }else if(device.isNewWspScale()){
                        bleDevice.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                        bleDevice.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                        ScaleNewWspService.start(context, bleDevice, bleUser);
                        SdkLog.info("QNBleApi-qnsdkX-2.27.0","connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                    }else {
                        SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--连接不支持的设备!");
                        // This return skips the callback, so the caller gets no result and
                        // lastStatus keeps its earlier value.
                        return;
                    }
                    
                }else {
                    // No service is started for this type, yet execution still reaches the OK
                    // report below.
                    if( device.isBlockedScaleType() ) {
                        try {
                            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                        } catch (Exception e) {
                            SdkLog.error("QNBleApi-qnsdkX-2.27.0", "connectDevice--乐福秤连接服务不存在");
                        }
                    }else if(device.getDeviceType()==160){
                        bleDevice.setScaleCategory(device.getDecoderDeviceType());
                        HeightScaleBleService.start(context, bleDevice, bleUser);
                       SdkLog.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启身高一体机连接服务");

                    }else {
                        bleDevice.setScaleCategory(device.getDecoderDeviceType());
                        // Decoder type 127 forces algorithm 7 on both the scale and the user.
                        if(device.getDecoderDeviceType()==127){
                            bleDevice.setAlgorithm(7);
                            bleUser.setAlgorithm(7);
                        }
                        ScaleBleService.start(context, bleDevice, bleUser);
                        SdkLog.info("QNBleApi-qnsdkX-2.27.0", "connectDevice--开启蓝牙体脂秤连接服务");
                    }
                }
            }
            // OK means a connection service was started, not that the scale is connected yet.
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.info("QNBleApi-qnsdkX-2.27.0","connectDevice--蓝牙连接服务开启成功,开始连接");
        }

}
