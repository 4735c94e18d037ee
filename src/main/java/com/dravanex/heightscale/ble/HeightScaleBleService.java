package com.dravanex.heightscale.ble;

import android.content.Context;

import com.dravanex.common.Callback;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 身高仪管理服务
 */
public class HeightScaleBleService {

    /**
     * 开始搜索连接设备
     *
     * @param ctx   Context
     * @param scale BleScale
     * @param user  BleUser
     */
    public static void start(Context ctx, final BleScale scale, BleUser user) {
        // Stateless static facade: each call looks up the manager with getInstance(ctx) and holds
        // nothing itself, so any context that reaches the same manager works.
        HeightScaleBleServiceManager.getInstance(ctx).startConnect(ctx, scale, user);
    }

    /**
     * 停止搜索连接设备
     *
     * @param ctx Context
     */
    public static void stop(Context ctx) {
        HeightScaleBleServiceManager.getInstance(ctx).stopConnect();
    }


    /**
     * 发送扫描二维码的url到身高仪
     *
     * @param ctx    Context
     * @param mode   模式
     * @param result 二维码
     * @return boolean
     */
    public static boolean sendQrCodeUrl(Context ctx, UserMode mode, String result) {
        // Returns the manager's result unchanged, and false is the only failure signal the caller
        // gets.
        return HeightScaleBleServiceManager.getInstance(ctx).sendQrCodeUrl(mode, result);
    }

    /**
     * 切换身高仪用户
     *
     * @param ctx  Context
     * @param user 新的用户
     */
    public static void switchHeightScaleUser(Context ctx, BleUser user) {
        HeightScaleBleServiceManager.getInstance(ctx).switchHeightScaleUser(user);
    }

    /**
     * 设置身高仪配置
     *
     * @param ctx               Context
     * @param heightDeviceInfo  heightDeviceInfo
     */
    public static void setHeightScaleConfig(Context ctx, HeightDeviceInfo heightDeviceInfo) {
        HeightScaleBleServiceManager.getInstance(ctx).setHeightScaleConfig(heightDeviceInfo);
    }

    /**
     * 扫描WiFi
     *
     * @param ctx      Context
     * @param callback 结果回调
     */
    public static void scanWifi(Context ctx, Callback<Boolean> callback) {
        // The outcome arrives through the callback, not a return value, so callers must not treat
        // the method returning as completion.
        HeightScaleBleServiceManager.getInstance(ctx).scanWifi(callback);
    }

    /**
     * 开始身高仪WiFi配网
     *
     * @param ctx                  Context
     * @param heightScaleWiFIInfo  heightScaleWiFIInfo
     * @param heightWifiPairResult 结果回调
     */
    public static void startPairHeightScaleWifi(Context ctx, HeightScaleWiFIInfo heightScaleWiFIInfo, Callback<Boolean> heightWifiPairResult) {
        // Pairing results come back through heightWifiPairResult; the wifi info object is handed
        // over without checks here.
        HeightScaleBleServiceManager.getInstance(ctx).startPairHeightScaleWifi(heightScaleWiFIInfo, heightWifiPairResult);
    }

    /**
     * 查询WiFi配网状态
     *
     * @param ctx      Context
     * @param callback 接收回调
     */
    public static void getHeightScaleWifiConfig(Context ctx, Callback<Boolean> callback) {
        HeightScaleBleServiceManager.getInstance(ctx).getHeightScaleWifiConfig(callback);
    }

    /**
     * 清除WiFi
     *
     * @param ctx      Context
     * @param callback 接收回调
     */
    public static void clearHeightScaleWifiConfig(Context ctx, Callback<Boolean> callback) {
        HeightScaleBleServiceManager.getInstance(ctx).clearHeightScaleWifiConfig(callback);
    }

    /**
     * 硬件恢复出厂设置
     *
     * @param ctx      Context
     * @param callback 接收回调
     */
    public static void resetHeightScale(Context ctx, Callback<Boolean> callback) {
        // Factory reset is requested only through the manager, and its outcome reaches the caller
        // through the callback.
        HeightScaleBleServiceManager.getInstance(ctx).resetHeightScale(callback);
    }


    /**
     * 获取身高仪配置
     *
     * @param ctx      Context
     * @param callback 接收回调
     */
    public static void getHeightScaleConfig(Context ctx, Callback<Boolean> callback) {
        HeightScaleBleServiceManager.getInstance(ctx).getHeightScaleConfig(callback);
    }
}
