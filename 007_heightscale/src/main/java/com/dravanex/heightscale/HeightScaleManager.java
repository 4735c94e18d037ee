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
 * 蓝牙连接管理类，此类为入口
 *
 *
 */
public class HeightScaleManager extends DeviceManager<HeightScaleProfileExecutorImpl, HeightScaleDevice> implements HeightScaleStatusListener, HeightScaleDataListener, HeightScaleEventListener {

    /**
     * Holds only the context returned by BleOperator.getApplicationCtx, never the caller's own
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile HeightScaleManager instance = null;

    private HeightScaleScanListener heightScaleScanListener;
    private HeightScaleStatusListener heightScaleStatusListener;
    private HeightScaleDataListener heightScaleDataListener;
    private HeightScaleEventListener heightScaleEventListener;

    /**
     * Callbacks are posted through a main-looper handler, so every listener below runs on the main
     * thread.
     */
    private HeightScaleManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Registers the singleton for scan results. If no context can be obtained, nothing is
     * registered.
     */
    public static void init(Context context) {
        HeightScaleManager heightManager = HeightScaleManager.getInstance(context);
        if (null != heightManager) {
            BleOperator.addScanListener(heightManager);
        }
    }

    /**
     * Returns null when BleOperator yields no context. The first successful call fixes the
     * context, and later calls ignore theirs.
     */
    public static HeightScaleManager getInstance(Context context) {
        Context ctx = BleOperator.getApplicationCtx(context);
        if (null != ctx) {
            if (null == HeightScaleManager.instance) {
                // Double-checked locking on a volatile field, so other threads never see a partly
                // built instance.
                synchronized (BleProfileExecutor.class) {
                    if (null == HeightScaleManager.instance) {
                        HeightScaleManager.instance = new HeightScaleManager(ctx);
                    }
                }
            }
            return HeightScaleManager.instance;
        }

        return null;
    }

    /**
     * Each setter replaces the single listener of its kind. Passing null silences those callbacks,
     * because each callback checks for null before posting.
     */
    public void setHeightScaleScanListener(HeightScaleScanListener heightScaleScanListener) {
        this.heightScaleScanListener = heightScaleScanListener;
    }

    public void setHeightScaleStatusListener(HeightScaleStatusListener heightScaleStatusListener) {
        this.heightScaleStatusListener = heightScaleStatusListener;
    }

    public void setHeightScaleDataListener(HeightScaleDataListener heightScaleDataListener) {
        this.heightScaleDataListener = heightScaleDataListener;
    }

    public void setHeightScaleEventListener(HeightScaleEventListener heightScaleEventListener) {
        this.heightScaleEventListener = heightScaleEventListener;
    }

