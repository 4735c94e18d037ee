package com.qn.device.out;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import java.util.Date;

import util.AlgorithmMatcher;
import util.DateUtils;
import util.QNLogger;
import util.ScanChecker;
import util.UnitConverter;
import app.bits.BitMaps;

/**
 * 高层接口
 */
public class QNBleApi implements QNUnit {

    /**
     * Static, so one init flag covers every QNBleApi instance. While it is false, the public build
     * and disconnect methods report ERROR_NOT_INIT_SDK and return without doing anything.
     */
    static boolean sdkInitialized; // 检查SDK是否初始化
    private final Context context;
    private QNBleDevice connectedDevice;
    private BleReceivers.StateReceiver stateReceiver;
    private OtaReceiver otaEventReceiver;
    private ScaleEventReceiver dataReceiver;
    private DeviceSessionHolder deviceSession;
    private BleReceivers.ConnectionHelper connectionListener;
    private KitchenDataReceiver deviceStore;
    private QNUser user;
    /**
     * Shared by every instance and overwritten by each failing check just before its callback
     * fires. It starts as ERROR_NOT_INIT_SDK, so it reads as "not initialised" until some check
     * assigns it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;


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
        disconnectDevice2(mac, callback);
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
        if (deviceSession != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceSession);
            deviceSession = null;
        }
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--listener==null");
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--设置蓝牙数据监听");
        // The current connectedDevice and user are passed in at construction. To use a different
        // device or user, call this again after they change.
        deviceSession = new DeviceSessionHolder(context, connectedDevice, user, listener);
        deviceSession.register(context);
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setDataListener--设置秤事件监听");
        dataReceiver = new ScaleEventReceiver(connectedDevice, user, listener);
        dataReceiver.register(context);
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
    
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--listener==null");
            if (otaEventReceiver!=null){
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver =null;
            }
            return;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.27.0","setQNBleOTAListener--设置蓝牙数据监听");
        otaEventReceiver = new OtaReceiver(listener);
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
        return UnitConverter.formatWeight(targetWeight, BitMaps.toBit(qnUnit));
    }

    /**
     * qnUnit is mapped through BitMaps.toBit before the conversion, so callers pass the QNUnit
     * value, not the mapped one.
     */
    public double convertWeight(double weight, int qnUnit) {
        return UnitConverter.convertWeight(weight, BitMaps.toBit(qnUnit));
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


}
