/*
 * Drives QNBleApi connect calls against a simulated scale on the Robolectric main looper.
 * freshPhone first resets the SDK's static managers and configs so no connection carries over
 * between tests. A test builds a device from advertisement bytes, offers the scale's
 * characteristics, and connects with a built user. It then pushes notifications through send() and
 * checks the frames the phone wrote with written() or chunks(). The results reach the recorder
 * listeners, and each call's check code is collected into codes. Because buildDevice reports
 * nothing on success, codes holds only the results of the connect, command and disconnect calls.
 */
package com.qn.device.out;

import static com.qn.device.out.WspScaleTest.CUSTOM_NOTIFY;
import static com.qn.device.out.WspScaleTest.USER_CONTROL;
import static com.qn.device.out.WspScaleTest.bytes;
import static com.qn.device.out.WspScaleTest.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleOTAListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import standin.JobHost;
import standin.RegisterServer;
import standin.ScaleDeviceStandIn;

/**
 * The connect calls of QNBleApi, behind the licence gate: one device of each kind reaches its
 * listener, the user-scale commands reach the scale, and the calls refuse what they check.
 */
@Config(shadows = JobHost.class)
public class ConnectTest extends SdkTest {
    /**
     * Every test's simulated scale answers at this address; disconnecting any other address is
     * refused.
     */
    private static final String MAC = "C4:7C:8D:6A:3E:03";

    /**
     * These recorders stay registered only when a test passes them to the api; each test gets
     * fresh instances.
     */
    private final ScaleMeasureTest.Recorder listener = new ScaleMeasureTest.Recorder();
    private final WspScaleTest.Recorder wspListener = new WspScaleTest.Recorder();
    private final BroadcastScaleTest.Kitchen kitchen = new BroadcastScaleTest.Kitchen();
    private ScaleDeviceStandIn scale;

