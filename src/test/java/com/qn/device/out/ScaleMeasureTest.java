package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import standin.JobHost;

/**
 * The ordinary Bluetooth scale: from ScaleBleService.start through the scale stand-in to the data
 * listener that QNBleApi.setDataListener registers.
 */
@Config(shadows = JobHost.class)
public class ScaleMeasureTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:01";
    private static final UUID READ = BleConst.UUID_IBT_READ;
    private static final UUID WRITE = BleConst.UUID_IBT_WRITE;

    private final Recorder listener = new Recorder();
    private final List<Integer> errors = new ArrayList<>();
    private standin.ScaleDeviceStandIn scale;
    private double clothes;

    @Before
    public void listen() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.scale.measure.ble.ScaleBleServiceManager"),
                "sInstance", null);
        behindGate();
        api.setDataListener(listener);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0));
            }
        }, new IntentFilter("com.dravanex.ble.BROADCAST_ERROR"));
        scale = new standin.ScaleDeviceStandIn(app, MAC);
    }

    @Test
    public void dualModeScaleDeliversStoredDataAndBattery() {
        scale.offer(BleConst.UUID_IBT_SERVICES, READ, WRITE)
                .offer(BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
        scale.setValue(BleConst.UUID_BATTERY_INFO_READER, new byte[]{80});
        clothes = 1.2;
        start(130);
        // hello: weight in 1/10 kg, battery to read, one stored record
        send(READ, 0x12, 0x0E, 0x02, 0, 0, 0, 0, 0, 0, 0x02, 0x10, 0x03, 0, 0x01);
        assertArrayEquals(frame(0x22, 0x02), last());
        // record 1 of 1 at 2023-11-14 22:13:20 UTC: 65.0 kg, 520/470 ohm
        send(READ, 0x23, 0x10, 0x02, 0x01, 0x00, 0xF1, 0x53, 0x65, 0x02, 0x8A, 0x02, 0x08, 0x01, 0xD6, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        send(READ, 0x10, 0x0B, 0x02, 0x02, 0xBC, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0);   // 70.0 kg
        // the scale is told the body fat (19.3) and BMI (23.8) of the 1.2 kg lighter reading the app gets
        assertArrayEquals(frame(0x1F, 0x02, 0x10, 0, 193, 2, 0, 238, 2), last());

        assertEquals(1, listener.stored.size());
        assertEquals(63.8, listener.stored.get(0).getWeight(), 0.001);
        assertEquals(1_700_000_000_000L, listener.stored.get(0).getMeasureTime().getTime());
        assertEquals(80, listener.battery);
        assertEquals(68.8, listener.data.getWeight(), 0.001);
    }

    @Test
    public void yolandaScaleOnTheOlderServiceDeliversFinalData() {
        scale.offer(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        start(1);
        UUID read = BleConst.UUID_IBT_READ_1;
        send(read, 0x12, 0x0A, 0x05, 0, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(frame(0x13, 0x05, 170, 30, 1, 1), scale.getWritten().get(0));
        send(read, 0x10, 0x08, 0x05, 0x02, 0xBC, 0x01, 0x01, 0xF4);   // stable 70.0 kg, 500 ohm
        assertArrayEquals(frame(0x10, 0x05), scale.getWritten().get(1));
        send(read, 0x10, 0x08, 0x05, 0x02, 0xBC, 0x02, 0, 0);

        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(500, listener.data.getResistance50());
        assertEquals(19.7, listener.data.getBodyfat(), 0.001);
        assertArrayEquals(frame(0x10, 0x05), last());
    }

    @Test
    public void scaleWithoutTheRequiredServiceIsReportedAndDropped() {
        scale.offer(BleConst.UUID_IBT_SERVICES, READ);
        start(100);

        assertEquals(List.of(1210), errors);
        assertFalse(scale.isConnected());
        assertEquals(List.of(1, 0), listener.states);
    }

    @Test
    public void disconnectMidMeasureEndsWithoutData() {
        scale.offer(BleConst.UUID_IBT_SERVICES, READ, WRITE);
        start(100);
        send(READ, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);
        send(READ, 0x10, 0x0B, 0x01, 0x1B, 0x26, 0x00, 0, 0, 0, 0, 0);
        scale.dropConnection();
        idle();

        assertEquals(List.of(1, 5, 6, 0), listener.states);
        assertNull(listener.data);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void nextScaleDoesNotInheritTheLegacyAndOtaServicesOfTheLastOne() throws ClassNotFoundException {
        List<Boolean> ota = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ota.add(intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", true));
            }
        }, new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO"));
        scale.offer(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1)
                .offer(BleConst.UUID_OTA_SERVICES, BleConst.UUID_OTA_WRITE);
        start(100);
        scale.dropConnection();
        scale = new standin.ScaleDeviceStandIn(app, "C4:7C:8D:6A:3E:02").offer(BleConst.UUID_IBT_SERVICES, READ, WRITE);
        start(100);
        send(READ, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);

        assertEquals(List.of(false), ota);
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getStaticField(
                Class.forName("com.dravanex.scale.measure.ble.ScaleBleServiceManager"), "sInstance"), "isHoltek"));
    }

    @Test
    public void fatMeasurementIsSwitchedOffOnRequest() {
        new ScaleEventReceiver(new QNBleDevice().initFromMac(MAC, "0001"), new QNUser(), listener).register(app);
        assertFalse(ScaleBleService.setMeasureFatMode(app, true));
        scale.offer(BleConst.UUID_IBT_SERVICES, READ, WRITE);
        start(100);
        send(READ, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);
        assertTrue(ScaleBleService.setMeasureFatMode(app, true));
        idle();
        assertArrayEquals(frame(0x24, 0x01, 1), last());
        send(READ, 0x25, 0x05, 0x01, 0x01, 0x2C);

        assertEquals(List.of(14), listener.events);
    }

    private void start(int category) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(scale.getDevice().getAddress());
        bleScale.setModelId("0001");
        bleScale.setScaleCategory(category);
        bleScale.setAlgorithm(1);
        BleUser user = new BleUser();
        user.setHeight(170);
        user.setGender(0);
        user.setClothesWeight(clothes);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        ScaleBleService.start(app, bleScale, user);
        idle();
    }

    private void send(UUID characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        scale.notify(characteristic, value);
        idle();
    }

    private byte[] last() {
        List<byte[]> written = scale.getWritten();
        return written.get(written.size() - 1);
    }

    /**
     * A command as the SDK frames it: opcode, total length, the bytes, then their sum.
     */
    static byte[] frame(int opcode, int... bytes) {
        byte[] frame = new byte[bytes.length + 3];
        frame[0] = (byte) opcode;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < bytes.length; i++) {
            frame[i + 2] = (byte) bytes[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Recorder implements QNScaleDataListener {
        final List<Integer> states = new ArrayList<>();
        final List<Integer> events = new ArrayList<>();
        double liveWeight;
        QNScaleData data;
        List<QNScaleData> stored = new ArrayList<>();
        int battery = -1;

        @Override
        public void onScaleStateChange(QNBleDevice device, int status) {
            states.add(status);
        }

        @Override
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            liveWeight = weight;
        }

        @Override
        public void onGetScaleData(QNBleDevice device, QNScaleData data) {
            this.data = data;
        }

        @Override
        public void onGetStoredScale(QNBleDevice device, List<QNScaleData> storedDataList) {
            stored = storedDataList;
        }

        @Override
        public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) {
            battery = batteryLevel;
        }

        @Override
        public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
            events.add(scaleEvent);
        }

        @Override
        public void readSnComplete(QNBleDevice device, String sn) {
        }

        @Override
        public void onGetBleVer(QNBleDevice device, int bleVer) {
        }

        @Override
        public void onGetBarCode(String mac, String barCode) {
        }

        @Override
        public void onGetBarCodeFail(String mac) {
        }

        @Override
        public void onGetBarCodeGunState(String mac, boolean isConnected) {
        }

        @Override
        public void onSetHeightScaleConfigState(QNBleDevice device, boolean isVoiceSet, boolean isWeightUnitSet,
                                                boolean isHeightUnitSet, boolean isVolumeSet) {
        }

        @Override
        public void onGetHeightScaleConfig(QNBleDevice device, QNHeightDeviceFunction function) {
        }

        @Override
        public void onResetHeightScaleState(QNBleDevice device, boolean isSuccess) {
        }

        @Override
        public void onClearHeightScaleWifiConfigState(QNBleDevice device, boolean isSuccess) {
        }

        @Override
        public void onGetHeightScaleWifiConfig(QNBleDevice device, boolean isSuccess, String ssid) {
        }

        @Override
        public void onScanHeightScaleWifiSsidFinish(QNBleDevice device, int total) {
        }

        @Override
        public void onScanHeightScaleWifiSsidResult(QNBleDevice device, String ssid, int rssi) {
        }
    }
}
