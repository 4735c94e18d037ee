/*
 * Turns height-scale device events into local broadcasts so other parts of the app can react
 * without holding a reference to this presenter. Each method builds an Intent with its own action
 * string and tags it with the inherited device address. It adds that event's payload, and the
 * scale object where one is passed, then sends it through LocalBroadcastManager using the
 * inherited context. No state is kept between calls, so the methods can be called in any order.
 */
package com.dravanex.heightscale;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;

/**
 * Receivers tell events apart only by these literal action strings and read payloads by literal
 * extra keys, so any renamed string here must be changed on the receiving side too.
 */
public class HeightMeasurePresenter extends MeasurePresenter {
    /**
     * Passes the address and context straight to MeasurePresenter; every broadcast below reads
     * them back as mDeviceAddress and mCtx.
     */
    public HeightMeasurePresenter(String mDeviceAddress, Context mCtx) {
        super(mDeviceAddress, mCtx);
    }

    /**
     * 身高体重仪实时回调体重
     *
     * @param weight 实时体重
     * @param mode   模式状态
     * @param scale  体脂计对象
     */
    public void onGetRealTimeWeight(double weight, HeightModeStatus mode, BleScale scale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Only this action carries a connection-state extra, and its value is the hard-coded 1
        // rather than anything read from the device or the parameters.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        // The same mode-status key is used by the weight, height and height-failure actions, so
        // one receiver can read the mode from any of the three.
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", mode);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        // LocalBroadcastManager delivers only inside this app's process, so a receiver must
        // register through LocalBroadcastManager, not Context.registerReceiver, to get this
        // intent.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取扫码结果
     *
     * @param barcode 条码
     * @param scale  体脂计对象
     */
    public void onGetBarCode(String barcode, BleScale scale) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_GET_BARCODE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_GET_BARCODE", barcode);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取扫码失败
     *
     * @param scale 体脂计对象
     */
    public void onGetBarCodeFail(BleScale scale) {
        // No barcode extra is added on failure, so a receiver that reads the barcode key for this
        // action gets null.
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取兼容配置结果
     *
     * @param result CompatHeightScaleConfigResult
     * @param scale  体脂计对象
     */
    public void onSetCompatConfigResult(CompatHeightScaleConfigResult result, BleScale scale) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_COMPAT_CONFIG_RESULT");
        // The result object is stored under its own key beside the address and scale, so receivers
        // read all three from one intent.
        intent.putExtra("com.dravanex.heightscale.EXTRA_COMPAT_CONFIG_RESULT", result);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 测量实时身高
     *
     * @param height    身高
     * @param modeState 模式状态
     * @param scale     体脂计对象
     */
    public void getRealTimeHeight(double height, HeightModeStatus modeState, BleScale scale) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Height is stored as a double, so it must be read with getDoubleExtra; reading it with
        // another type's getter returns that getter's default instead.
        intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", height);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", modeState);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 测量实时身高失败
     *
     * @param modeState 模式状态
     * @param scale     体脂计对象
     */
    public void getRealTimeHeightFail(HeightModeStatus modeState, BleScale scale) {
        // The failure action carries the mode but no height extra; a getDoubleExtra call on it
        // returns the caller's default value.
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", modeState);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * From this method on, no scale object is attached, so the device address is the only extra
     * that identifies the sender.
     */
    public void onGetBarCodeGunState(boolean isBarcodeGunState) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_BARCODE_GUN_STATE", isBarcodeGunState);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetHeightDeviceInfo(HeightDeviceInfo heightDeviceInfo) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_GET_HEIGHT_DEVICE_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_HEIGHT_DEVICE_INFO", heightDeviceInfo);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetResetFactory(boolean resetFactory) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_RESET_FACTORY");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_RESET_FACTORY", resetFactory);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetWifiSSID(String wifiNameSsidResult, boolean getWifiSuccess) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_GET_WIFI_SSID");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The success flag and the SSID go under two keys that differ by one word; mixing them up
        // reads a boolean as a string or the reverse.
        intent.putExtra("com.dravanex.heightscale.EXTRA_GET_WIFI_SSID", getWifiSuccess);
        intent.putExtra("com.dravanex.heightscale.EXTRA_WIFI_SSID", wifiNameSsidResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onClearWifiConfig(boolean clearWifiConfig) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_CLEAR_WIFI_CONFIG");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Carries only the boolean outcome and the address; no Wi-Fi details are attached.
        intent.putExtra("com.dravanex.heightscale.EXTRA_CLEAR_WIFI_CONFIG", clearWifiConfig);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onFetchWifiInfo(HeightScaleWiFIInfo heightScaleWiFIInfo) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_FETCH_WIFI_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The whole Wi-Fi info object travels in one extra, so the receiver unpacks its fields
        // rather than reading separate keys.
        intent.putExtra("com.dravanex.heightscale.EXTRA_FETCH_WIFI_INFO", heightScaleWiFIInfo);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onScanWifiFinish(int scanWifiStatus) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_SCAN_WIFI_FINISH");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The status int is forwarded unchanged; this class does not check or map its values.
        intent.putExtra("com.dravanex.heightscale.EXTRA_SCAN_WIFI_FINISH", scanWifiStatus);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
