/*
 * Base of a per-kind device manager. Subclasses get scan callbacks from BleOperator, connect
 * devices, and keep each connection's executor in mDeviceMap under the device's MAC so later
 * commands can find it. The two checks here run before any work: connect only validates the
 * device, while commonInvokeCheck also requires a connected executor in the map. mHandler is bound
 * to the main looper for reporting to the app.
 */
package com.dravanex.blecenter.abstraction;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry of one kind of device: it hears the scanner, keeps one executor per MAC and reports to
 * the app on the main thread.
 *
 * @param <E> the executor of a connection
 * @param <V> the device
 */
public abstract class DeviceManager<E extends BleProfileExecutor, V extends BaseDevice> {

    protected Context mContext;
    protected Handler mHandler;
    /**
     * Keyed by the MAC from getMac; commonInvokeCheck looks executors up here, so a device whose
     * executor is missing is refused.
     */
    protected final Map<String, E> mDeviceMap = new ConcurrentHashMap<>();

    protected DeviceManager(Context context) {
        mContext = context;
        // Bound to the main looper whatever thread builds the manager, so anything posted through
        // it runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract String getModuleTag();

    /**
     * A scan result from {@link com.dravanex.blecenter.opera.BleOperator}.
     */
    public abstract void onDeviceAppear(int callbackType, ScanResult scanResult);

    public abstract void onStartScan();

    public abstract void onStopScan();

    public abstract void onDeviceAllowInteract(LibResponse response, V device);

    /**
     * Called by an executor whose connection ended.
     */
    protected abstract void removeDevice(String mac, E profileExecutor);

    /**
     * Checks the device before a connection is made for it.
     */
    public LibResponse connect(V device, Operation operation) {
        // A null device is caught before checkValid is called on it; a MAC that fails checkValid
        // also gives PARAMETER_INVALID.
        if (null == device || !device.checkValid()) {
            QNLogger.logE(getModuleTag(), "connect: invalid device " + device);
            return LibCommonResponse.PARAMETER_INVALID;
        }
        return LibCommonResponse.SUCCESS;
    }

    /**
     * Checks that a command names a valid device that is connected through this manager.
     */
    public LibResponse commonInvokeCheck(V device, String methodName) {
        if (null == device || !device.checkValid()) {
            QNLogger.logE(getModuleTag(), methodName + ": invalid device " + device);
            return LibCommonResponse.PARAMETER_INVALID;
        }
        E profileExecutor = mDeviceMap.get(device.getMac());
        // A missing executor and one whose isConnected is false both give DEVICE_NOT_CONNECTED;
        // allowInteract is not checked here.
        if (null == profileExecutor || !profileExecutor.isConnected) {
            QNLogger.logE(getModuleTag(), methodName + ": device not connected " + device.getMac());
            return LibBleResponse.DEVICE_NOT_CONNECTED;
        }
        return LibCommonResponse.SUCCESS;
    }
}
