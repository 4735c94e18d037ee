/*
 * Process-wide scan hub in which every member is static. The application context is captured once
 * through getApplicationCtx. Each DeviceManager added with addScanListener gets every scan result,
 * hears onStartScan before the scan begins, and hears onStopScan when the scan fails. startScan
 * runs on the main looper with at most one scan at a time, marked by a non-null scanner; a failure
 * clears scanner so a later add can start again.
 */
package com.dravanex.blecenter.opera;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.utils.QNLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the application context and runs the Bluetooth LE scan that feeds every registered
 * {@link DeviceManager}. The scan starts on the main thread's next turn after a manager is added,
 * so a manager's listeners can be set first.
 */
public final class BleOperator {

    private static final String TAG = "BleOperator";

    @SuppressLint("StaticFieldLeak")
    private static Context applicationContext;
    /**
     * A copy-on-write set, so the callback can iterate while managers are added, and a manager
     * added twice is kept only once.
     */
    private static final Set<DeviceManager<?, ?>> scanListeners = new CopyOnWriteArraySet<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static BluetoothLeScanner scanner;

    /**
     * Every result goes to every registered manager; nothing is filtered here.
     */
    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (DeviceManager<?, ?> manager : scanListeners) {
                manager.onDeviceAppear(callbackType, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogger.logE(TAG, "scan failed: " + errorCode);
            // Cleared so that startScan can run again on a later addScanListener.
            scanner = null;
            for (DeviceManager<?, ?> manager : scanListeners) {
                manager.onStopScan();
            }
        }
    };

    private BleOperator() {
    }

    /**
     * The application context of the given context, kept for later calls; null when there is none.
     */
    public static synchronized Context getApplicationCtx(Context context) {
        if (null != context && null == applicationContext) {
            // Only the first non-null context is stored, and later calls return it whatever
            // context they pass. The given context itself is kept when getApplicationContext
            // returns null.
            applicationContext = null != context.getApplicationContext() ? context.getApplicationContext() : context;
        }
        return applicationContext;
    }

    /**
     * Registers the manager for scan results and starts the scan if it is not running.
     */
    public static void addScanListener(DeviceManager<?, ?> manager) {
        if (null != manager) {
            scanListeners.add(manager);
            // Posted on every add, even while a scan runs; startScan then returns at its first
            // check.
            handler.post(BleOperator::startScan);
        }
    }

    @SuppressLint("MissingPermission")
    private static synchronized void startScan() {
        // A running scan or a missing stored context ends the call, so getApplicationCtx must have
        // been called before any scan can start.
        if (null != scanner || null == applicationContext) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == bluetoothManager ? null : bluetoothManager.getAdapter();
        if (null == adapter || !adapter.isEnabled() || null == adapter.getBluetoothLeScanner()) {
            QNLogger.logE(TAG, "Bluetooth is off, no scan");
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            // Managers hear onStartScan before the scan is requested; if that request throws
            // SecurityException, no onStopScan follows.
            for (DeviceManager<?, ?> manager : scanListeners) {
                manager.onStartScan();
            }
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            scanner = null;
            QNLogger.logE(TAG, "no permission to scan: " + e.getMessage());
        }
    }
}
