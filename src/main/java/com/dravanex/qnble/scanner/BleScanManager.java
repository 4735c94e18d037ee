/*
 * Shares a single low-latency BLE scan among callers known by scan ids. startScan checks Bluetooth
 * and location permission, records the id and starts the scanner only when none is running;
 * stopScan stops it once the last id is gone. The scan callback wraps each advertisement in this
 * package's ScanResult, broadcasts it and then hands it to the static listener. A scanner failure
 * clears every id, so the next startScan begins a fresh scan.
 */
package com.dravanex.qnble.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs one BluetoothLeScanner scan shared by every scan id that asked for it. Each advertisement
 * goes out as the local broadcast BleScanService.ACTION_DEVICE_APPEAR carrying a ScanResult, and
 * a failure as ACTION_SCAN_FAIL with a non-zero type: the scanner's own error code, or one of the
 * codes below.
 */
@SuppressLint("MissingPermission")
public class BleScanManager {
    private static final String TAG = "BleScanManager";
    /**
     * Both codes are sent through sendFail before any id is recorded, so a failed start leaves the
     * scan state unchanged.
     */
    public static final int SCAN_FAILED_BLUETOOTH_DISABLED = 101;
    public static final int SCAN_FAILED_LOCATION_PERMISSION = 102;

    /**
     * The app id given to the last path initSdk.
     */
    public static String NOW_APP_ID;

    @SuppressLint("StaticFieldLeak")
    private static BleScanManager instance;
    /**
     * Static, so one listener is shared by every caller; null means results go out only as
     * broadcasts.
     */
    private static DeviceScanListener deviceScanListener;

    private final Context context;
    /**
     * A set, so starting twice with the same id counts once and a single stopScan removes it.
     */
    private final Set<String> scanIds = new HashSet<>();
    private BluetoothLeScanner scanner;

    /**
     * Told of each advertisement as it is broadcast.
     */
    public interface DeviceScanListener {
        void onScanResult(ScanResult result);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // Advertisements without a record are dropped, since the wrapped result is built from
            // the raw record bytes.
            if (result.getScanRecord() == null) {
                return;
            }
            ScanResult scanResult = new ScanResult(result.getDevice(),
                    ScanRecord.parseFromBytes(result.getScanRecord().getBytes()), result.getRssi(),
                    result.getTimestampNanos());
            Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
            intent.putExtra(BleScanService.EXTRA_DEVICE_APPEAR, scanResult);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if (deviceScanListener != null) {
                deviceScanListener.onScanResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "onScanFailed:" + errorCode);
            // Nulling the scanner and clearing the ids lets the next startScan create a new scan
            // instead of assuming one still runs.
            scanner = null;
            scanIds.clear();
            sendFail(errorCode);
        }
    };

    private BleScanManager(Context context) {
        // The application context is kept because the instance is a static singleton; an activity
        // context here would outlive its activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized BleScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanManager(context);
        }
        return instance;
    }

    public static void setDeviceScanListener(DeviceScanListener listener) {
        deviceScanListener = listener;
    }

    /**
     * True when the app id of the init begins with "renpho", in any case.
     */
    public static boolean isRenphoAppId() {
        return NOW_APP_ID != null && NOW_APP_ID.toLowerCase().startsWith("renpho");
    }

    /**
     * Adds the scan id; the scanner starts with the first id and keeps running for the others.
     */
    public synchronized void startScan(String scanId, boolean notCheckGpsPermission) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            sendFail(SCAN_FAILED_BLUETOOTH_DISABLED);
            return;
        }
        // Callers passing true skip the location permission check and scan regardless of it.
        if (!notCheckGpsPermission && !BleUtils.hasLocationPermission(context)) {
            sendFail(SCAN_FAILED_LOCATION_PERMISSION);
            return;
        }
        scanIds.add(scanId);
        // Only the first id starts the scanner; later ids just join the running scan and receive
        // its broadcasts.
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // Null filters mean every advertisement in range is reported.
            scanner.startScan(null, settings, scanCallback);
            QNLogUtils.logAndWrite(TAG, "startScan:" + scanId);
        }
    }

    /**
     * Removes the scan id; the scanner stops once no id is left.
     */
    public synchronized void stopScan(String scanId) {
        scanIds.remove(scanId);
        if (scanIds.isEmpty()) {
            stop();
        }
    }

    public synchronized void stop() {
        // Clears every id, so stop ends the scan for all callers at once, not just one.
        scanIds.clear();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // The adapter was switched off meanwhile; its scans are gone already.
            }
            scanner = null;
            QNLogUtils.logAndWrite(TAG, "stopScan");
        }
    }

    private void sendFail(int type) {
        Intent intent = new Intent(BleScanService.ACTION_SCAN_FAIL);
        intent.putExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
