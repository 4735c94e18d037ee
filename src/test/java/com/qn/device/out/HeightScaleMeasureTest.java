package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.qn.device.out.ScaleMeasureTest.frame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The older height scales: from HeightScaleBleService through the scale stand-in to the data
 * listener (one measurement per decoder), and the settings commands to their callbacks and
 * replies.
 */
public class HeightScaleMeasureTest extends SdkTest {
    static final String MAC = "C4:7C:8D:6A:3E:02";
    /**
     * Notify characteristic shared by the compat and QN-HS scales; the CP30A test uses its own.
     */
    private static final UUID READ = HeightScaleConstant.UUID_HEIGHT_SCALE_READ;
    /** "QN-HS2" listing the compat service 0xABFF, model 0102, the double-scale flag 0x50 at maker-data byte 11. */
    private static final byte[] COMPAT_SCALE = {2, 1, 6, 7, 9, 'Q', 'N', '-', 'H', 'S', '2', 3, 3, (byte) 0xFF,
            (byte) 0xAB, 15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x50};
    /** "QN-HS" listing the CP30A service 0x78B2, model 0102. */
    private static final byte[] CP30A_SCALE = {2, 1, 6, 6, 9, 'Q', 'N', '-', 'H', 'S', 3, 3, (byte) 0xB2, 0x78,
            5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 2};

    /**
     * Captures live weight, final data, battery, stored records, state codes and the height-scale
     * events logged below.
     */
    private final Recorder listener = new Recorder();
    /**
     * Latest intent per action; a repeated action overwrites the earlier one.
     */
    private final Map<String, Intent> received = new HashMap<>();
    private standin.ScaleDeviceStandIn scale;

