package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNWspScaleDataListener;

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
import standin.ScaleDeviceStandIn;

/**
 * The WSP Wi-Fi and user scales: from ScaleWspBleService.start (or the VA service that speaks the
 * same protocol) through the scale stand-in to the scale-event and data listeners.
 */
@Config(shadows = JobHost.class)
public class WspScaleTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:40";
    static final UUID USER_CONTROL = uuid(0x2A9F);
    static final UUID CUSTOM_NOTIFY = uuid(0xFFE1);

    private final Recorder listener = new Recorder();
    private final QNBleDevice device = new QNBleDevice().initFromMac(MAC, "0001");
    private ScaleDeviceStandIn scale;
    private BleScale bleScale;
    private BleUser user;

    @Before
    public void listen() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.scale.wsp.ble.ScaleWspBleServiceManager"),
                "instance", null);
        ReflectionHelpers.setStaticField(ScaleVAManagerService.class, "instance", null);
        OtaEventUtil.isInOta = false;
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        QNUser qnUser = new QNUser();
        new ScaleEventReceiver(device, qnUser, listener).register(app);
        new DeviceSessionHolder(app, device, qnUser, listener).register(app);
        scale = offerWsp(new ScaleDeviceStandIn(app, MAC));
        bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(131);
        bleScale.setAlgorithm(1);
        user = new BleUser();
        user.setUserId("anna");
        user.setHeight(165);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        user.setUserIndex(3);
        user.setUserKey(1234);
    }

    @Test
    public void refusedRegistrationIsReported() {
        user.setUserIndex(-1);
        start();
        send(USER_CONTROL, 0x20, 0x01, 0x02);   // scale full

        assertEquals(List.of("event 5"), listener.events);
    }

    @Test
    public void knownUserOnABowScaleIsVisitedWithSnAndLocation() {
        bleScale.setSupportBow(true);
        bleScale.setReadSN(true);
        bleScale.setLatitude("31.2304");
        bleScale.setLongitude("121.4737");
        scale.setValue(uuid(0x2A25), "SN0042".getBytes());
        start();
        assertTrue(written(bytes(0x02, 0x03, 0xD2, 0x04)));
        assertTrue(written(withSum(cat(new byte[]{0x08}, "31.2304121.4737".getBytes()))));

        send(USER_CONTROL, 0x20, 0x02, 0x01);   // visit accepted
        send(CUSTOM_NOTIFY, 0x20, 0x08, 0x00);   // location set

        assertEquals(List.of("sn SN0042", "event 6", "location true"), listener.events);
    }

    @Test
    public void usersAreDeletedBeforeRegisteringAndOnRequest() {
        assertFalse(ScaleWspBleService.deleteUser(app, List.of(2)));
        VisitUser pending = new VisitUser();
        pending.setUserIndex(1);
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(List.of(pending)));
        user.setUserIndex(-1);
        start();
        assertTrue(written(sum(0x05, 0x01, 0x00)));
        assertFalse(written(bytes(0x01, 0xD2, 0x04)));

        send(CUSTOM_NOTIFY, 0x20, 0x05, 0x00);   // deleted; the new user is registered next
        assertTrue(written(bytes(0x01, 0xD2, 0x04)));
        assertTrue(ScaleWspBleService.deleteUser(app, List.of(2, 5)));
        idle();
        assertTrue(written(sum(0x05, 0x12, 0x00)));
        send(CUSTOM_NOTIFY, 0x20, 0x05, 0x01);   // refused

        assertEquals(List.of("event 8", "event 9"), listener.events);
    }

    @Test
    public void wifiSettingsAreSentAndTheConnectionReported() {
        bleScale.setWspWiFIInfo(wifi("home"));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int answer : new int[]{0x61, 0x63, 0x65, 0x67, 0x69, 0x6B, 0x6F, 0x71, 0x73, 0x74}) {
            send(CUSTOM_NOTIFY, answer, 0x03, 0x01);
        }

        List<Integer> opcodes = new ArrayList<>();
        for (byte[] frame : scale.getWritten()) {
            if ((frame[0] & 0xFF) >= 0x60 && (frame[0] & 0xFF) <= 0x76) {
                opcodes.add(frame[0] & 0xFF);
            }
        }
        assertEquals(List.of(0x60, 0x62, 0x64, 0x66, 0x68, 0x6A, 0x6E, 0x70, 0x72, 0x75, 0x76), opcodes);
        assertEquals(List.of("event 1", "event 2"), listener.events);
        assertTrue(listener.states.contains(32));   // server settings stored
        assertTrue(written(bytes(0x02, 0x03, 0xD2, 0x04)));   // the user is synced once the scale is online
    }

    @Test
    public void invalidWifiSettingsAreRefused() {
        bleScale.setWspWiFIInfo(wifi("a-network-name-longer-than-32-chars"));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(listener.states.contains(201));
        assertTrue(listener.events.isEmpty());
        assertFalse(written(bytes(0x60, 0x04, 0x01, 0x65)));
    }

    @Test
    public void storedRecordsOutliveTheDroppedLink() {
        start();
        // stored weight 62.5 kg (1250 × 0.05) of user 5 on 2024-03-01 08:00:00 UTC, BMI 23.0
        send(uuid(0x2A9D), 0x30, 0xE2, 0x04, 0xE8, 0x07, 3, 1, 8, 0, 0, 5, 0xE6, 0x00);
        byte[] record = new byte[39];
        record[2] = (byte) 0xDC;   // body fat 22.0 %
        record[4] = (byte) 0xE8;
        record[5] = 0x07;
        record[6] = 3;
        record[7] = 1;
        record[8] = 8;
        record[11] = 3;
        record[22] = (byte) 0xF4;   // 500 ohm
        record[23] = 0x01;
        record[24] = (byte) 0xC2;   // 450 ohm
        record[25] = 0x01;
        scale.notify(uuid(0x2A9C), java.util.Arrays.copyOfRange(record, 0, 20));
        scale.notify(uuid(0x2A9C), java.util.Arrays.copyOfRange(record, 20, 39));
        idle();
        scale.dropConnection();
        idle();

        assertEquals(1, listener.stored.size());
        assertEquals(62.5, listener.stored.get(0).getWeight(), 0.001);
        // the scale's own values, for the slot it measured
        assertEquals(22.0, listener.stored.get(0).getBodyfat(), 0.001);
        assertEquals(5, listener.stored.get(0).getUser().getIndex());
    }

    @Test
    public void firmwareGivenOnConnectIsSentWithItsProgress() {
        List<String> ota = new ArrayList<>();
        OtaReceiver receiver = new OtaReceiver(new QNBleOTAListener() {
            public void onOTAStart(QNBleDevice d) { ota.add("start"); }
            public void onOTAUpgrading(QNBleDevice d) { ota.add("upgrading"); }
            public void onOTAProgress(QNBleDevice d, int progress, int step) { ota.add(progress + "%/" + step); }
            public void onOTAFailed(QNBleDevice d, int error) { ota.add("failed " + error); }
            public void onOTACompleted(QNBleDevice d) { ota.add("completed"); }
        });
        receiver.setDevice(device);
        IntentFilter filter = new IntentFilter("action_ota_start");
        for (String action : new String[]{"upgrading", "completed", "failed", "progress"}) {
            filter.addAction("action_ota_" + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        byte[] image = new byte[40];
        image[0] = 1;
        image[39] = 2;
        WspOTAInfo otaInfo = new WspOTAInfo();
        otaInfo.setOTAData(image);
        otaInfo.setOTAVer(7);
        bleScale.setWspOTAInfo(otaInfo);
        start();
        assertTrue(written(sum(0x04, 0x01, 0x07, 0, 0, 0, 40)));

        send(CUSTOM_NOTIFY, 0x20, 0x04, 0x01);   // the scale takes it

        assertEquals(List.of("start", "upgrading", "25%/1", "50%/1", "75%/1", "100%/1", "completed"), ota);
        List<byte[]> written = scale.getWritten();
        // packet 0 of 3: its number, then 16 bytes of the image
        assertEquals(18, written.get(written.size() - 4).length);
        assertEquals(1, written.get(written.size() - 4)[2]);
        assertArrayEquals(bytes(0x02, 0xFF, 40, 0, 0xD7, 0xFF, 3, 0), written.get(written.size() - 1));
    }

    @Test
    public void refusedOrInterruptedFirmwareUpdateFails() {
        List<String> ota = new ArrayList<>();
        OtaListener otaListener = new OtaListener() {
            public void onOtaStart(BleScale s) { ota.add("start"); }
            public void onOtaUpgrading(BleScale s) { ota.add("upgrading"); }
            public void onOtaProgress(BleScale s, int progress, JieLiOtaStep step) { ota.add(progress + "%"); }
            public void onOtaFail(BleScale s, int error) { ota.add("failed " + error); }
            public void onOtaEnd(BleScale s) { ota.add("end"); }
        };
        ScaleVAManagerService va = ScaleVAManagerService.getInstance(app);
        assertFalse(va.applyOta(new byte[20], otaListener));
        start();
        assertTrue(va.applyOta(new byte[20], otaListener));
        send(CUSTOM_NOTIFY, 0x20, 0x04, 0x00);   // not executed
        assertTrue(va.applyOta(new byte[20], otaListener));
        va.stopConnect();
        idle();

        assertEquals(List.of("start", "failed 1", "start", "failed 2"), ota);
    }

    /**
     * The services of a WSP scale.
     */
    static ScaleDeviceStandIn offerWsp(ScaleDeviceStandIn scale) {
        scale.offer(uuid(0x1805), uuid(0x2A2B))
                .offer(uuid(0x181C), USER_CONTROL, uuid(0x2A8C), uuid(0x2A8E), uuid(0x2A85), uuid(0x2A80), uuid(0x2AFF))
                .offer(uuid(0x181D), uuid(0x2A9D), uuid(0x2A9E))
                .offer(uuid(0x181B), uuid(0x2A9C), uuid(0x2A9B))
                .offer(uuid(0xFFE0), CUSTOM_NOTIFY, uuid(0xFFE2))
                .offer(uuid(0x180A), uuid(0x2A25));
        scale.setValue(uuid(0x2A9B), new byte[4]);
        return scale;
    }

    private void start() {
        ScaleWspBleService.start(app, bleScale, user);
        idle();
    }

    private static WSPWiFIInfo wifi(String name) {
        WSPWiFIInfo info = new WSPWiFIInfo();
        info.setWifiName(name);
        info.setWifiPassword("secret12");
        info.setServerUrl("http://d.example");
        info.setFotaUrl("http://o.example");
        info.setEncryptionKey("0123456789abcdef");
        return info;
    }

    private void send(UUID characteristic, int... value) {
        scale.notify(characteristic, bytes(value));
        idle();
    }

    private boolean written(byte[] frame) {
        for (byte[] value : scale.getWritten()) {
            if (java.util.Arrays.equals(frame, value)) {
                return true;
            }
        }
        return false;
    }

    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * A frame of the custom characteristic: the bytes and their sum.
     */
    static byte[] sum(int... values) {
        return withSum(bytes(values));
    }

    private static byte[] withSum(byte[] body) {
        byte[] frame = java.util.Arrays.copyOf(body, body.length + 1);
        int sum = 0;
        for (byte b : body) {
            sum += b;
        }
        frame[body.length] = (byte) sum;
        return frame;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Recorder implements QNWspScaleDataListener {
        final List<String> events = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        List<QNScaleData> stored = new ArrayList<>();
        QNScaleData data;

        public void onScaleEventChange(QNBleDevice device, int scaleEvent) { events.add("event " + scaleEvent); }
        public void wspRegisterUserComplete(QNBleDevice device, QNUser user) { events.add("registered " + user.getIndex()); }
        public void wspLocationSyncStatus(QNBleDevice device, boolean isSuccess) { events.add("location " + isSuccess); }
        public void wspReadSnComplete(QNBleDevice device, String sn) { events.add("sn " + sn); }
        public void wspRestoreFactorySettings(QNBleDevice device, boolean isSuccess) { events.add("reset " + isSuccess); }
        public void onScaleStateChange(QNBleDevice device, int status) { states.add(status); }
        public void onGetStoredScale(QNBleDevice device, List<QNScaleData> list) { stored = list; }
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) { }
        public void onGetScaleData(QNBleDevice device, QNScaleData data) { this.data = data; }
        public void readSnComplete(QNBleDevice device, String sn) { }
        public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) { }
        public void onGetBleVer(QNBleDevice device, int bleVer) { }
        public void onGetBarCode(String mac, String barCode) { }
        public void onGetBarCodeFail(String mac) { }
        public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        public void onSetHeightScaleConfigState(QNBleDevice d, boolean v, boolean w, boolean h, boolean vol) { }
        public void onGetHeightScaleConfig(QNBleDevice device, QNHeightDeviceFunction function) { }
        public void onResetHeightScaleState(QNBleDevice device, boolean isSuccess) { }
        public void onClearHeightScaleWifiConfigState(QNBleDevice device, boolean isSuccess) { }
        public void onGetHeightScaleWifiConfig(QNBleDevice device, boolean isSuccess, String ssid) { }
        public void onScanHeightScaleWifiSsidFinish(QNBleDevice device, int total) { }
        public void onScanHeightScaleWifiSsidResult(QNBleDevice device, String ssid, int rssi) { }
    }
}
