package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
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
    private static final UUID READ = HeightScaleConstant.UUID_HEIGHT_SCALE_READ;

    private final ScaleMeasureTest.Recorder listener = new ScaleMeasureTest.Recorder();
    private final Map<String, Intent> received = new HashMap<>();
    private final List<Boolean> answers = new ArrayList<>();
    private standin.ScaleDeviceStandIn scale;

    @Before
    public void listen() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.heightscale.ble.HeightScaleBleServiceManager"),
                "instance", null);
        ScaleConfigManager.getInstance().setScaleConfig(null);
        behindGate();
        api.setDataListener(listener);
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
    }

    @Test
    public void compatScaleDeliversWeightAndHeight() {
        startCompat();
        send(READ, 0x11, 0x12, 0x21, 0x1B, 0x26, 0x06, 0xD6, 0, 0, 0, 0, 0, 0, 0xE5, 0x00, 0, 1, 0);  // live 69.50 kg
        // final: 70.00 kg, 175.0 cm, 500/450 ohm, BMI 22.9, body-fat mode
        send(READ, 0x11, 0x12, 0x21, 0x1B, 0x58, 0x06, 0xD6, 0x01, 0xF4, 0x01, 0xC2, 0, 0, 0xE5, 0x04, 0, 1, 0);

        assertArrayEquals(frame(0x1F, 0x21, 0x10), last());
        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        // body fat from the measured 175 cm (the user's 170 cm would give 19.7)
        assertEquals(18.2, listener.data.getBodyfat(), 0.001);
        assertEquals(List.of(1, 5, 6, 9), listener.states);
    }

    @Test
    public void qnHsScaleDeliversWeightHeightAndStoredData() {
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE)
                .offer(BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
        scale.setValue(BleConst.UUID_BATTERY_INFO_READER, new byte[]{80});
        start(160, false);
        // hello: sequence 5, weight in 1/100 kg, charging (battery to read), one stored record
        send(READ, 0x12, 0x0F, 0x05, 0, 0, 0, 0, 0, 0, 0x02, 0x11, 0x03, 0, 0x01, 0);
        assertArrayEquals(frame(0x13, 0x05, 1, 0x10, 170, 30, 1), scale.getWritten().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(80, listener.battery);
        send(READ, 0x10, 0x10, 0x05, 0x1B, 0x26, 0, 0, 0, 0, 0, 0, 0x06, 0xD6, 0, 0, 0, 0);   // live 69.50 kg
        send(READ, 0x10, 0x10, 0x05, 0x1B, 0x58, 4, 0x01, 0xF4, 0x01, 0xC2, 0, 0x06, 0xD6, 0, 0, 0, 0);
        assertArrayEquals(frame(0x1F, 0x05, 0x10), last());
        send(READ, 0x21, 0x04, 0x05, 0);
        assertArrayEquals(frame(0x22, 0x05), last());
        // record 1 of 1 at 2023-11-14 22:13:20 UTC: 65.00 kg, 520/470 ohm, 171.0 cm
        send(READ, 0x23, 0x13, 0x05, 0x01, 0x00, 0xF1, 0x53, 0x65, 0x19, 0x64, 0x02, 0x08, 0x01, 0xD6, 0,
                0x06, 0xAE, 0, 0);

        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        assertEquals(1, listener.stored.size());
        assertEquals(65.0, listener.stored.get(0).getWeight(), 0.001);
        assertEquals(22.2, listener.stored.get(0).getBmi(), 0.001);
        assertEquals(1_700_000_000_000L, listener.stored.get(0).getMeasureTime().getTime());
    }

    @Test
    public void cp30aScaleDeliversWeightAndHeightResult() {
        UUID read = HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ;
        scale.offer(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, read,
                HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
        start(160, true);
        send(read, 0x12, 0x0F, 0x07, 0, 0, 0, 0, 0, 0, 0x01, 0x01, 0x01, 0, 0, 0);
        send(read, 0x10, 0x10, 0x07, 0x1B, 0x26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);   // live 69.50 kg
        send(read, 0x10, 0x10, 0x07, 0x1B, 0x58, 4, 0, 0, 0, 0, 0, 0x06, 0xD6, 0, 0, 0, 0);   // 70.00 kg, 175.0 cm

        assertArrayEquals(frame(0x1F, 0x07, 0x10), last());
        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(22.9, listener.data.getBmi(), 0.001);
        ScaleHeightBean result = received.get(HeightScaleConstant.ACTION_HEIGHT_RESULT)
                .getParcelableExtra(HeightScaleConstant.EXTRA_HEIGHT_RESULT);
        assertEquals(175.0, result.getHeight(), 0.001);
        assertEquals(List.of(1, 5, 6, 9), listener.states);
    }

    @Test
    public void settingsCommandsAnswerTheirCallbacksAndReplies() {
        startCompat();
        HeightScaleBleService.getHeightScaleConfig(app, answers::add);
        assertArrayEquals(frame(0x32), last());
        send(READ, 0x33, 0x07, 0x02, 0x02, 0x01, 0x03, 0);
        HeightDeviceInfo info = received.get(HeightScaleConstant.ACTION_GET_HEIGHT_DEVICE_INFO)
                .getParcelableExtra(HeightScaleConstant.EXTRA_HEIGHT_DEVICE_INFO);
        assertEquals(2, info.getWeightUnit());

        HeightDeviceInfo wanted = new HeightDeviceInfo();
        wanted.setLanguage(2);
        wanted.setWeightUnit(16);
        wanted.setHeightUnit(2);
        wanted.setVolumeSet(3);
        HeightScaleBleService.setHeightScaleConfig(app, wanted);
        // st (16) is sent as st, not as st:lb
        assertArrayEquals(frame(0x17, 0x21, 16, 2, 2, 0xFF, 3), last());
        send(READ, 0x18, 0x0A, 0x21, 1, 1, 1, 0, 1, 0, 0);
        assertTrue(received.containsKey(HeightScaleConstant.ACTION_COMPAT_CONFIG_RESULT));

        HeightScaleBleService.resetHeightScale(app, answers::add);
        assertArrayEquals(frame(0x34), last());
        send(READ, 0x35, 0x04, 0x01, 0);
        assertTrue(received.get(HeightScaleConstant.ACTION_RESET_FACTORY)
                .getBooleanExtra(HeightScaleConstant.EXTRA_RESET_FACTORY, false));

        HeightScaleBleService.clearHeightScaleWifiConfig(app, answers::add);
        assertArrayEquals(frame(0x84), last());
        send(READ, 0x85, 0x04, 0x01, 0);
        assertTrue(received.get(HeightScaleConstant.ACTION_CLEAR_WIFI_CONFIG)
                .getBooleanExtra(HeightScaleConstant.EXTRA_CLEAR_WIFI_CONFIG, false));

        HeightScaleBleService.getHeightScaleWifiConfig(app, answers::add);
        assertArrayEquals(frame(0x82), last());
        send(READ, 0x83, 0x0D, 0x11, 0x01, 'a', 'G', '9', 't', 'Z', 'Q', '=', '=', 0);   // "home"
        assertEquals("home", received.get(HeightScaleConstant.ACTION_GET_WIFI_SSID)
                .getStringExtra(HeightScaleConstant.EXTRA_WIFI_SSID));

        HeightScaleBleService.scanWifi(app, answers::add);
        assertArrayEquals(frame(0x55, 0x01), last());
        send(READ, 0x56, 0xC4, 0x11, 'a', 'G', '9', 't', 'Z', 'Q', '=', '=', 0);   // "home" at -60 dBm
        send(READ, 0x58, 0x04, 0x01, 0);
        HeightScaleWiFIInfo found = received.get(HeightScaleConstant.ACTION_FETCH_WIFI_INFO)
                .getParcelableExtra(HeightScaleConstant.EXTRA_FETCH_WIFI_INFO);
        assertEquals("home", found.getWifiName());
        assertEquals(1, received.get(HeightScaleConstant.ACTION_SCAN_WIFI_FINISH)
                .getIntExtra(HeightScaleConstant.EXTRA_SCAN_WIFI_FINISH, 0));

        HeightScaleWiFIInfo network = new HeightScaleWiFIInfo();
        network.setWifiName("home");
        network.setWifiPassword("secret");
        network.setServerUrl("http://localhost/data");
        network.setFotaUrl("http://localhost/ota");
        network.setEncryptionKey("key");
        HeightScaleBleService.startPairHeightScaleWifi(app, network, answers::add);
        idle();
        assertArrayEquals(frame(0x60, 0x01), last());

        assertEquals(List.of(true, true, true, true, true, true), answers);
        assertEquals(20, (int) listener.states.get(listener.states.size() - 1));
    }

    @Test
    public void commandsWithoutASupportingDecoderAnswerFalse() {
        HeightScaleBleService.getHeightScaleConfig(app, answers::add);   // nothing connected
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        start(160, false);
        HeightScaleBleService.resetHeightScale(app, answers::add);   // the QN-HS scale cannot
        HeightScaleBleService.scanWifi(app, answers::add);

        assertEquals(List.of(false, false, false), answers);
        assertTrue(scale.getWritten().isEmpty());
        assertFalse(received.containsKey(HeightScaleConstant.ACTION_RESET_FACTORY));
    }

    /**
     * A connected compat scale (category 0x90) after its handshake, which supports every setting.
     */
    private void startCompat() {
        scale.offer(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        start(0x90, false);
        send(READ, 0x12, 0x04, 0x21, 0);
        assertArrayEquals(frame(0x15, 0x21, 0x01, 0x01), last());
        // units kg lb jin st:lb st, cm ft:in, Chinese and English, weight in 1/100 kg, every setting
        send(READ, 0x16, 0x12, 0x21, 1, 1, 0x1F, 0x03, 0x03, 0x01, 0, 0, 0, 1, 0x0A, 1, 1, 0x1F, 0);
        assertArrayEquals(frame(0x17, 0x21, 1, 1, 1, 0xFF, 0xFF), last());
        send(READ, 0x21, 0x04, 0x21, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(received.containsKey("com.dravanex.ble.BROADCAST_ON_START_INTERACTING"));
    }

    private void start(int category, boolean cp30a) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(category);
        bleScale.setCP30A(cp30a);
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