    /**
     * Returns false for null arguments, invalid WiFi info, an invalid device, a device that is not
     * a double scale, or no live connection. True only means the info was handed to the executor.
     */
    public boolean sendWifiInfo(HeightScaleWifiInfo heightScaleWifiInfo, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleWifiInfo && null != heightScaleDevice) {
            if (!heightScaleWifiInfo.checkValid()) {
                QNLogger.logE("HeightScale", "无效的WiFi配置: " + heightScaleWifiInfo);
                return false;
            }
            if (!heightScaleDevice.checkValid()) {
                QNLogger.logE("HeightScale", "无效的设备: " + heightScaleDevice);
                return false;
            }
            if (!heightScaleDevice.isHeightDoubleScale()) {
                QNLogger.logE("HeightScale", "此设备不支持配置wifi");
                return false;
            }

            // The executor is looked up by MAC, so the device must have been connected through
            // this manager's connect().
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(heightScaleDevice.getMac());
            if (null != executorImpl && executorImpl.isConnected) {
                executorImpl.sendWifiInfo(heightScaleWifiInfo);
                return true;
            } else {
                QNLogger.logE("HeightScale", "尚未连接到此设备");
                return false;
            }
        } else {
            QNLogger.logE("HeightScale", "传入的 heightScaleWifiInfo 或 heightScaleDevice 为null!");
            return false;
        }
    }

    //region Scan callback

    public void onDeviceAppear(int callbackType, ScanResult scanResult) {
        // Scan results that buildDevice cannot turn into a device are dropped silently.
        HeightScaleDevice heightScaleDevice = HeightScaleDevice.buildDevice(scanResult);

        if (null == heightScaleDevice) {
            return;
        }
        QNLogger.logD("HeightScale", "发现身高秤: " + heightScaleDevice.toString());
        if (null != heightScaleScanListener) {
            mHandler.post(() -> heightScaleScanListener.onDeviceAppear(heightScaleDevice));
        }
    }

    public void onStartScan() {
        QNLogger.logD("HeightScale", "onStartScan: ");
    }

    public void onStopScan() {
        QNLogger.logD("HeightScale", "onStopScan: ");
    }

    //endregion

    @Override
    public void connect(HeightScaleDevice targetDevice, Operation operation) {
        // A weight unit is always required. A length unit is required unless the device is a
        // double scale. targetDevice must not be null. An empty MAC is ignored without a log.
        if (null != operation && null != operation.getWeightUnit() && (targetDevice.isHeightDoubleScale() || null != operation.getLengthUnit())) {
            if (!TextUtils.isEmpty(targetDevice.getMac())) {
                HeightScaleProfileExecutorImpl executorImpl;

                executorImpl = mDeviceMap.get(targetDevice.getMac());
                // 先对已存在异常行为进行断开
                if (null != executorImpl) {
                    // The old executor is told to disconnect but is replaced in the map right
                    // away, before it has removed itself.
                    executorImpl.disconnect();
                    QNLogger.logE("HeightScale", "重复连接，先执行断开操作");
                }

                // 建立一个新的连接
                executorImpl = new HeightScaleProfileExecutorImpl(mContext, targetDevice, operation);

                // A put on an existing MAC overwrites the old entry. removeDevice's identity check
                // keeps the old executor from later evicting this one.
                mDeviceMap.put(targetDevice.getMac(), executorImpl);
                QNLogger.logD("HeightScale", "Put Action Now Height DeviceMap Size: " + mDeviceMap.size());
                executorImpl.connect();
            }
        } else {
            QNLogger.logE("HeightScale", "操作符无效");
        }
    }

    /**
     * Only asks the executor to disconnect. The map entry stays until removeDevice is called with
     * that same executor.
     */
    public void disconnect(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(mac);
            if (null != executorImpl) {
                executorImpl.disconnect();
            }
        }

    }

    /**
     * Removes the entry only if it still maps to the requesting executor. A stale executor from an
     * earlier connect to the same MAC therefore cannot remove its replacement.
     */
    protected synchronized void removeDevice(String mac, HeightScaleProfileExecutorImpl applyRemoveImpl) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(mac);
            if (null != executorImpl && executorImpl.equals(applyRemoveImpl)) {
                mDeviceMap.remove(mac);
                QNLogger.logD("HeightScale", "Now Height DeviceMap Size: " + mDeviceMap.size());
            }
        }
    }

    //region Device status callback
    @Override
    public void onConnected(HeightScaleDevice heightScaleDevice) {
        // Status events for a null device are dropped.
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
    public void onDeviceAllowInteract(TaskResponseCode taskResponseCode, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDeviceAllowInteract(taskResponseCode, heightScaleDevice));
        }
    }
    //endregion

    //region Device Data callback

    @Override
    public void onGetRealTimeWeightData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        // Only the device is null-checked, so heightScaleData may reach the listener as null.
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeWeightData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureFatEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureFatEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeartEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeartEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetRealTimeHeightData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeHeightData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeightEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeightEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onMeasureFail(HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onMeasureFail(heightScaleDevice));
        }
    }

    @Override
    public void onGetStorageData(List<HeightScaleData> storageList, HeightScaleDevice heightScaleDevice) {
        // Null or empty storage lists never reach the listener.
        if (null != heightScaleDataListener && null != storageList && !storageList.isEmpty() && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetStorageData(storageList, heightScaleDevice));
        }
    }

    //endregion

    //region Device event callback

    @Override
    public void onStartPairNet(HeightScaleDevice heightScaleDevice) {
        // Pairing and unit events are dropped when no event listener is set or the device is null.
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
    public void onSetUnitResult(TaskResponseCode taskResponseCode, HeightScaleDevice heightScaleDevice) {
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onSetUnitResult(taskResponseCode, heightScaleDevice));
        }
    }

    //endregion
}
