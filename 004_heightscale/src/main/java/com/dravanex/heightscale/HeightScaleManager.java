package com.dravanex.heightscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.feature.TaskResponseCode;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.abstraction.listener.HeightScaleDataListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleEventListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleScanListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleStatusListener;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

import java.util.List;

/**
 * 身高秤业务控制层
 */
@SuppressWarnings("unused")
public class HeightScaleManager extends DeviceManager<HeightScaleProfileExecutorImpl, HeightScaleDevice>
        implements HeightScaleStatusListener, HeightScaleDataListener, HeightScaleEventListener{

    private static final String TAG = "HeightScale";

    /**
     * The static field holds the context returned by BleOperator.getApplicationCtx, not the
     * caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static HeightScaleManager instance = null;

    private HeightScaleScanListener heightScaleScanListener;

    private HeightScaleStatusListener heightScaleStatusListener;

    private HeightScaleDataListener heightScaleDataListener;

    private HeightScaleEventListener heightScaleEventListener;

    /**
     * 构造方法
     */
    private HeightScaleManager(Context context) {
        mContext = context;
        // Every listener callback is posted to this main-looper handler, so listeners run on the
        // UI thread whatever thread reported the event.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing when no application context can be resolved. Otherwise it registers the manager
     * for scan results, which is what makes onDeviceAppear fire.
     */
    public static void init(Context context) {
        HeightScaleManager heightScaleManager = HeightScaleManager.getInstance(context);
        if (null == heightScaleManager) {
            return;
        }
        BleOperator.addScanListener(heightScaleManager);//加入到自动扫描监听
    }

    /**
     * 单例模式获取对象
     *
     * @param context 环境
     * @return Manager instance
     */
    public static HeightScaleManager getInstance(Context context) {
        // Returns null instead of throwing when no context can be resolved, so callers must check
        // the result.
        Context applicationContext = BleOperator.getApplicationCtx(context);
        if (null == applicationContext) {
            return null;
        }
        // Double-checked locking on the volatile field, using BleProfileExecutor.class as the
        // lock. Only the first successful call creates the instance; later context arguments are
        // ignored.
        if (null == instance) {
            synchronized (BleProfileExecutor.class) {
                if (null == instance) {
                    instance = new HeightScaleManager(applicationContext);
                }
            }
        }
        return instance;
    }


    /**
     * Register HeightScaleScanListener
     *
     * @param heightScaleScanListener 设备扫描监听
     */
    @SuppressWarnings("unused")
    public void setHeightScaleScanListener(HeightScaleScanListener heightScaleScanListener) {
        // Each listener is a single slot: a new value replaces the old one, and null silences
        // those callbacks because every callback checks for null.
        this.heightScaleScanListener = heightScaleScanListener;
    }

    /**
     * Register HeightScaleStatusListener
     *
     * @param heightScaleStatusListener 设备间连接状态监听
     */
    @SuppressWarnings("unused")
    public void setHeightScaleStatusListener(HeightScaleStatusListener heightScaleStatusListener) {
        this.heightScaleStatusListener = heightScaleStatusListener;
    }

    /**
     * Register HeightScaleDataListener
     *
     * @param heightScaleDataListener 测量数据监听
     */
    @SuppressWarnings("unused")
    public void setHeightScaleDataListener(HeightScaleDataListener heightScaleDataListener) {
        this.heightScaleDataListener = heightScaleDataListener;
    }

    /**
     * Register heightScaleEventListener
     *
     * @param heightScaleEventListener 配网以及单位设置结果监听
     */
    @SuppressWarnings("unused")
    public void setHeightScaleEventListener(HeightScaleEventListener heightScaleEventListener) {
        this.heightScaleEventListener = heightScaleEventListener;
    }

    /**
     * 发送 Wifi 信息
     *
     * @param heightScaleWifiInfo 要发送的 Wifi 账号以及密码信息体
     * @param heightScaleDevice   {@link HeightScaleDevice}
     * @return boolean 是否发送成功
     */
    @SuppressWarnings("unused")
    public boolean sendWifiInfo(HeightScaleWifiInfo heightScaleWifiInfo, HeightScaleDevice heightScaleDevice) {
        // The checks run in order: nulls, Wi-Fi info, device, then double-scale support. Only
        // double scales accept Wi-Fi settings.
        if (null == heightScaleWifiInfo
                || null == heightScaleDevice) {
            QNLogger.logE(TAG, "传入的 heightScaleWifiInfo 或 heightScaleDevice 为null!");
            return false;
        }
        if (!heightScaleWifiInfo.checkValid()) {
            QNLogger.logE(TAG, "无效的WiFi配置: " + heightScaleWifiInfo);
            return false;
        }
        if (!heightScaleDevice.checkValid()) {
            QNLogger.logE(TAG, "无效的设备: " + heightScaleDevice);
            return false;
        }
        if (!heightScaleDevice.isHeightDoubleScale()) {
            QNLogger.logE(TAG, "此设备不支持配置wifi");
            return false;
        }
        // A return value of true only means the info was handed to a connected executor for this
        // MAC. It does not mean the scale accepted it.
        HeightScaleProfileExecutorImpl profileExecutor = mDeviceMap.get(heightScaleDevice.getMac());

        if (null != profileExecutor && profileExecutor.isConnected) {
            profileExecutor.sendWifiInfo(heightScaleWifiInfo);
            return true;
        } else {
            QNLogger.logE(TAG, "尚未连接到此设备");
            return false;
        }
    }

    @Override
    public void onDeviceAppear(int callbackType, ScanResult result) {
        // Scan results for which buildDevice returns null are dropped silently.
        HeightScaleDevice heightScaleDevice = HeightScaleDevice.buildDevice(result);
        if (null != heightScaleDevice) {
            QNLogger.logD(TAG, "发现身高秤: " + heightScaleDevice);
            if (null != heightScaleScanListener) {
                mHandler.post(() -> heightScaleScanListener.onDeviceAppear(heightScaleDevice));
            }
        }
    }

    @Override
    public void onStartScan() {
        QNLogger.logD(TAG, "onStartScan: ");
    }

    @Override
    public void onStopScan() {
        QNLogger.logD(TAG, "onStopScan: ");
    }

    /**
     * 连接均调用此方法
     *
     * @param targetDevice 连接目标设备
     * @param operation    连接流程
     * @return {@link TaskResponseCode}
     */
    @Override
    public TaskResponseCode connect(HeightScaleDevice targetDevice, Operation operation) {
        // A weight unit is always required. A length unit is required only for scales that are not
        // double scales.
        if (null == operation
                || null == operation.getWeightUnit()
                || (!targetDevice.isHeightDoubleScale() && null == operation.getLengthUnit())) {
            QNLogger.logE(TAG, "操作符无效");
            return TaskResponseCode.PARAMETER_INVALID;
        }
        if (!TextUtils.isEmpty(targetDevice.getMac())) {

            HeightScaleProfileExecutorImpl profileExecutor = mDeviceMap.get(targetDevice.getMac());

            // An existing executor for the same MAC is disconnected and replaced, so the map holds
            // at most one executor per MAC.
            if (null != profileExecutor) {
                //disconnect last time
                profileExecutor.disconnect();
                QNLogger.logE(TAG, "重复连接，先执行断开操作");
            }
            profileExecutor = new HeightScaleProfileExecutorImpl(mContext, targetDevice, operation);
            mDeviceMap.put(targetDevice.getMac(), profileExecutor);

            QNLogger.logD(TAG, "Put Action Now Height DeviceMap Size: " + mDeviceMap.size());
            profileExecutor.connect();
        }
        return TaskResponseCode.SUCCESS;
    }


    /**
     * 断开设备连接
     *
     * @param mac 目标断开的设备Mac
     */
    public void disconnect(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl profileExecutor = mDeviceMap.get(mac);
            if (null != profileExecutor) {
                profileExecutor.disconnect();
            }
        }
    }

    @Override
    protected synchronized void removeDevice(String mac, HeightScaleProfileExecutorImpl applyRemoveImpl) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl profileExecutor = mDeviceMap.get(mac);
            if (null != profileExecutor) {
                // Removal happens only when the stored executor equals the one requesting it. This
                // keeps a late callback from a replaced executor from evicting the newer one that
                // connect put in the map.
                if (profileExecutor.equals(applyRemoveImpl)) {//同一连接对象，移除
                    mDeviceMap.remove(mac);
                    QNLogger.logD(TAG, "Now Height DeviceMap Size: " + mDeviceMap.size());
                }
            }
        }
    }

    @Override
    public void onConnected(HeightScaleDevice heightScaleDevice) {
        // Like every callback below, this is dropped when the listener or device is null;
        // otherwise it is posted to the main thread.
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onConnected(heightScaleDevice));
        }
    }

    @Override
    public void onDisconnected(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDisconnected(heightScaleDevice));
        }
    }

    @Override
    public void onConnectFail(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onConnectFail(heightScaleDevice));
        }
    }

    @Override
    public void onDeviceAllowInteract(TaskResponseCode responseCode, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDeviceAllowInteract(responseCode, heightScaleDevice));
        }
    }

    @Override
    public void onGetRealTimeWeightData(HeightScaleData weightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeWeightData(weightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureFatEndData(HeightScaleData weightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureFatEndData(weightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeartEndData(HeightScaleData weightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeartEndData(weightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetRealTimeHeightData(HeightScaleData weightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeHeightData(weightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeightEndData(HeightScaleData weightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeightEndData(weightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onMeasureFail(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onMeasureFail(heightScaleDevice));
        }
    }

    @Override
    public void onGetStorageData(List<HeightScaleData> storedData, HeightScaleDevice heightScaleDevice) {
        // Null or empty storage lists are never delivered.
        if (null != heightScaleDataListener && null != storedData
                && !storedData.isEmpty()
                && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetStorageData(storedData, heightScaleDevice));
        }
    }

    @Override
    public void onStartPairNet(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onStartPairNet(heightScaleDevice));
        }
    }

    @Override
    public void onPairNetSuccess(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onPairNetSuccess(heightScaleDevice));
        }
    }

    @Override
    public void onPairNetFail(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onPairNetFail(heightScaleDevice));
        }
    }

    @Override
    public void onSetUnitResult(TaskResponseCode responseCode, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onSetUnitResult(responseCode, heightScaleDevice));
        }
    }
}
