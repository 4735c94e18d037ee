package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.scale.constant.BleConst;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

/**
 * The example: an app that finds a scale, connects it and prints the measurement, on Robolectric's
 * Android with a stand-in scale. Run: mvn -B test -Dtest=ScaleAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@Config(shadows = JobHost.class)
public class ScaleAppExample extends SdkTest {

    @Test
    public void run() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScaleDeviceStandIn scale = new ScaleDeviceStandIn(app, "C4:7C:8D:6A:3E:01");
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE);

        // The licence check stays in force: the maker's packed licence file cannot be had here.
        api.initSdk("example-app", "/sdcard/example.qn", (code, msg) -> System.out.println("initSdk: " + msg));
        // So the example starts behind the gate, as the tests do (package com.qn.device.out):
        QNBleApi.sdkInitialized = true;
        QNBleApi.lastStatus = CheckStatus.OK;

        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        QNUser user = api.buildUser("anna", 170, "female", birthday.getTime(), (code, msg) -> { });
        api.setDataListener(new ScaleMeasureTest.Recorder() {
            @Override
            public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
                System.out.println("weighing: " + weight + " kg");
            }

            @Override
            public void onGetScaleData(QNBleDevice device, QNScaleData data) {
                System.out.printf("measured: %.2f kg, BMI %.1f, body fat %.1f %%, water %.1f %%, BMR %d kcal%n",
                        data.getWeight(), data.getBmi(), data.getBodyfat(), data.getWater(), data.getBmr());
            }
        });
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice device) {
                System.out.println("found " + device.getBluetoothName() + " " + device.getMac());
                api.stopBleDeviceDiscovery((code, msg) -> { });
                api.connectDevice(device, user, (code, msg) -> System.out.println("connectDevice: " + msg));
            }

            public void onStartScan() { System.out.println("scanning"); }
            public void onStopScan() { }
            public void onScanFail(int code) { System.out.println("scan failed: " + code); }
        });
        api.startBleDeviceDiscovery((code, msg) -> { });
        idle();

        scale.advertise(DiscoveryTest.BLE_SCALE, -60);
        idle();
        play(scale, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);   // hello
        play(scale, 0x10, 0x0B, 0x01, 0x1B, 0x26, 0x00, 0, 0, 0, 0, 0);   // settling at 69.50 kg
        play(scale, 0x10, 0x0B, 0x01, 0x1B, 0x58, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0);   // 70.00 kg, 500 ohm
    }

    private static void play(ScaleDeviceStandIn scale, int... frame) {
        scale.notify(BleConst.UUID_IBT_READ, WspScaleTest.bytes(frame));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
