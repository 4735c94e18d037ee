/*
 * Keeps one flag, scanning, which the start and stop broadcasts of the SDK's scan turn on and off.
 * Failure and device broadcasts are judged by that flag alone, not by their scan id. All listener
 * calls are posted to the given handler, so they run in order on its thread rather than inside
 * onReceive. stopScan only asks the scan service to stop; the flag changes when the stop broadcast
 * comes back.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleApi;

/**
 * Turns the scanner's broadcasts for the SDK's own scan into discovery-listener calls, on the
 * handler's thread. Advertisements are passed on only while that scan runs, and only those of
 * the SDK's scales, each as a QNBleDevice.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    private final QNBleDeviceDiscoveryListener listener;
    private final Handler handler;
    private final Context context;
    /**
     * Guards against repeated start or stop broadcasts, so each transition reaches the listener
     * once.
     */
    private boolean scanning;

    public DiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
    }

    public void stopScan() {
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Start and stop broadcasts from scans run under another id are ignored.
        boolean ownScan = QNBleApi.SCAN_ID.equals(intent.getStringExtra(BleScanService.EXTRA_SCAN_ID));
        switch (action) {
            case BleScanService.ACTION_START_SCAN:
                if (ownScan && !scanning) {
                    scanning = true;
                    handler.post(listener::onStartScan);
                }
                break;
            case BleScanService.ACTION_STOP_SCAN:
                if (ownScan && scanning) {
                    scanning = false;
                    handler.post(listener::onStopScan);
                }
                break;
            case BleScanService.ACTION_SCAN_FAIL:
                int type = intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0);
                // A failure with type 0, the default for a missing extra, is ignored. A real
                // failure also clears the flag, so later advertisements are dropped.
                if (scanning && type != 0) {
                    scanning = false;
                    handler.post(() -> listener.onScanFail(type));
                }
                break;
            case BleScanService.ACTION_DEVICE_APPEAR:
                ScanResult result = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
                // Returning here ends onReceive just as break would; a result without a scan
                // record cannot be turned into a device.
                if (!scanning || result == null || result.getScanRecord() == null) {
                    return;
                }
                QNBleDevice device = new QNBleDevice().initFromScan(result.getDevice(), result.getRssi(),
                        result.getScanRecord().getBytes());
                // A null from initFromScan drops the advertisement without any listener call.
                if (device != null) {
                    handler.post(() -> listener.onDeviceDiscover(device));
                }
                break;
            default:
                break;
        }
    }
}
