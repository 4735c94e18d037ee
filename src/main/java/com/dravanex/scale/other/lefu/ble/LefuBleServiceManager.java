/*
 * Drives one scale connection and routes its traffic. connect stores the scale and user, creates
 * or retargets the MeasurePresenter and starts the link. Once connected, a LefuDataDecoder is
 * built, and each characteristic value from LefuBleManager is fed to it. The decoder calls back
 * into this same object, which writes frames through LefuBleManager, forwards states, weights and
 * results to the presenter, and broadcasts stable weights. One shared instance exists; onDestroy
 * tears everything down and clears it, so the next getInstance builds a fresh manager.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.ble.LefuBleManager.LefuBleManagerCallbacks;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙服务的控制器类
 * 其中connect/releaseConnection方法为蓝牙连接的入口与结束<br>
 * 处理一些接口与外层业务通信的逻辑<br>
 */
public class LefuBleServiceManager extends BleProfileServiceManager implements LefuBleManagerCallbacks, LefuBleCallback {
    private static final String logTag = LefuBleServiceManager.class.getSimpleName();
    private static LefuBleServiceManager instance;
    /* 蓝牙秤数据管理 **/
    private LefuBleManager bleManager;
    //数据解析逻辑类
    private LefuDataDecoder decoder;
    /* 蓝牙秤配置 **/
    private BleScale scale;
    /* 用户配置 **/
    private BleUser user;
    // 回调给外部数据
    private MeasurePresenter presenter;

    protected static LefuBleServiceManager getInstance(Context context) {
        // The instance is created lazily. After onDestroy it is null again, so a later call
        // returns a new manager with no scale, user or presenter.
        if (instance == null) {
            instance = new LefuBleServiceManager(context);
        }
        return instance;
    }

    private LefuBleServiceManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new LefuBleManager(mContext);
        }
        return bleManager;
    }

    // 连接秤设备，用户或秤为空时断开连接
    public void connect(Context context, final BleScale bleScale, final BleUser bleUser) {
        // A missing user or scale counts as a disconnect request. With no BLE manager yet, the
        // whole manager is destroyed; otherwise only the link drops and the stored state stays.
        if (bleUser == null || bleScale == null) {
            if (bleManager == null) {
                QNLogUtils.logAndWrite(logTag, "mBleManager为空断开连接");
                onDestroy();
            } else {
                bleManager.disconnect();
            }
            QNLogUtils.logAndWrite(logTag, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        this.user = bleUser;
        this.scale = bleScale;
        mDeviceAddress = bleScale.getMac();
        // The presenter is reused across connects and only pointed at the new MAC address.
        if (presenter == null) {
            presenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            presenter.setDeviceAddress(mDeviceAddress);
        }
        // 连接
        super.onStart(mDeviceAddress);
    }

    public void releaseConnection() {
        onDestroy();
    }

    /**
     * 连接成功后创建数据解析类
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Each connection gets a new decoder, which resets its duplicate check and its one-time
        // config write and picks up the scale and user from the latest connect.
        decoder = new LefuDataDecoder(this.scale, this.user, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Frames arriving before the connected callback, or after onDestroy, are ignored.
        if (decoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 当服务销毁时
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // The decoder is dropped first so frames arriving during teardown are ignored, and the
        // presenter hears state 0 before it is released.
        decoder = null;
        if (scale != null && scale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (bleManager != null) {
            if (mConnected) {
                bleManager.disconnect();
            }
        }
        mConnected = false;
        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        presenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared last, so getInstance never hands out this destroyed manager again.
        instance = null;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID characteristicUuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // The UUID from the decoder is not used, because LefuBleManager writes to its own write
        // characteristic and drops data when it has none.
        bleManager.sendData(data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(logTag, "onMeasureStateChange--newState:" + newState);
        // State changes reported while not connected are logged but not passed on.
        if (!mConnected) {
            return;
        }
        if (presenter != null) {
            presenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLb) {
        if (presenter != null) {
            presenter.onGetRealTimeWeight(weight, weightLb);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (presenter != null) {
            presenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storedData) {
        if (presenter != null) {
            presenter.onGetStoreData(storedData);
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        // Each distinct stable weight goes out as a local broadcast with the device address, so
        // listeners other than the presenter also receive it.
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }
}
