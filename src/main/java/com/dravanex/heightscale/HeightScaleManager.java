package com.dravanex.heightscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.feature.TaskResponseCode;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.abstraction.listener.HeightScaleDataListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleEventListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleScanListener;
import com.dravanex.heightscale.abstraction.listener.HeightScaleStatusListener;
import com.dravanex.heightscale.abstraction.manage.HeightOutsideManage;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

import java.util.List;

/**
 * 身高秤业务控制层
 * 蓝牙连接管理类，此类为入口
 * A singleton that routes scan, connection and data events to the app's listeners. It keeps one
 * profile executor per MAC in mDeviceMap.
 */
public class HeightScaleManager extends DeviceManager<HeightScaleProfileExecutorImpl, HeightScaleDevice> implements HeightOutsideManage, HeightScaleStatusListener
        , HeightScaleDataListener, HeightScaleEventListener {

    private static final String TAG = "HeightScale";

    @SuppressLint("StaticFieldLeak")
    private static volatile HeightScaleManager instance = null;

    private HeightScaleManager(Context context) {
        super(context);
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
     * Builds the singleton from the application context, so no Activity is kept in the static
     * field. It returns null when no application context is available. The lock is
     * BleProfileExecutor.class, and the scan listener is registered inside that lock.
     *
     * @param context 环境
     * @return Manager instance
     */
    public static HeightScaleManager getInstance(Context context) {
        Context ctx = BleOperator.getApplicationCtx(context);
        if (null != ctx) {
            if (null == instance) {
                synchronized (BleProfileExecutor.class) {
                    if (null == instance) {
                        instance = new HeightScaleManager(ctx);
                    }
                    BleOperator.addScanListener(instance);
                }
            }
            return instance;
        }
        return null;
    }

    private HeightScaleScanListener heightScaleScanListener;
    private HeightScaleStatusListener heightScaleStatusListener;
    private HeightScaleDataListener heightScaleDataListener;
    private HeightScaleEventListener heightScaleEventListener;

    /**
     * Register HeightScaleScanListener
     *
     * @param heightScaleScanListener 设备扫描监听
     */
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
    public void setHeightScaleStatusListener(HeightScaleStatusListener heightScaleStatusListener) {
        this.heightScaleStatusListener = heightScaleStatusListener;
    }

    /**
     * Register HeightScaleDataListener
     *
     * @param heightScaleDataListener 测量数据监听
     */
    public void setHeightScaleDataListener(HeightScaleDataListener heightScaleDataListener) {
        this.heightScaleDataListener = heightScaleDataListener;
    }

    /**
     * Register heightScaleEventListener
     *
     * @param heightScaleEventListener 配网以及单位设置结果监听
     */
    public void setHeightScaleEventListener(HeightScaleEventListener heightScaleEventListener) {
        this.heightScaleEventListener = heightScaleEventListener;
    }

    /**
     * The common device check runs before the argument check, so a device error is reported ahead
     * of a null Wi-Fi info. The map lookup below has no null check, so a passing commonInvokeCheck
     * must mean this MAC is registered.
     */
    @Override
    public LibResponse sendWifiInfo(HeightScaleWifiInfo heightScaleWifiInfo, HeightScaleDevice scaleDevice) {
        LibResponse response = commonInvokeCheck(scaleDevice, "sendWifiInfo");
        if (!response.isSuccess()) {
            return response;
        }
        if (null == heightScaleWifiInfo) {
            QNLogger.logE(new String[]{"HeightScale", "传入的normalScaleWifiInfo为null"});
            return LibCommonResponse.PARAMETER_INVALID;
        }
        HeightScaleProfileExecutorImpl heightScaleProfileExecutor = (HeightScaleProfileExecutorImpl) mDeviceMap.get(scaleDevice.getMac());
        return heightScaleProfileExecutor.sendWifiInfo(heightScaleWifiInfo);
    }

    /**
     * Both units are required; null for either one returns PARAMETER_INVALID before anything
     * reaches the executor.
     */
    @Override
    public LibResponse setScaleUnit(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit, HeightScaleDevice heightScaleDevice) {
        LibResponse response = commonInvokeCheck(heightScaleDevice, "setScaleUnit");
        if (!response.isSuccess()) {
            return response;
        }
        if (null == targetWeightUnit) {
            QNLogger.logE(new String[]{"HeightScale", "传入的weightUnitEnum为null"});
            return LibCommonResponse.PARAMETER_INVALID;
        }
        if (null == targetLengthUnit) {
            QNLogger.logE(new String[]{"HeightScale", "传入的targetLengthUnit为null"});
            return LibCommonResponse.PARAMETER_INVALID;
        }
        HeightScaleProfileExecutorImpl heightScaleProfileExecutor = (HeightScaleProfileExecutorImpl) mDeviceMap.get(heightScaleDevice.getMac());
        return heightScaleProfileExecutor.setScaleUnit(targetWeightUnit, targetLengthUnit);
    }

    public String getModuleTag() {
        return "HeightScale";
    }

    /**
     * buildDevice returns null for scan results that are not height scales, and those are dropped
     * without a callback.
     */
    public void onDeviceAppear(int callbackType, ScanResult scanResult) {
        final HeightScaleDevice heightScaleDevice = HeightScaleDevice.buildDevice(scanResult);
        if (null != heightScaleDevice) {
            QNLogger.logD(new String[]{"HeightScale", "发现身高秤: " + heightScaleDevice});
            final HeightScaleScanListener heightScaleScanListener = this.heightScaleScanListener;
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
     * The executor is created only after the base connect succeeds. It is stored by MAC before
     * connecting, so later lookups by MAC find it. A second connect for the same MAC replaces the
     * stored executor.
     */
    @Override
    public LibResponse connect(HeightScaleDevice heightScaleDevice, @Nullable Operation operation) {
        LibResponse response = super.connect(heightScaleDevice, operation);
        if (response.isSuccess()) {
            // A weight unit is always required. A length unit is required only for scales that are not
            // double scales.
            if (null == operation
                    || null == operation.getWeightUnit()
                    || (!heightScaleDevice.isHeightDoubleScale() && null == operation.getLengthUnit())) {
                QNLogger.logE(TAG, "操作符无效");
                return LibCommonResponse.PARAMETER_INVALID;
            }
            HeightScaleProfileExecutorImpl profileExecutor = mDeviceMap.get(heightScaleDevice.getMac());

            // An existing executor for the same MAC is disconnected and replaced, so the map holds
            // at most one executor per MAC.
            if (null != profileExecutor) {
                //disconnect last time
                profileExecutor.disconnect();
                QNLogger.logE(TAG, "重复连接，先执行断开操作");
            }
            HeightScaleProfileExecutorImpl heightScaleProfileExecutor = new HeightScaleProfileExecutorImpl(mContext, heightScaleDevice, operation);
            // 放入到HeightScale内存中去
            mDeviceMap.put(heightScaleDevice.getMac(), heightScaleProfileExecutor);
            QNLogger.logD(new String[]{"HeightScale", "Put Action Now HeightScale DeviceMap Size: " + mDeviceMap.size()});
            // 触发蓝牙的连接动作
            heightScaleProfileExecutor.connect();
        }
        return response;
    }

    /**
     * A null or empty MAC, or one with no executor, does nothing.
     * Only asks the executor to disconnect. The map entry stays until removeDevice is called with
     * that same executor.
     *
     * @param mac 目标断开的设备Mac
     */
    public void disconnect(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            HeightScaleProfileExecutorImpl heightScaleProfileExecutor = (HeightScaleProfileExecutorImpl) mDeviceMap.get(mac);
            if (null != heightScaleProfileExecutor) {
                heightScaleProfileExecutor.disconnect();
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

    /**
     * All callbacks are posted to mHandler rather than run on the calling thread. If no listener
     * is set or the device is null, the event is dropped and nothing is queued for later.
     * A posted event goes to the listener set when it came, even if that one is cleared meanwhile.
     */
    @Override
    public void onConnected(HeightScaleDevice heightScaleDevice) {
        final HeightScaleStatusListener heightScaleStatusListener = this.heightScaleStatusListener;
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onConnected(heightScaleDevice));
        }
    }

    @Override
    public void onDisconnected(HeightScaleDevice heightScaleDevice) {
        final HeightScaleStatusListener heightScaleStatusListener = this.heightScaleStatusListener;
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDisconnected(heightScaleDevice));
        }
    }

    @Override
    public void onConnectFail(HeightScaleDevice heightScaleDevice) {
        final HeightScaleStatusListener heightScaleStatusListener = this.heightScaleStatusListener;
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onConnectFail(heightScaleDevice));
        }

    }

    @Override
    public void onDeviceAllowInteract(LibResponse libResponse, HeightScaleDevice heightScaleDevice) {
        final HeightScaleStatusListener heightScaleStatusListener = this.heightScaleStatusListener;
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDeviceAllowInteract(libResponse, heightScaleDevice));
        }
    }

    public void onDeviceAllowInteract(TaskResponseCode responseCode, HeightScaleDevice heightScaleDevice) {
        final HeightScaleStatusListener heightScaleStatusListener = this.heightScaleStatusListener;
        if (null != heightScaleStatusListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleStatusListener.onDeviceAllowInteract(responseCode, heightScaleDevice));
        }
    }

    @Override
    public void onGetRealTimeWeightData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeWeightData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureFatEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureFatEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeartEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeartEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetRealTimeHeightData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetRealTimeHeightData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onGetMeasureHeightEndData(HeightScaleData heightScaleData, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetMeasureHeightEndData(heightScaleData, heightScaleDevice));
        }
    }

    @Override
    public void onMeasureFail(HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onMeasureFail(heightScaleDevice));
        }
    }

    /**
     * Storage results are also dropped when the list is null or empty, so the listener only ever
     * sees at least one record.
     */
    @Override
    public void onGetStorageData(List<HeightScaleData> heightScaleDatas, HeightScaleDevice heightScaleDevice) {
        final HeightScaleDataListener heightScaleDataListener = this.heightScaleDataListener;
        if (null != heightScaleDataListener && null != heightScaleDatas && !heightScaleDatas.isEmpty() && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleDataListener.onGetStorageData(heightScaleDatas, heightScaleDevice));
        }
    }

    @Override
    public void onStartPairNet(HeightScaleDevice heightScaleDevice) {
        final HeightScaleEventListener heightScaleEventListener = this.heightScaleEventListener;
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onStartPairNet(heightScaleDevice));
        }
    }

    @Override
    public void onPairNetSuccess(HeightScaleDevice heightScaleDevice) {
        final HeightScaleEventListener heightScaleEventListener = this.heightScaleEventListener;
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onPairNetSuccess(heightScaleDevice));
        }
    }

    @Override
    public void onPairNetFail(HeightScaleDevice heightScaleDevice) {
        final HeightScaleEventListener heightScaleEventListener = this.heightScaleEventListener;
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onPairNetFail(heightScaleDevice));
        }
    }

    @Override
    public void onSetUnitResult(LibResponse libResponse, HeightScaleDevice heightScaleDevice) {
        final HeightScaleEventListener heightScaleEventListener = this.heightScaleEventListener;
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onSetUnitResult(libResponse, heightScaleDevice));
        }
    }

    public void onSetUnitResult(TaskResponseCode responseCode, HeightScaleDevice heightScaleDevice) {
        final HeightScaleEventListener heightScaleEventListener = this.heightScaleEventListener;
        if (null != heightScaleEventListener && null != heightScaleDevice) {
            mHandler.post(() -> heightScaleEventListener.onSetUnitResult(responseCode, heightScaleDevice));
        }
    }
}
