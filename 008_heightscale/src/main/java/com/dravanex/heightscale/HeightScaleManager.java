package com.dravanex.heightscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.abstraction.listener.HeightScaleDataListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleScanListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleStatusListener;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;

import java.util.List;

/**
 * A singleton that routes scan, connection and data events to the app's listeners. It keeps one
 * profile executor per MAC in mDeviceMap.
 */
public class HeightScaleManager extends DeviceManager<HeightScaleProfileExecutorImpl, HeightScaleDevice>
        implements HeightScaleStatusListener, HeightScaleDataListener {

    private static final String TAG = "HeightScale";

    /**
     * The stored context is the one returned by BleOperator.getApplicationCtx.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static HeightScaleManager instance = null;

    private HeightScaleManager(Context context) {
        this.mContext = context;
    }

    /**
     * If no context resolves, no scan listener is registered.
     */
    public static void init(Context context) {
        HeightScaleManager manager = HeightScaleManager.getInstance(context);
        if (null != manager) {
            BleOperator.addScanListener(manager);
        }
    }

    /**
     * Uses double-checked locking on the volatile field, with the lock taken on
     * BleProfileExecutor.class. Once an instance exists, later context arguments are ignored.
     * Returns null when no context resolves.
     */
    public static HeightScaleManager getInstance(Context context) {
        Context ctx = BleOperator.getApplicationCtx(context);
        if (null != ctx) {
            if (null == instance) {
                synchronized (BleProfileExecutor.class) {
                    if (null == instance) {
                        instance = new HeightScaleManager(ctx);
                    }
                }
            }
            return instance;
        }
        return null;
    }

    /**
     * There is one listener of each kind. Setting one replaces the previous listener, and null
     * stops forwarding.
     */
    private HeightScaleScanListener heightScaleScanListener;
    private HeightScaleStatusListener heightScaleStatusListener;
    private HeightScaleDataListener heightScaleDataListener;

    public void setHeightScaleScanListener(HeightScaleScanListener heightScaleScanListener) {
        this.heightScaleScanListener = heightScaleScanListener;
    }

    public void setHeightScaleStatusListener(HeightScaleStatusListener heightScaleStatusListener) {
        this.heightScaleStatusListener = heightScaleStatusListener;
    }

    public void setHeightScaleDataListener(HeightScaleDataListener heightScaleDataListener) {
        this.heightScaleDataListener = heightScaleDataListener;
    }

    /**
     * Called when a device is found while scanning.
     */
    public void onDeviceAppear(int callbackType, ScanResult scanResult) {
        // Scan results for which buildDevice returns null are dropped.
        HeightScaleDevice device = HeightScaleDevice.buildDevice(scanResult);
        if (null != device) {
            QNLogger.logD(TAG, "\u53d1\u73b0\u8eab\u9ad8\u79e4: " + device);
            if (null != heightScaleScanListener) {
                heightScaleScanListener.onDeviceAppear(device);
            }
        }
    }

    public void onStartScan() {
        QNLogger.logD(TAG, "onStartScan: ");
    }

    public void onStopScan() {
        QNLogger.logD(TAG, "onStopScan: ");
    }

    /**
     * Connects to a height scale, dropping any earlier connection to the same MAC.
     */
    @Override
    public void connect(HeightScaleDevice targetDevice, Operation operation) {
        // If the operation or either unit is missing, nothing connects and no callback fires.
        if (null == operation
                || null == operation.getWeightUnit()
                || null == operation.getLengthUnit()) {
            QNLogger.logE(TAG, "\u64cd\u4f5c\u7b26\u65e0\u6548");
            return;
        }

        // An empty MAC also results in no connection and no callback.
        if (!TextUtils.isEmpty(targetDevice.getMac())) {
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(targetDevice.getMac());
            // An older executor for the same MAC is disconnected before being replaced. The
            // identity check in removeDevice keeps it from removing the new entry.
            if (null != executorImpl) {
                executorImpl.disconnect();
                QNLogger.logE(TAG, "\u91cd\u590d\u8fde\u63a5\uff0c\u5148\u6267\u884c\u65ad\u5f00\u64cd\u4f5c");
            }
            // The entry is put into the map before connect is called.
            executorImpl = new HeightScaleProfileExecutorImpl(mContext, targetDevice, operation);
            mDeviceMap.put(targetDevice.getMac(), executorImpl);
            QNLogger.logD(TAG, "Put Action Now Height DeviceMap Size: " + mDeviceMap.size());
            executorImpl.connect();
        }
    }

    /**
     * Disconnects the height scale with the given MAC.
     *
     * @param mac device MAC
     */
    public void disconnect(String mac) {
        // An empty or unknown MAC is ignored.
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(mac);
            if (null != executorImpl) {
                executorImpl.disconnect();
            }
        }
    }

    /**
     * Removes the entry for the MAC only if it still belongs to the given executor,
     * so a newer connection to the same device is not removed by an older one.
     */
    protected synchronized void removeDevice(String mac, HeightScaleProfileExecutorImpl profileExecutor) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl executorImpl = mDeviceMap.get(mac);
            if (null != executorImpl && executorImpl.equals(profileExecutor)) {
                mDeviceMap.remove(mac);
                QNLogger.logD(TAG, "Now Height DeviceMap Size: " + mDeviceMap.size());
            }
        }
    }

    @Override
    public void onConnected(HeightScaleDevice device) {
        // Events with a null device are dropped. The same applies to every callback below.
        if (null != heightScaleStatusListener && null != device) {
            heightScaleStatusListener.onConnected(device);
        }
    }

    @Override
    public void onDisconnected(HeightScaleDevice device) {
        if (null != heightScaleStatusListener && null != device) {
            heightScaleStatusListener.onDisconnected(device);
        }
    }

    @Override
    public void onConnectFail(HeightScaleDevice device) {
        if (null != heightScaleStatusListener && null != device) {
            heightScaleStatusListener.onConnectFail(device);
        }
    }

    @Override
    public void onDeviceAllowInteract(HeightScaleDevice device) {
        if (null != heightScaleStatusListener && null != device) {
            heightScaleStatusListener.onDeviceAllowInteract(device);
        }
    }

    @Override
    public void onGetRealTimeWeightData(HeightScaleData data, HeightScaleDevice device) {
        // Only the listener and the device are checked, so a null data object is forwarded.
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onGetRealTimeWeightData(data, device);
        }
    }

    @Override
    public void onGetMeasureFatEndData(HeightScaleData data, HeightScaleDevice device) {
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onGetMeasureFatEndData(data, device);
        }
    }

    @Override
    public void onGetMeasureHeartEndData(HeightScaleData data, HeightScaleDevice device) {
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onGetMeasureHeartEndData(data, device);
        }
    }

    @Override
    public void onGetRealTimeHeightData(HeightScaleData data, HeightScaleDevice device) {
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onGetRealTimeHeightData(data, device);
        }
    }

    @Override
    public void onGetMeasureHeightEndData(HeightScaleData data, HeightScaleDevice device) {
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onGetMeasureHeightEndData(data, device);
        }
    }

    @Override
    public void onMeasureFail(HeightScaleDevice device) {
        if (null != heightScaleDataListener && null != device) {
            heightScaleDataListener.onMeasureFail(device);
        }
    }

    @Override
    public void onGetStorageData(List<HeightScaleData> dataList, HeightScaleDevice device) {
        // Storage data is forwarded only when the list is non-null and non-empty.
        if (null != heightScaleDataListener && null != dataList && !dataList.isEmpty() && null != device) {
            heightScaleDataListener.onGetStorageData(dataList, device);
        }
    }
}
