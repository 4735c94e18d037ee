/*
 * Connects to one height scale over BLE, picks a decoder for it once the link is up, and routes
 * what the decoder reports to a HeightMeasurePresenter or to in-process broadcasts. startConnect
 * stores the scale, user and address, prepares the presenter and asks the base class to connect.
 * onDeviceConnected then creates and registers the decoder. onReceiveData feeds characteristic
 * bytes to that decoder, and the decoder writes back through onWriteScaleData into the BLE
 * manager's command queue. The public command methods only act while a decoder exists. onDestroy
 * tears all of this down and drops the shared instance.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.common.Callback;
import com.dravanex.heightscale.HeightMeasurePresenter;
import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.decoder.HeightCP30ACallback;
import com.dravanex.heightscale.decoder.HeightCP30ADecoderImpl;
import com.dravanex.heightscale.decoder.HeightScaleCompatDecoderImpl;
import com.dravanex.heightscale.decoder.HeightScaleDecoder;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.Decoder;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class HeightScaleBleServiceManager extends BleProfileServiceManager implements HeightScaleBleManager.ScaleBleManagerCallback, HeightScaleDecoderCallBack, ScaleServiceManagerCallBack, HeightCP30ACallback {

    private static final String TAG = "HeightScaleBleServiceManager";

    /**
     * Shared instance handed out by getInstance; onDestroy sets it back to null, so the next
     * getInstance call builds a fresh manager with the context it is given.
     */
    private static HeightScaleBleServiceManager instance;

    /**
     * Created on the first initializeManager call and reused after that; it carries the CP30A flag
     * and the outgoing command queue.
     */
    private HeightScaleBleManager mBleManager;

    /**
     * Null until onDeviceConnected and again after onDestroy; onReceiveData and every command
     * method check it before use.
     */
    private HeightScaleDecoder mDecoder;

    private BleScale mScale;
    private BleUser mUser;
    private HeightMeasurePresenter mPresenter;

    /**
     * The context is used only when a new instance is built; while an instance exists, later
     * callers get it unchanged, whatever context they pass.
     */
    protected static HeightScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeightScaleBleServiceManager(context);
        }
        return instance;
    }

    private HeightScaleBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (mBleManager == null) {
            mBleManager = new HeightScaleBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale scale, BleUser user) {
        // Without a scale and a user no connection is attempted: with no BLE manager the whole
        // service is torn down, otherwise only the current link is dropped.
        if (user == null || scale == null) {
            if (mBleManager == null) {
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            return;
        }
        mUser = user;
        mScale = scale;
        mDeviceAddress = scale.getMac();
        // The CP30A flag is set on the BLE manager here, before the base class starts connecting.
        mBleManager.setCp30A(mScale.isCP30A());

        // The presenter is kept across reconnects and only retargeted to the new address;
        // onDestroy is what discards it.
        if (mPresenter == null) {
            mPresenter = new HeightMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // Hands the address to the base class, which starts the connection that later leads to
        // onDeviceConnected.
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }


    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Category is checked before the CP30A flag, so a 0x90 scale always gets the compat
        // decoder even if it is also marked CP30A; every decoder gets this object as its callback.
        if (mScale.getScaleCategory() == 0x90) {
            mDecoder = new HeightScaleCompatDecoderImpl(mScale, mUser, this);
        } else if (mScale.isCP30A()) {
            mDecoder = new HeightCP30ADecoderImpl(mScale, mUser, this);
        } else {
            mDecoder = new HeightScaleDecoderImpl(mScale, mUser, this);
        }
        // Publishes the active decoder through HeightScaleDecoderManager so code outside this
        // class can reach it; onDestroy clears it again.
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Bytes that arrive before a decoder is chosen are dropped.
        if (mDecoder == null) {
            return;
        }
        if (BleConst.UUID_BATTERY_INFO_READER.equals(characteristic.getUuid())) {
            // Battery reads skip the decoder; the first byte is masked to read as unsigned, so
            // 0xFF gives 255 rather than -1.
            onGetBatteryInfo(characteristic.getValue()[0] & 0xFF);
            return;
        }
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onDestroy() {
        // Only decoders that are also a Decoder get the doOnDestroy hook.
        if (mDecoder != null && mDecoder instanceof Decoder) {
            ((Decoder) mDecoder).doOnDestroy();
        }
        mDecoder = null;
        // The global decoder registration is cleared only if a scale was ever set, which is when
        // onDeviceConnected could have registered one.
        if (mScale != null) {
            HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        }
        // Disconnects only while the base class reports a live connection.
        if (mBleManager != null && mConnected) {
            mBleManager.disconnect();
        }
        // Clearing the flag first makes any later onMeasureStateChange report from a decoder a
        // no-op.
        mConnected = false;
        if (mPresenter != null) {
            // The presenter is told state 0 directly, bypassing the connected check, before it is
            // discarded.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;

        mPresenter = null;
        super.onDestroy();
        // Clearing the singleton last means a later getInstance call never returns this torn-down
        // object.
        instance = null;
    }

    @Override
    public void onDeviceReady() {
        //类别为0x90的设备在onStartInteracting中才通知就绪
        if (mScale != null && mScale.getScaleCategory() != 0x90) {
            super.onDeviceReady();
        }
    }

    @Override
    public void onStartInteracting() {
        // Reports ready to the base class whatever the scale category, then signals that
        // interaction is allowed; for category 0x90 this is the only ready notice.
        super.onDeviceReady();
        noticeAllowInteract();
    }

    @Override
    public void onGetBarCodeGunState(boolean state) {
        if (mPresenter != null) {
            mPresenter.onGetBarCodeGunState(state);
        }
    }

    @Override
    public void onGetHeightDeviceInfo(HeightDeviceInfo info) {
        if (mPresenter != null) {
            mPresenter.onGetHeightDeviceInfo(info);
        }
    }

    @Override
    public void onGetResetFactory(boolean state) {
        if (mPresenter != null) {
            mPresenter.onGetResetFactory(state);
        }
    }

    @Override
    public void onScanWifiFinish(int state) {
        if (mPresenter != null) {
            mPresenter.onScanWifiFinish(state);
        }
    }

    @Override
    public void onScanWifiInfo(HeightScaleWiFIInfo info) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(info);
        }
    }

    @Override
    public void onClearWifiConfig(boolean state) {
        if (mPresenter != null) {
            mPresenter.onClearWifiConfig(state);
        }
    }

    @Override
    public void onGetWifiSSIDSuccess(String ssid) {
        if (mPresenter != null) {
            mPresenter.onGetWifiSSID(ssid, true);
        }
    }

    @Override
    public void onGetWifiSSIDFail() {
        if (mPresenter != null) {
            // A failed SSID read reaches the presenter as an empty SSID with the flag false.
            mPresenter.onGetWifiSSID("", false);
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State changes that arrive after disconnect are ignored.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double impediance) {
        // The impedance value is discarded, and the status passed on is null.
        onGetRealTimeWeight(weight, null);
    }

    @Override
    public void onGetRealTimeWeight(double weight, HeightModeStatus status) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, status, mScale);
        }
    }

    @Override
    public void onGetBarCode(String barCode) {
        if (mPresenter != null) {
            mPresenter.onGetBarCode(barCode, mScale);
        }
    }

    @Override
    public void onGetBarCodeFail() {
        if (mPresenter != null) {
            mPresenter.onGetBarCodeFail(mScale);
        }
    }

    @Override
    public void onSetCompatConfigResult(CompatHeightScaleConfigResult result) {
        if (mPresenter != null) {
            mPresenter.onSetCompatConfigResult(result, mScale);
        }
    }
    @Override
    public void onGetData(ScaleMeasuredBean data, BleScale scale) {
        if (mPresenter != null) {
            mPresenter.onGetData(data, scale);
        }
    }

    /**
     * The QN-HS decoder's result, which names no scale.
     */
    @Override
    public void onGetData(ScaleMeasuredBean data) {
        // Fills in the scale from startConnect, because this result names none.
        onGetData(data, mScale);
    }

    @Override
    public void onGetOriginData(ScaleMeasuredBean data, BleScale scale) {

    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> measuredBeans) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(measuredBeans, mScale);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] numbers) {
        //do nothing
    }

    @Override
    public void onWriteScaleData(UUID characterUUID, byte[] data) {
        if (mBleManager != null) {
            // The characteristic UUID is not used; the bytes go into the BLE manager's command
            // queue.
            mBleManager.addCmd(data);
        }
    }

    @Override
    public void readBattery(UUID serviceUUID) {
        if (mBleManager != null) {
            // The service UUID is not used; the BLE manager's own battery read is started instead.
            mBleManager.readBatteryLevel();
        }
    }

    @Override
    public void onGetBatteryInfo(int batteryInfo) {
        // Sent through LocalBroadcastManager, so only receivers in this process see it; the
        // current device address lets them tell scales apart.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryInfo);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isSupport) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupport);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    @Override
    public void getStableWeightData(double stableWeightKg, int precisionLb) {
        // Only the kg weight, address and scale are broadcast; precisionLb is not passed on.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", mScale);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeightKg);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 获取实时身高的回调
     *
     * @param height 身高
     * @param status      测量状态
     */
    @Override
    public void getRealTimeHeight(double height, HeightModeStatus status) {
        if (mPresenter != null) {
            mPresenter.getRealTimeHeight(height, status, mScale);
        }
    }

    /**
     * 获取实时身高失败
     *
     * @param status 测量状态
     */
    @Override
    public void getRealTimeHeightFail(HeightModeStatus status) {
        if (mPresenter != null) {
            mPresenter.getRealTimeHeightFail(status, mScale);
        }
    }

    @Override
    public void onGetCP30AData(ScaleHeightBean scaleHeightBean) {
        // CP30A results go out as a broadcast, not to the presenter.
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_HEIGHT_RESULT");
        intent.putExtra("com.dravanex.heightscale.EXTRA_HEIGHT_RESULT", scaleHeightBean);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 发送二维码地址到设备
     * 仅限 HeightScaleDecoderImpl 及 HeightScaleCompatDecoderImpl 使用
     *
     * @param userMode 用户模式
     * @param url      二维码地址
     * @return 解码器是否支持及发送结果，不支持时为false
     */
    public boolean sendQrCodeUrl(UserMode userMode, String url) {
        // A CP30A decoder, or no decoder at all (instanceof is false for null), gets false and
        // nothing is sent.
        if (!(mDecoder instanceof HeightScaleDecoderImpl) && !(mDecoder instanceof HeightScaleCompatDecoderImpl)) {
            return false;
        }
        return mDecoder.sendQrCodeUrl(userMode, url);
    }

    /**
     * 切换用户
     *
     * @param user 需要切换到哪个user
     */
    public void switchHeightScaleUser(BleUser user) {
        // The user is stored even with no decoder, so a decoder created later in onDeviceConnected
        // starts with this user.
        this.mUser = user;
        if (mDecoder != null) {
            mDecoder.setUser(user);
        }
    }

    /**
     * 设置称的配置
     */
    public void setHeightScaleConfig(HeightDeviceInfo heightDeviceInfo) {
        // Without a decoder the configuration is dropped silently, with no result reported.
        if (mDecoder != null) {
            mDecoder.setHeightScaleConfig(heightDeviceInfo);
        }
    }


    /**
     * 扫描WiFi热点
     */
    public void scanWifi(Callback<Boolean> callback) {
        // With no decoder the callback gets false. The same holds for every command method
        // below. A true result only means the command was handed to the decoder.
        if (mDecoder != null) {
            // An unsupported scan is refused here, before anything is sent to the scale.
            if (!mDecoder.isSupportDeviceScanWifi()) {
                //是否支持扫描wifi
                callback.accept(false);
            } else {
                mDecoder.startScanWifi();
                callback.accept(true);
            }
        } else {
            callback.accept(false);
        }
    }

    /**
     * 配对WiFi信息
     */
    public void startPairHeightScaleWifi(HeightScaleWiFIInfo wifiInfo, Callback<Boolean> callback) {
        // Unlike the other commands, there is no support check, so any decoder gets the Wi-Fi
        // details and the callback reports true.
        if (mDecoder != null) {
            mDecoder.sendWIFIInfo(wifiInfo);
            callback.accept(true);
        } else {
            callback.accept(false);
        }
    }

    /**
     * 获取已经配对过了的WiFi信息
     */
    public void getHeightScaleWifiConfig(Callback<Boolean> callback) {
        if (mDecoder != null) {
            // Both fetching and clearing the stored Wi-Fi config depend on the decoder's Wi-Fi
            // control support flag.
            if (!mDecoder.isSupportWifiCtrl()) {
                callback.accept(false);
            } else {
                mDecoder.fetchWifiConfig();
                callback.accept(true);
            }
        } else {
            callback.accept(false);
        }
    }

    /**
     * 删除配对过的WiFi信息
     */
    public void clearHeightScaleWifiConfig(Callback<Boolean> callback) {
        if (mDecoder != null) {
            if (!mDecoder.isSupportWifiCtrl()) {
                callback.accept(false);
            } else {
                mDecoder.clearWifiConfig();
                callback.accept(true);
            }
        } else {
            callback.accept(false);
        }
    }

    /**
     * 重置设备
     */
    public void resetHeightScale(Callback<Boolean> callback) {
        if (mDecoder != null) {
            // A factory reset is sent only when the decoder says it supports one.
            if (!mDecoder.isSupportInitFac()) {
                callback.accept(false);
            } else {
                mDecoder.resetFactory();
                callback.accept(true);
            }
        } else {
            callback.accept(false);
        }
    }

    /**
     * The callback only tells whether the device-info read was issued, not what it returned.
     */
    public void getHeightScaleConfig(Callback<Boolean> callback) {
        if (mDecoder != null) {
            if (!mDecoder.isSupportDeviceInfoRead()) {
                callback.accept(false);
            } else {
                mDecoder.readDeviceInfo();
                callback.accept(true);
            }
        } else {
            callback.accept(false);
        }
    }
}