    /**
     * Clears the manager singletons by reflection so each test creates its own managers and sees
     * no device, listener or queued frame from an earlier test.
     */
    @Before
    public void freshPhone() throws ClassNotFoundException {
        for (String manager : new String[]{"measure.ble.ScaleBleServiceManager", "wsp.ble.ScaleWspBleServiceManager",
                "measure.broadcast.BroadcastScaleMeasure"}) {
            Class<?> type = Class.forName("com.dravanex.scale." + manager);
            // Only ScaleBleServiceManager matches the suffix and keeps its instance in sInstance;
            // "ScaleWspBleServiceManager" ends differently, so it and BroadcastScaleMeasure use
            // "instance".
            ReflectionHelpers.setStaticField(type, manager.endsWith("ScaleBleServiceManager") ? "sInstance" : "instance", null);
        }
        // The advertise manager's holder gets a new instance built through its constructor instead
        // of null.
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.scale.measure.broadcast.QNAdvertiseManager$InstanceHolder"),
                "INSTANCE", ReflectionHelpers.callConstructor(QNAdvertiseManager.class));
        ReflectionHelpers.setStaticField(ScaleVAManagerService.class, "instance", null);
        ReflectionHelpers.setStaticField(ScaleFoodietManager.class, "instance", null);
        KitchenConfigHolder.getInstance().setConfig(null);
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        // An OTA flag left set by another test would otherwise still be set when the next test
        // starts.
        OtaEventUtil.isInOta = false;
        scale = new ScaleDeviceStandIn(app, MAC);
    }

    @Test
    public void ordinaryScaleConnectedFromTheApiDeliversDataAndDisconnects() {
        behindGate();
        api.setDataListener(listener);
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, DiscoveryTest.BLE_SCALE, this::collect);
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE);
        api.connectDevice(device, user(0, 0), this::collect);
        idle();
        send(BleConst.UUID_IBT_READ, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);
        send(BleConst.UUID_IBT_READ, 0x10, 0x0B, 0x01, 0x1B, 0x26, 0x00, 0, 0, 0, 0, 0);   // live 69.50 kg
        send(BleConst.UUID_IBT_READ, 0x10, 0x0B, 0x01, 0x1B, 0x58, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0);   // 70.00 kg, 500/450 ohm
        // the measurement is acknowledged with its body fat (197) and BMI (242), both level 2
        assertTrue(written(ScaleMeasureTest.frame(0x1F, 0x01, 0x10, 0, 197, 2, 0, 242, 2)));
        // The address does not match the connected scale, so this call reports
        // ERROR_ILLEGAL_ARGUMENT and the scale stays connected.
        api.disconnectDevice("C4:7C:8D:6A:3E:99", this::collect);
        api.disconnectDevice(device, this::collect);
        // Advances the main looper clock by 200 ms so delayed work after the disconnect runs
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(500, listener.data.getResistance50());
        // 70.0 kg / (1.70 m)² ≈ 24.22, which is also the 242 sent back in the acknowledgement as
        // BMI × 10.
        assertEquals(24.2, listener.data.getBmi(), 0.001);
        // Only the first five state changes are compared, so states reported after them do not
        // affect the test.
        assertEquals(List.of(1, 5, 6, 9, 0), listener.states.subList(0, 5));
        assertEquals(List.of(ok(), code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), ok()), codes);
    }

    @Test
    public void broadcastScaleConnectedFromTheApiDeliversWeight() {
        behindGate();
        api.setDataListener(listener);
        // No characteristics are offered here: the broadcast scale's weight comes from its
        // advertisements alone.
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, BuildTest.BROADCAST_SCALE, this::collect);
        api.connectDevice(device, user(0, 0), this::collect);
        idle();
        // The encoded 7000 arrives as 70.0 kg.
        scale.advertise(BroadcastScaleTest.weightScale(1, 7000, 0x01), -60);
        idle();

        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(List.of(ok()), codes);
    }

    @Test
    public void wspScaleConnectedFromTheApiRegistersTheUser() {
        behindGate();
        api.setDataListener(wspListener);
        WspScaleTest.offerWsp(scale);
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user(0, 1234));
        config.setRegist(true);
        // a scale that advertises disrupted impedance
        api.connectWspDevice(api.buildDevice(scale.getDevice(), -50, BuildTest.wspScale(0x100), this::collect), config, this::collect);
        idle();
        // The key 1234 is 0x04D2, written low byte first.
        assertTrue(written(bytes(0x01, 0xD2, 0x04)));   // register with key 1234
        send(USER_CONTROL, 0x20, 0x01, 0x01, 0x03);   // registered in slot 3
        // 0x0578 is 1400, and 1400 × 0.05 kg is 70.0 kg.
        send(WspScaleTest.uuid(0x2A9D), 0x20, 0x78, 0x05, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0);   // 70.0 kg of slot 3
        byte[] record = new byte[39];
        record[2] = (byte) 0xDC;   // body fat 22.0 %
        record[22] = (byte) 0xB5;   // 437 ohm at 20 kHz
        record[23] = 0x01;
        record[25] = 0x02;   // 512 ohm at 500 kHz
        // The 39-byte record goes out as 20 bytes and then 19, so the phone must join both
        // notifications before it reads the body fat and impedances.
        scale.notify(WspScaleTest.uuid(0x2A9C), Arrays.copyOfRange(record, 0, 20));
        scale.notify(WspScaleTest.uuid(0x2A9C), Arrays.copyOfRange(record, 20, 39));
        idle();

        assertEquals(List.of("event 4", "registered 3", "event 10"), wspListener.events);
        // the new slot is visited and given the user's data
        assertTrue(written(bytes(0x02, 0x03, 0xD2, 0x04)));
        assertTrue(written(bytes(0xAA, 0x00)));   // height 170 cm
        assertEquals(List.of(ok()), codes);
        // the impedances as the scale's formula gives them back
        assertEquals(881, wspListener.data.getResistance50());
        assertEquals(144, wspListener.data.getResistance500());
    }

    @Test
    public void userScaleConnectedFromTheApiTakesItsCommands() {
        behindGate();
        api.setDataListener(wspListener);
        List<String> ota = new ArrayList<>();
        api.setQNBleOTAListener(otaRecorder(ota, "first "));
        WspScaleTest.offerWsp(scale);
        QNUserScaleConfig config = new QNUserScaleConfig();
        config.setCurUser(user(3, 1234));
        // A device built directly rather than from advertisement bytes, with type 140, category
        // 134 and the vaScale and userScale flags.
        api.connectUserScaleDevice(device(MAC, 140, 134, "vaScale", "userScale"), config, this::collect);
        idle();
        assertTrue(written(bytes(0x02, 0x03, 0xD2, 0x04)));   // visit slot 3 with key 1234
        api.updateUserScaleIdentifyWeight(70.0, this::collect);
        idle();
        // 70.0 kg / 0.05 kg is 1400, or 0x0578 low byte first.
        assertTrue(written(sum(0x07, 0x03, 0x78, 0x05)));   // 1400 × 0.05 kg
        send(CUSTOM_NOTIFY, 0x20, 0x07, 0x00);
        api.setFatMeasurementSwitch(true, false, this::collect);
        idle();
        assertTrue(written(sum(0x0B, 0x01, 0x00, 0x00)));
        send(CUSTOM_NOTIFY, 0x20, 0x0B, 0x00);
        // The bitmask 0x12 is 18 = 2 + 16, that is, bit 1 for user 2 and bit 4 for user 5 (1 <<
        // (index − 1)).
        api.deleteScaleUsers(List.of(2, 5), this::collect);
        idle();
        assertTrue(written(sum(0x05, 0x12, 0x00)));
        api.setBabyCarryingModelSwitch(true, this::collect);
        // The key 99 is 0x63, sent after slot 5.
        api.switchUserScaleUser(user(5, 99), this::collect);
        idle();
        assertTrue(written(bytes(0x02, 0x05, 0x63, 0x00)));
        // Passing null for both shape and goal makes the switch fail with
        // ERROR_USER_SHAPE_GOAL_TYPE, and no frame is written.
        QNUser noShape = new QNUser().createUser("u2", 170, "male", new Date(0), 0, null, null, 0, 5, 99, null);
        api.switchUserScaleUser(noShape, this::collect);   // no algorithm for it: refused once
        api.restoreFactorySettingsCallback(this::collect);
        idle();
        assertTrue(written(bytes(0x34, 0x04, 0x01, 0x39)));
        send(CUSTOM_NOTIFY, 0x35, 0x03, 0x01);
        api.setQNBleOTAListener(otaRecorder(ota, ""));   // replaces the first listener
        api.applyOta(new byte[20], this::collect);
        send(CUSTOM_NOTIFY, 0x20, 0x04, 0x00);   // the scale refuses the firmware

        // There are eight OK codes, one each for connect, identify weight, fat switch, delete,
        // baby mode, the first switch, reset and OTA. The refused switch comes after the first
        // six, so its code goes in at index 6.
        List<Integer> expected = new ArrayList<>(Collections.nCopies(8, ok()));
        expected.add(6, code(CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE));
        assertEquals(expected, codes);
        // "start" and "failed 1" have no prefix, so both went to the second listener, the one set
        // just before applyOta.
        assertEquals(List.of("start", "failed 1"), ota);
        assertEquals(List.of("event 12", "event 14", "reset true"), wspListener.events);
    }

    /**
     * The prefix shows which of two registered listeners got a callback; upgrading and progress
     * are left unrecorded.
     */
    private static QNBleOTAListener otaRecorder(List<String> ota, String prefix) {
        return new QNBleOTAListener() {
            public void onOTAStart(QNBleDevice d) { ota.add(prefix + "start"); }
            public void onOTAUpgrading(QNBleDevice d) { }
            public void onOTAProgress(QNBleDevice d, int progress, int step) { }
            public void onOTAFailed(QNBleDevice d, int error) { ota.add(prefix + "failed " + error); }
            public void onOTACompleted(QNBleDevice d) { ota.add(prefix + "completed"); }
        };
    }

    /**
     * The OTA starts during connect and finishes after the listener is replaced, so each callback
     * goes to whichever listener is set when it fires.
     */
    @Test
    public void firmwareGivenOnConnectReachesTheOtaListenerSetLast() {
        behindGate();
        api.setDataListener(wspListener);
        List<String> ota = new ArrayList<>();
        api.setQNBleOTAListener(otaRecorder(ota, "first "));
        WspScaleTest.offerWsp(scale);
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user(3, 1234));
        QNBleOTAConfig firmware = new QNBleOTAConfig();
        firmware.setOTAData(new byte[16]);
        firmware.setOTAVer(7);
        config.setOtaConfig(firmware);
        api.connectWspDevice(api.buildDevice(scale.getDevice(), -50, BuildTest.wspScale(0), this::collect), config, this::collect);
        idle();
        api.setQNBleOTAListener(otaRecorder(ota, ""));   // replaces the first listener
        send(CUSTOM_NOTIFY, 0x20, 0x04, 0x01);   // the scale takes the firmware

        // "first start" came before the replacement and "completed" after it, so the two went to
        // different listeners.
        assertEquals(List.of("first start", "completed"), ota);
    }

    @Test
    public void kitchenScaleConnectedFromTheApiDeliversWeights() {
        behindGate();
        QNBleKitchenDevice device = api.buildKitchenDevice(scale.getDevice(), -60,
                BroadcastScaleTest.kitchenScale(1234, 0x02), this::collect);
        // Refused with ERROR_MISS_DATA_LISTENER, the second code; the buildKitchenDevice call
        // before it reported the first OK.
        api.connectBleKitchenDevice(device, this::collect);   // no kitchen listener yet
        api.setKitchenDataListener(kitchen);
        // Each weight appears once in kitchen.weights, so setting the same listener twice does not
        // deliver data twice.
        api.setKitchenDataListener(kitchen);   // set again, as a screen that comes back does
        api.connectBleKitchenDevice(device, this::collect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scale.advertise(BroadcastScaleTest.kitchenScale(1234, 0x02), -60);
        scale.advertise(BroadcastScaleTest.kitchenScale(1250, 0x01), -60);
        idle();

        // The raw 1234 and 1250 arrive as 123.4 and 125.0; the flag bytes 0x02 and 0x01 swap the
        // two booleans.
        assertEquals(List.of("C4:7C:8D:6A:3E:03 0005 123.4 false true", "C4:7C:8D:6A:3E:03 0005 125.0 true false"),
                kitchen.weights);
        assertEquals(List.of(ok(), code(CheckStatus.ERROR_MISS_DATA_LISTENER), ok()), codes);
    }

    @Test
    public void theConnectCallsRefuseWhatTheyCheck() {
        behindGate();
        QNBleDevice ordinary = api.buildDevice(scale.getDevice(), -50, DiscoveryTest.BLE_SCALE, this::collect);
        QNBleDevice bow = api.buildDevice(scale.getDevice(), -50, BuildTest.wspScale(0x08), this::collect);
        // With the SDK marked uninitialised, the next four calls all fail with ERROR_NOT_INIT_SDK
        // before they check their device.
        QNBleApi.sdkInitialized = false;
        QNWspConfig wspConfig = new QNWspConfig();
        api.connectDevice(ordinary, null, this::collect);
        api.connectWspDevice(bow, wspConfig, this::collect);
        api.connectUserScaleDevice(bow, new QNUserScaleConfig(), this::collect);
        api.disconnectDevice(MAC, this::collect);
        behindGate();
        // Without a data listener this call is refused before the null user is examined.
        api.connectDevice(ordinary, null, this::collect);   // no data listener
        api.setDataListener(wspListener);
        // An ordinary BLE scale is not a WSP or user scale, so both connect calls report
        // ERROR_DEVICE_TYPE.
        api.connectWspDevice(ordinary, wspConfig, this::collect);
        api.connectUserScaleDevice(ordinary, new QNUserScaleConfig(), this::collect);
        // A longitude that is not a number makes the WSP connect fail with ERROR_ILLEGAL_ARGUMENT,
        // even though the latitude is valid.
        wspConfig.setLongitude("east");
        wspConfig.setLatitude("31.2304");
        api.connectWspDevice(bow, wspConfig, this::collect);   // refused, and not connected
        idle();
        // With nothing connected, both commands report ERROR_DEVICE_TYPE.
        api.deleteScaleUsers(List.of(2), this::collect);   // nothing connected
        api.applyOta(new byte[20], this::collect);

        int notInit = code(CheckStatus.ERROR_NOT_INIT_SDK);
        int type = code(CheckStatus.ERROR_DEVICE_TYPE);
        assertEquals(Arrays.asList(notInit, notInit, notInit, notInit, code(CheckStatus.ERROR_MISS_DATA_LISTENER),
                type, type, code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), type, type), codes);
        // No call in this test wrote a single frame to the scale.
        assertTrue(scale.getWritten().isEmpty());
    }

    @Test
    public void dualModeScaleIsRegisteredAndWspScaleGetsItsWiFi() throws Exception {
        // Runs AsyncTask work right away on the calling thread, so the registration request
        // finishes inside registerWiFiBleDevice.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        api.initSdk("app-1", "/nonexistent", (code, msg) -> { });   // keeps the app id; the licence check refuses
        behindGate();
        QNBleDevice dual = api.buildDevice(scale.getDevice(), -50, BuildTest.DUAL_MODE_SCALE, this::collect);
        try (RegisterServer server = new RegisterServer()) {
            // Points WiFiRegisterTask at the local server; the finally block clears the property
            // so no later call reaches a closed server.
            System.setProperty(WiFiRegisterTask.REGISTER_URL, server.url());
            api.registerWiFiBleDevice(dual, this::collect);
            idle();
            // The server holds the app id from initSdk and the scale's mode id, keyed by its MAC.
            assertEquals("app-1 0005", server.scale(MAC));
        } finally {
            System.clearProperty(WiFiRegisterTask.REGISTER_URL);
        }
        api.registerWiFiBleDevice(dual, this::collect);   // registered already: no request to the stopped server
        api.setDataListener(wspListener);
        WspScaleTest.offerWsp(scale);
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("secret");
        wifi.setServeUrl("http://scale-data.example/upload");
        api.connectDeviceSetWiFi(api.buildDevice(scale.getDevice(), -50, BuildTest.wspScale(0), this::collect),
                user(0, 0), wifi, this::collect);
        idle();
        // The WSP scale reports only its first state here; the dual-mode states come later in the
        // same list.
        assertEquals(List.of(1), wspListener.states);

        // the dual-mode scale is given its Wi-Fi once ready, and refuses it
        ScaleDeviceStandIn dualScale = new ScaleDeviceStandIn(app, "C4:7C:8D:6A:3E:13");
        dualScale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE);
        wifi.setSsid("Casa-Lopez-5G");
        wifi.setPwd("Lopez-familia-2024");
        api.connectDeviceSetWiFi(api.buildDevice(dualScale.getDevice(), -50, BuildTest.DUAL_MODE_SCALE, this::collect),
                user(0, 0), wifi, this::collect);
        idle();
        // Only the SSID is Base64-encoded. The password and server URL go out as plain ASCII under
        // their own opcodes.
        assertEquals("Casa-Lopez-5G", new String(Base64.decode(chunks(dualScale, 0x62), Base64.NO_WRAP)));
        assertEquals("Lopez-familia-2024", chunks(dualScale, 0x66));
        assertEquals("http://scale-data.example/upload", chunks(dualScale, 0x6A));
        // The scale's reply to the Wi-Fi frames adds states 20 and 21 and event 3.
        dualScale.notify(BleConst.UUID_IBT_READ, sum(0x74, 0x04, 0x00));
        idle();

        assertEquals(List.of(1, 1, 20, 21), wspListener.states);
        assertEquals(List.of("event 1", "event 3"), wspListener.events);
        // The four OKs are for two registrations and two Wi-Fi connects; the buildDevice calls add
        // none.
        assertEquals(List.of(ok(), ok(), ok(), ok()), codes);
    }

    /**
     * The text the phone wrote to the scale in the chunk frames of this opcode, in order.
     */
    private static String chunks(ScaleDeviceStandIn scale, int opcode) {
        // Each matching frame adds its bytes from index 3 up to but not including the last byte; a
        // 10-byte frame adds 6 characters. Frames with another opcode are skipped.
        StringBuilder text = new StringBuilder();
        for (byte[] value : scale.getWritten()) {
            // value[0] is a signed byte, so only opcodes 0x00 to 0x7F can ever match here.
            if (value[0] == opcode) {
                text.append(new String(value, 3, value.length - 4, StandardCharsets.US_ASCII));
            }
        }
        return text.toString();
    }

    @Test
    public void theWiFiCallsRefuseWhatTheyCheck() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        behindGate();
        QNBleDevice dual = api.buildDevice(scale.getDevice(), -50, BuildTest.DUAL_MODE_SCALE, this::collect);
        QNBleDevice ordinary = api.buildDevice(scale.getDevice(), -50, DiscoveryTest.BLE_SCALE, this::collect);
        QNBleDevice wsp = api.buildDevice(scale.getDevice(), -50, BuildTest.wspScale(0), this::collect);
        try (RegisterServer server = new RegisterServer()) {
            System.setProperty(WiFiRegisterTask.REGISTER_URL, server.url());
            // The register request fails with ERROR_REGISTER_DEVICE, and the server records
            // nothing for this MAC.
            api.registerWiFiBleDevice(dual, this::collect);   // no initSdk, no app id: the server refuses
            idle();
            assertNull(server.scale(MAC));
        } finally {
            System.clearProperty(WiFiRegisterTask.REGISTER_URL);
        }
        // Only the dual-mode scale can be registered; the WSP and ordinary scales both report
        // ERROR_DEVICE_TYPE.
        api.registerWiFiBleDevice(wsp, this::collect);
        api.registerWiFiBleDevice(ordinary, this::collect);
        QNWiFiConfig wifi = new QNWiFiConfig();
        // A config with no SSID is refused with ERROR_WIFI_PARAMS before anything is connected.
        api.connectDeviceSetWiFi(dual, null, wifi, this::collect);   // no SSID
        wifi.setSsid("home");
        api.connectDeviceSetWiFi(ordinary, null, wifi, this::collect);
        api.connectDeviceSetWiFi(wsp, null, wifi, this::collect);   // no server for the WSP scale

        int type = code(CheckStatus.ERROR_DEVICE_TYPE);
        int params = code(CheckStatus.ERROR_WIFI_PARAMS);
        assertEquals(List.of(code(CheckStatus.ERROR_REGISTER_DEVICE), type, type, params, type, params), codes);
    }

    /**
     * A device as the scan would describe it, with these flags set.
     */
    static QNBleDevice device(String mac, int type, int category, String... flags) {
        // Each flag is set by reflection on the boolean field of that name, so a flag must match a
        // field name exactly.
        QNBleDevice device = new QNBleDevice().initFromMac(mac, "0001");
        ReflectionHelpers.setField(device, "deviceType", type);
        ReflectionHelpers.setField(device, "decoderDeviceType", category);
        for (String flag : flags) {
            ReflectionHelpers.setField(device, flag, true);
        }
        return device;
    }

    /**
     * Builds a male user, 170 cm, born 30 calendar years ago, with no shape or goal, in the given
     * slot and key; its check code is dropped so it does not enter codes.
     */
    private QNUser user(int index, int secret) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        return api.buildUser("u1", 170, "male", birthday.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, index, secret, (code, msg) -> { });
    }

    /**
     * Idling after each notification lets the SDK handle it and write any reply before the next
     * step checks.
     */
    private void send(UUID characteristic, int... value) {
        scale.notify(characteristic, bytes(value));
        idle();
    }

    /**
     * Matches against every frame written so far in the test, in any order, so a frame written
     * earlier still counts.
     */
    private boolean written(byte[] frame) {
        for (byte[] value : scale.getWritten()) {
            if (Arrays.equals(frame, value)) {
                return true;
            }
        }
        return false;
    }

    private static int ok() {
        return code(CheckStatus.OK);
    }

    /**
     * Runs every task already due on the main looper without moving its clock; delayed work needs
     * idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
