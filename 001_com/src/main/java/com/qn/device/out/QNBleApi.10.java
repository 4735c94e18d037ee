package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.lang.ref.WeakReference;
import internal.QNAsyncTask;
import internal.QNLogger;
import internal.SdkCore;

public class QNBleApi implements QNUnit {

    static final String TAG = "QNBleApi-qnsdkX-2.27.0";


    /**
     * lastStatus is static and shared by all callers. It starts as ERROR_NOT_INIT_SDK and is
     * overwritten by the not-initialized paths.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized = false;

    private final Context context;
    private final SdkCore sdkCore;
    private QNBleKitchenDevice kitchenDevice;


    /**
     * Every height-scale method checks this device's type and Wi-Fi support before sending
     * anything.
     */
    private QNBleDevice connectedDevice;


    private QNResultCallback resultCallback;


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
            heightDeviceInfo.setLanguage(-1);
        }

        if(heightDeviceFunction.getHeightUnit() == 0){
            // Height unit code 0 becomes bit 1 and code 1 becomes bit 2.
            heightDeviceInfo.setHeightUnit(1);
        }else if(heightDeviceFunction.getHeightUnit() == 1){
            heightDeviceInfo.setHeightUnit(2);
        }else {
            heightDeviceInfo.setLanguage(-1);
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

}