    @Before
    public void listen() throws ClassNotFoundException {
        // Sets the manager's static instance field to null, so no object left there by an earlier
        // test is reused.
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.heightscale.ble.HeightScaleBleServiceManager"),
                "instance", null);
        // Drops any scale config stored by a previous test.
        ScaleConfigManager.getInstance().setScaleConfig(null);
        // Passes the SDK gate; theApiRefusesHeightCallsItCannotServe shows what calls return
        // before it.
        behindGate();
        api.setDataListener(listener);
        // One filter for every listed action; only the height result and start-interacting intents
        // are read back.
        IntentFilter filter = new IntentFilter(HeightScaleConstant.ACTION_HEIGHT_RESULT);
        for (String action : new String[]{HeightScaleConstant.ACTION_GET_HEIGHT_DEVICE_INFO,
                HeightScaleConstant.ACTION_COMPAT_CONFIG_RESULT, HeightScaleConstant.ACTION_RESET_FACTORY,
                HeightScaleConstant.ACTION_CLEAR_WIFI_CONFIG, HeightScaleConstant.ACTION_GET_WIFI_SSID,
                HeightScaleConstant.ACTION_FETCH_WIFI_INFO, HeightScaleConstant.ACTION_SCAN_WIFI_FINISH,
                "com.dravanex.ble.BROADCAST_ON_START_INTERACTING"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.put(intent.getAction(), intent);
            }
        }, filter);
        scale = new standin.ScaleDeviceStandIn(app, MAC);
        shadowOf(scale.getDevice()).setName("QN-HS2");
    }

    @Test
    public void compatScaleConnectedFromTheApiDeliversWeightAndHeight() {
        connectCompat();
        // Byte 1 equals the frame's total length, here 0x12 = 18 bytes; 0x1B26 = 6950 hundredths
        // gives the live 69.50 kg.
        send(READ, 0x11, 0x12, 0x21, 0x1B, 0x26, 0x06, 0xD6, 0, 0, 0, 0, 0, 0, 0xE5, 0x00, 0, 1, 0);  // live 69.50 kg
        // final: 70.00 kg, 175.0 cm, 500/450 ohm, BMI 22.9, body-fat mode
        send(READ, 0x11, 0x12, 0x21, 0x1B, 0x58, 0x06, 0xD6, 0x01, 0xF4, 0x01, 0xC2, 0, 0, 0xE5, 0x04, 0, 1, 0);

        // The compat final frame is answered with this three-byte write, which echoes sequence
        // 0x21.
        assertArrayEquals(frame(0x1F, 0x21, 0x10), last());
        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        // BMI uses the measured height: 70 / 1.75² = 22.86, shown as 22.9, whereas the user's 170
        // cm would give 24.2.
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        assertEquals(175.0, listener.data.getHeight(), 0.001);
        // body fat from the measured 175 cm (the user's 170 cm would give 19.7)
        assertEquals(18.2, listener.data.getBodyfat(), 0.001);
        // State codes in the order they were reported.
        assertEquals(List.of(1, 5, 6, 9), listener.states);
    }

    @Test
    public void qnHsScaleDeliversWeightHeightAndStoredData() {
        // This scale also offers the battery service, and its level is set first so the read
        // returns 80.
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE)
                .offer(BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
        scale.setValue(BleConst.UUID_BATTERY_INFO_READER, new byte[]{80});
        start();
        // hello: sequence 5, weight in 1/100 kg, charging (battery to read), two stored records
        send(READ, 0x12, 0x0F, 0x05, 0, 0, 0, 0, 0, 0, 0x02, 0x11, 0x03, 0, 0x02, 0);
        // The hello reply carries the user's 170 cm and age 30 from start().
        assertArrayEquals(frame(0x13, 0x05, 1, 0x10, 170, 30, 1), scale.getWritten().get(0));
        // Advances the looper clock 100 ms before the battery level is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(80, listener.battery);
        send(READ, 0x10, 0x10, 0x05, 0x1B, 0x26, 0, 0, 0, 0, 0, 0, 0x06, 0xD6, 0, 0, 0, 0);   // live 69.50 kg
        send(READ, 0x10, 0x10, 0x05, 0x1B, 0x58, 4, 0x01, 0xF4, 0x01, 0xC2, 0, 0x06, 0xD6, 0, 0, 0, 0);
        assertArrayEquals(frame(0x1F, 0x05, 0x10), last());
        // The stored-data frame is answered with a two-byte write echoing sequence 5.
        send(READ, 0x21, 0x04, 0x05, 0);
        assertArrayEquals(frame(0x22, 0x05), last());
        // record 1 of 2 at 2023-11-14 22:13:20 UTC: 65.00 kg, 520/470 ohm, 171.0 cm
        send(READ, 0x23, 0x13, 0x05, 0x01, 0x00, 0xF1, 0x53, 0x65, 0x19, 0x64, 0x02, 0x08, 0x01, 0xD6, 0,
                0x06, 0xAE, 0, 0);
        // record 2 of 2 has no weight
        send(READ, 0x23, 0x13, 0x05, 0x02, 0x00, 0xF1, 0x53, 0x65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        // Only the first record is delivered; the weightless one is dropped.
        assertEquals(1, listener.stored.size());
        assertEquals(65.0, listener.stored.get(0).getWeight(), 0.001);
        // From the record's own height: 65 / 1.71² = 22.23, shown as 22.2.
        assertEquals(22.2, listener.stored.get(0).getBmi(), 0.001);
        // The record's 1,700,000,000 seconds times 1000.
        assertEquals(1_700_000_000_000L, listener.stored.get(0).getMeasureTime().getTime());

        // the scale answers none of the three Wi-Fi starts; pairing again starts again
        HeightScaleWiFIInfo wifi = new HeightScaleWiFIInfo();
        wifi.setWifiName("home");
        wifi.setServerUrl("http://localhost/data");
        wifi.setFotaUrl("http://localhost/ota");
        wifi.setEncryptionKey("key");
        HeightScaleBleService.startPairHeightScaleWifi(app, wifi, ok -> { });
        // Two seconds of looper time let the unanswered starts run out before the writes are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int sent = scale.getWritten().size();
        HeightScaleBleService.startPairHeightScaleWifi(app, wifi, ok -> { });
        idle();
        // Exactly one new write: the repeated pairing sends its first start at once instead of
        // being held back by the earlier attempt.
        assertEquals(sent + 1, scale.getWritten().size());
    }

    @Test
    public void cp30aScaleFoundByTheAppDeliversWeightAndHeight() {
        UUID read = HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ;
        scale.offer(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, read,
                HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
        // Goes through the general connectDevice path, not connectHeightScaleDevice.
        api.connectDevice(found(CP30A_SCALE), user("male"), this::collect);
        idle();
        // Hello with sequence 7, which the later writes echo.
        send(read, 0x12, 0x0F, 0x07, 0, 0, 0, 0, 0, 0, 0x01, 0x01, 0x01, 0, 0, 0);
        // The live frame carries no height; only the final one has 0x06D6 = 1750 tenths, the 175.0
        // cm.
        send(read, 0x10, 0x10, 0x07, 0x1B, 0x26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);   // live 69.50 kg
        send(read, 0x10, 0x10, 0x07, 0x1B, 0x58, 4, 0, 0, 0, 0, 0, 0x06, 0xD6, 0, 0, 0, 0);   // 70.00 kg, 175.0 cm

        assertArrayEquals(frame(0x1F, 0x07, 0x10), last());
        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        assertEquals(175.0, listener.data.getHeight(), 0.001);
        // The height is also read from the ScaleHeightBean extra of the latest height-result
        // intent.
        ScaleHeightBean result = received.get(HeightScaleConstant.ACTION_HEIGHT_RESULT)
                .getParcelableExtra(HeightScaleConstant.EXTRA_HEIGHT_RESULT);
        assertEquals(175.0, result.getHeight(), 0.001);
        assertEquals(List.of(1, 5, 6, 9), listener.states);
    }

    @Test
    public void settingsCommandsRoundTripFromTheApiToTheListener() {
        connectCompat();
        // Each command is checked against the last write and then answered by a frame whose
        // callback the Recorder logs in events.
        api.getHeightScaleConfig(this::collect);
        assertArrayEquals(frame(0x32), last());
        // Logged as config 2 4 0 3: the raw weight unit 0x10 and height unit 0x01 come back as the
        // API values 4 and 0.
        send(READ, 0x33, 0x07, 0x02, 0x10, 0x01, 0x03, 0);   // English, st, cm, volume 3
        QNHeightDeviceFunction function = new QNHeightDeviceFunction();
        function.setLanguage(2);
        function.setWeightUnit(4);
        function.setHeightUnit(1);
        function.setVolume(3);
        api.setHeightScaleConfig(function, this::collect);
        // st (16) goes out as st, not as st:lb
        assertArrayEquals(frame(0x17, 0x21, 16, 2, 2, 0xFF, 3), last());
        send(READ, 0x18, 0x0A, 0x21, 1, 1, 1, 0, 1, 0, 0);
        function.setWeightUnit(9);
        api.setHeightScaleConfig(function, this::collect);
        idle();
        // an unknown unit is sent as -1 and the language stays
        assertArrayEquals(frame(0x17, 0x21, 0xFF, 2, 2, 0xFF, 3), last());
        api.resetHeightScale(this::collect);
        assertArrayEquals(frame(0x34), last());
        send(READ, 0x35, 0x04, 0x01, 0);
        api.clearHeightScaleWifiConfig(this::collect);
        assertArrayEquals(frame(0x84), last());
        send(READ, 0x85, 0x04, 0x01, 0);
        api.getHeightScaleWifiConfig(this::collect);
        assertArrayEquals(frame(0x82), last());
        // 0x0D = 13 is the frame's length; the Recorder logs the answer as wifi true home.
        send(READ, 0x83, 0x0D, 0x11, 0x01, 'a', 'G', '9', 't', 'Z', 'Q', '=', '=', 0);   // "home"
        api.scanHeightScaleWifiSsid(this::collect);
        assertArrayEquals(frame(0x55, 0x01), last());
        // Here byte 1 is not a length: (byte) 0xC4 = 196 − 256 = −60, the rssi passed to
        // onScanHeightScaleWifiSsidResult.
        send(READ, 0x56, 0xC4, 0x11, 'a', 'G', '9', 't', 'Z', 'Q', '=', '=', 0);   // "home" at -60 dBm
        // Ends the scan, logged as scanned 1.
        send(READ, 0x58, 0x04, 0x01, 0);
        api.startPairHeightScaleWifi(wifi(), this::collect);
        idle();
        assertArrayEquals(frame(0x60, 0x01), last());
        // the scale answers none of the three starts; pairing again starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int sent = scale.getWritten().size();
        api.startPairHeightScaleWifi(wifi(), this::collect);
        idle();
        assertEquals(sent + 1, scale.getWritten().size());
        // Nothing is written or logged for the user switch here; it only adds the tenth OK code.
        api.switchHeightScaleUser(user("female"), this::collect);

        assertEquals(List.of("config 2 4 0 3", "set true true true true", "reset true", "clear true",
                "wifi true home", "ssid home -60", "scanned 1", "event 1", "event 3", "event 1"), listener.events);
        // One OK per API call after connectCompat cleared codes: the get, two sets, reset, clear,
        // Wi-Fi get, scan, two pairings and the user switch make ten.
        assertEquals(Collections.nCopies(10, code(CheckStatus.OK)), codes);
    }

    @Test
    public void theApiRefusesHeightCallsItCannotServe() {
        // Built with a no-op callback, so only the calls under test add codes.
        QNBleDevice compat = found(COMPAT_SCALE);
        // Forces the not-initialised path for the next two calls.
        QNBleApi.sdkInitialized = false;
        api.connectHeightScaleDevice(compat, config(), this::collect);
        api.getHeightScaleConfig(this::collect);
        behindGate();
        // Past the gate, with no height scale connected, this gives ERROR_DEVICE_TYPE.
        api.resetHeightScale(this::collect);   // no height scale connected
        // The device built by ConnectTest is not a height scale, so this also gives
        // ERROR_DEVICE_TYPE.
        api.connectHeightScaleDevice(ConnectTest.device(MAC, 100, 100), config(), this::collect);
        // With no data listener the connect gets ERROR_MISS_DATA_LISTENER; the listener is
        // restored right after.
        api.setDataListener(null);
        api.connectHeightScaleDevice(compat, config(), this::collect);
        api.setDataListener(listener);
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        // buildDevice and this connect together add a single OK code.
        api.connectHeightScaleDevice(api.buildDevice(scale.getDevice(), -50, BuildTest.HEIGHT_SCALE, this::collect),
                config(), this::collect);
        api.getHeightScaleConfig(this::collect);   // the link is not up yet
        // No hello is sent after this idle, so the handshake never runs.
        idle();
        api.scanHeightScaleWifiSsid(this::collect);   // the QN-HS scale cannot

        int notInit = code(CheckStatus.ERROR_NOT_INIT_SDK);
        int type = code(CheckStatus.ERROR_DEVICE_TYPE);
        int unsupported = code(CheckStatus.ERROR_DEVICE_NOSUPPORT_FUNCTION);
        assertEquals(List.of(notInit, notInit, type, type, code(CheckStatus.ERROR_MISS_DATA_LISTENER),
                code(CheckStatus.OK), unsupported, unsupported), codes);
        // Nothing was written: neither the refused calls nor the connection without a hello sent a
        // frame.
        assertTrue(scale.getWritten().isEmpty());
    }

    /**
     * A compat scale (category 0x90) that the app found, connected through connectHeightScaleDevice,
     * after its handshake; it supports every setting.
     */
    private void connectCompat() {
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        api.connectHeightScaleDevice(found(COMPAT_SCALE), config(), this::collect);
        idle();
        // Hello with sequence 0x21, which every later compat write echoes.
        send(READ, 0x12, 0x04, 0x21, 0);
        assertArrayEquals(frame(0x15, 0x21, 0x01, 0x01), last());
        // units kg lb jin st:lb st, cm ft:in, Chinese and English, weight in 1/100 kg, every setting
        send(READ, 0x16, 0x12, 0x21, 1, 1, 0x1F, 0x03, 0x03, 0x01, 0, 0, 0, 1, 0x0A, 1, 1, 0x1F, 0);
        // The capability frame is answered with a 0x17 write, the same command
        // setHeightScaleConfig sends later.
        assertArrayEquals(frame(0x17, 0x21, 1, 1, 1, 0xFF, 0xFF), last());
        send(READ, 0x21, 0x04, 0x21, 0);
        // After the 0x21 frame, 300 ms of looper time let the start-interacting broadcast arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(received.containsKey("com.dravanex.ble.BROADCAST_ON_START_INTERACTING"));
        assertEquals(List.of(code(CheckStatus.OK)), codes);
        // Clears the connect's OK, so each test sees only the codes of its own later calls.
        codes.clear();
    }

    private QNBleDevice found(byte[] advertisement) {
        // RSSI −50; the build callback is ignored, so it adds nothing to codes.
        return api.buildDevice(scale.getDevice(), -50, advertisement, (code, msg) -> { });
    }

    private QNHeightDeviceConfig config() {
        QNHeightDeviceConfig config = new QNHeightDeviceConfig();
        config.setUser(user("male"));
        return config;
    }

    /**
     * Height 170 and a birthday 30 years back, which the hello replies carry as 170 and 30.
     */
    private QNUser user(String gender) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        return api.buildUser("u1", 170, gender, birthday.getTime(), (code, msg) -> { });
    }

    private static QNWiFiConfig wifi() {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("secret");
        wifi.setServeUrl("http://localhost/data");
        wifi.setFotaUrl("http://localhost/ota");
        wifi.setEncryptionKey("key");
        return wifi;
    }

    /**
     * Starts HeightScaleBleService without QNBleApi, with a 170 cm, 30-year-old user of gender 0
     * and a BleScale of category 160 and algorithm 1.
     */
    private void start() {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(160);
        bleScale.setAlgorithm(1);
        BleUser user = new BleUser();
        user.setHeight(170);
        user.setGender(0);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        HeightScaleBleService.start(app, bleScale, user);
        idle();
    }

    /**
     * Ints keep the frames readable; the byte cast keeps the low eight bits, so 0xD6 = 214 becomes
     * −42.
     */
    private void send(UUID characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        // Delivers the value as a notification, and idle lets every resulting reply and callback
        // run before the caller asserts.
        scale.notify(characteristic, value);
        idle();
    }

    /**
     * Most recent write; with nothing written, get(-1) throws IndexOutOfBoundsException.
     */
    private byte[] last() {
        List<byte[]> written = scale.getWritten();
        return written.get(written.size() - 1);
    }

    /**
     * Runs only tasks already due; the tests use idleFor where delayed work must run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The data listener, also noting the height-scale events.
     */
    private static class Recorder extends ScaleMeasureTest.Recorder {
        /**
         * One line per height-scale callback in arrival order, compared whole in the settings
         * test.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
            events.add("event " + scaleEvent);
        }

        @Override
        public void onSetHeightScaleConfigState(QNBleDevice device, boolean isVoiceSet, boolean isWeightUnitSet,
                                                boolean isHeightUnitSet, boolean isVolumeSet) {
            events.add("set " + isVoiceSet + " " + isWeightUnitSet + " " + isHeightUnitSet + " " + isVolumeSet);
        }

        @Override
        public void onGetHeightScaleConfig(QNBleDevice device, QNHeightDeviceFunction function) {
            // Logs the API values, not the raw bytes the scale sent.
            events.add("config " + function.getLanguage() + " " + function.getWeightUnit() + " "
                    + function.getHeightUnit() + " " + function.getVolume());
        }

        @Override
        public void onResetHeightScaleState(QNBleDevice device, boolean isSuccess) {
            events.add("reset " + isSuccess);
        }

        @Override
        public void onClearHeightScaleWifiConfigState(QNBleDevice device, boolean isSuccess) {
            events.add("clear " + isSuccess);
        }

        @Override
        public void onGetHeightScaleWifiConfig(QNBleDevice device, boolean isSuccess, String ssid) {
            events.add("wifi " + isSuccess + " " + ssid);
        }

        @Override
        public void onScanHeightScaleWifiSsidFinish(QNBleDevice device, int total) {
            events.add("scanned " + total);
        }

        @Override
        public void onScanHeightScaleWifiSsidResult(QNBleDevice device, String ssid, int rssi) {
            events.add("ssid " + ssid + " " + rssi);
        }
    }
}
