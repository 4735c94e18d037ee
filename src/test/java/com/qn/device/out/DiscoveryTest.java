package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

@Config(shadows = JobHost.class)
public class DiscoveryTest extends SdkTest {
    /** A BLE scale: flags, service 0x181D, name "QN-Scale", maker data of company 0x01A8, model 0005. */
    static final byte[] BLE_SCALE = {2, 1, 6, 3, 3, 0x1D, 0x18, 9, 9, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
            15, (byte) 0xFF, (byte) 0xA8, 1, 0, 5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0};

    /**
     * Callback names in arrival order, so the assertion checks ordering as well as content.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void aScaleSeenByTheScanReachesTheListener() {
        ScaleDeviceStandIn scale = new ScaleDeviceStandIn(app, "C4:DD:57:00:00:01");
        // Called before behindGate, so it is refused with ERROR_NOT_INIT_SDK.
        api.startBleDeviceDiscovery(this::collect);
        behindGate();
        // Past the gate but with no discovery listener yet, so it gets
        // ERROR_MISS_DISCOVERY_LISTENER.
        api.startBleDeviceDiscovery(this::collect);
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice d) {
                events.add(d.getMac() + " " + d.getModeId() + " " + d.getDeviceType());
            }

            public void onStartScan() {
                events.add("start");
            }

            public void onStopScan() {
                events.add("stop");
            }

            public void onScanFail(int code) {
                events.add("fail " + code);
            }
        });
        // Only this start succeeds; the idle after it lets onStartScan reach the listener before
        // anything is advertised.
        api.startBleDeviceDiscovery(this::collect);
        shadowOf(Looper.getMainLooper()).idle();
        scale.advertise(BLE_SCALE, -60);
        // A flags-only advertisement yields no device, which is why events holds a single
        // discovery line.
        scale.advertise(new byte[]{2, 1, 6}, -60);
        shadowOf(Looper.getMainLooper()).idle();
        api.stopBleDeviceDiscovery(this::collect);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(code(CheckStatus.ERROR_NOT_INIT_SDK), code(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER),
                code(CheckStatus.OK), code(CheckStatus.OK)), codes);
        assertEquals(Arrays.asList("start", "C4:DD:57:00:00:01 0005 100", "stop"), events);
    }

    @Test
    public void theBluetoothStateReachesTheStateListener() {
        List<QNBLEState> states = new ArrayList<>();
        // Runs AsyncTask work on the calling thread, so initSdk's background part has finished
        // when each call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        api.initSdk("appId", "missing.qn", this::collect);
        api.setBleStateListener(states::add);
        // the app inits again, then drops and sets its listener, as a screen pauses and resumes
        api.initSdk("appId", "missing.qn", this::collect);
        api.setBleStateListener(null);
        api.setBleStateListener(states::add);
        int off = api.getCurSystemBleState();
        new ScaleDeviceStandIn(app, "C4:DD:57:00:00:01");
        int on = api.getCurSystemBleState();
        // states receives exactly this one change, although initSdk ran twice and the listener was
        // set, cleared and set again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The denial shows only in the later getCurSystemBleState call, which reports
        // Unauthiorized.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);

        assertEquals(Arrays.asList(QNBLEState.PoweredOn), states);
        assertEquals(Arrays.asList(QNBLEState.PoweredOff.ordinal(), QNBLEState.PoweredOn.ordinal(),
                QNBLEState.Unauthiorized.ordinal()), Arrays.asList(off, on, api.getCurSystemBleState()));
    }
}
