package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.Looper;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcast.LegacyBroadcastDecoder;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;
import com.qn.device.listener.QNBleKitchenDataListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

/**
 * Scales that only advertise: from the services' start calls through the stand-in's
 * advertisements to the data listener and the kitchen listener, and what the phone advertises back.
 */
@Config(shadows = JobHost.class)
public class BroadcastScaleTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:01";
    private static final int STEADY = 0x01;
    private static final int STORED = 0x02;
    private static final int UNPAIRED = 0xFFFFFF;

    private final ScaleMeasureTest.Recorder listener = new ScaleMeasureTest.Recorder();
    private final Kitchen kitchen = new Kitchen();
    private ScaleDeviceStandIn scale;

    @Before
    public void freshPhone() throws ClassNotFoundException {
        for (String measure : new String[]{"BroadcastScaleMeasure", "FoodBroadcastMeasure"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.dravanex.scale.measure.broadcast." + measure), "instance", null);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.scale.measure.broadcast.QNAdvertiseManager$InstanceHolder"),
                "INSTANCE", ReflectionHelpers.callConstructor(QNAdvertiseManager.class));
        ReflectionHelpers.setStaticField(ScaleFoodietManager.class, "instance", null);
        KitchenConfigHolder.getInstance().setConfig(null);
        behindGate();
        api.setDataListener(listener);
        api.setKitchenDataListener(kitchen);
        scale = new ScaleDeviceStandIn(app, MAC);
    }

    @Test
    public void weightScaleDeliversItsFirstSteadyReadingAndAdvertisesTheUnit() {
        start(121);
        scale.advertise(weightScale(0, 7000, STEADY | 0x80), -60);
        scale.advertise(weightScale(0, 7000, STEADY | 0x80), -60);
        idle();

        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(500, listener.data.getResistance50());
        assertEquals(List.of(5, 1, 7, 9), listener.states);
        // scale MAC, model id 1234, unit kg (1), checksum
        assertEquals("c47c8d6a-3e01-1234-0100-0000000000bd", advertised());
    }

    @Test
    public void oneToOneScaleDeliversStoredLiveAndSteadyWeight() {
        start(124);
        long now = System.currentTimeMillis();
        // a stored record from a scale whose clock is 5 minutes fast
        scale.advertise(qs1(0, 6500, STORED, UNPAIRED, (int) (now / 1000) + 300), -60);
        scale.advertise(qs1(1, 6950, 0, UNPAIRED, 0), -60);
        scale.advertise(qs1(0, 7000, STEADY, UNPAIRED, 0), -60);
        idle();

        assertEquals(65.0, listener.stored.get(0).getWeight(), 0.001);
        // the newest record is moved back to the phone's time (corrections start at one minute off)
        assertEquals(now, listener.stored.get(0).getMeasureTime().getTime(), 60_000);
        assertEquals(69.5, listener.liveWeight, 0.001);
        assertEquals(70.0, listener.data.getWeight(), 0.001);
        assertEquals(List.of(5, 1, 6, 7, 9), listener.states);

        // a later stored record comes alone, without the one delivered before
        byte[] later = qs1(3, 6600, STORED, UNPAIRED, (int) (now / 1000));
        later[16] = 2;   // the scale's second stored record
        scale.advertise(later, -60);
        idle();
        assertEquals(1, listener.stored.size());
        assertEquals(66.0, listener.stored.get(0).getWeight(), 0.001);
    }

    @Test
    public void legacyAdvertisementsDeliverAFirstSteadyReadingOfSequenceZero() {
        List<Double> weights = new ArrayList<>();
        BleScale bleScale = new BleScale();
        bleScale.setScaleCategory(120);
        new LegacyBroadcastDecoder(app, bleScale, user(), new MeasureCallback() {
            public void onMeasureStateChange(int state) { }
            public void onGetRealTimeWeight(double kg, double lb) { }
            public void onGetStoreData(List<ScaleMeasuredBean> list) { }
            public void onGetData(ScaleMeasuredBean bean) { weights.add(bean.getData().getWeight()); }
        }).decodeData(null, bytes(2, 1, 6, 0x0D, 0, 0x1B, 0x58, 0x32, 0, 0, STEADY, 0, 0, 0, 0, 0, 0));   // sequence 0, 70.00 kg
        assertEquals(List.of(70.0), weights);
    }

    @Test
    public void scalePairedWithAnotherPhoneOrSilentEndsTheSession() {
        start(124);
        scale.advertise(qs1(1, 7000, STEADY, 0x563412, 0), -60);
        idle();
        assertNull(listener.data);
        assertEquals(List.of(0), listener.states);
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // nothing of the ended session stays scheduled, e.g. its advertising renewal
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        listener.states.clear();
        start(121);
        scale.advertise(weightScale(1, 6950, 0), -60);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(5, 1, 6, 0), listener.states);
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void twoWayKitchenScalePairsThroughTheKitchenEntry() {
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        config.setUseDoubleFunction(true);
        api.setBleKitchenDeviceConfig(config);
        ScaleFoodietManager.getInstance(app).startConnect(new BleScale());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scale.advertise(twoWayKitchenScale(800, UNPAIRED), -60);
        scale.advertise(twoWayKitchenScale(800, UNPAIRED), -60);
        idle();
        assertEquals(1, scale.getHeard().size());
        // until the scale names this phone, the advertisement is renewed every 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        scale.advertise(twoWayKitchenScale(800, phone()), -60);
        idle();
        assertEquals(2, scale.getHeard().size());
        assertEquals(List.of(80.0, 80.0, 80.0), kitchen.grams());

        scale.advertise(twoWayKitchenScale(900, 0x563412), -60);
        idle();
        assertEquals(3, kitchen.grams().size());
        assertEquals(0, (int) kitchen.states.get(kitchen.states.size() - 1));
    }

    private void start(int category) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setModelId("1234");
        bleScale.setScaleCategory(category);
        bleScale.setAlgorithm(1);
        ScaleBroadcastService.start(app, bleScale, user(), true);
        idle();
    }

    private static BleUser user() {
        BleUser user = new BleUser();
        user.setHeight(170);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        return user;
    }

    private android.bluetooth.BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private String advertised() {
        List<AdvertiseData> heard = scale.getHeard();
        return heard.get(heard.size() - 1).getServiceUuids().get(0).toString();
    }

    /** The last three octets of this phone's MAC as the scales report them, last octet first. */
    private static int phone() {
        return Integer.parseInt(MacUtils.getMacFromHardware().replace(":", "").substring(6), 16);
    }

    /** "QN-S3": measure code, weight in 1/100 kg, 500 ohm, kg, flags, versions 2 and 3, model 1234. */
    static byte[] weightScale(int code, int weight, int flags) {
        return bytes(2, 1, 6, 6, 9, 'Q', 'N', '-', 'S', '3', 0x14, 0xFF, 0xFF, 0xFF,
                code, weight >> 8, weight, 0x01, 0xF4, 1, flags, 2, 3, 0, 0, 0, 0, 0x34, 0x12, 0, 0);
    }

    /**
     * "QS1": measure code, weight in 1/100 kg, 500 ohm, kg, flags, paired phone, measure time in
     * seconds, model 1234; a stored record is the last one (1 of 1).
     */
    private static byte[] qs1(int code, int weight, int flags, int phone, int time) {
        int stored = flags >> 1 & 1;
        return bytes(2, 1, 6, 0x1B, 0xFF, 0xFF, 0xFF, 0xAA, 0xBB, code, weight >> 8, weight, 0x01, 0xF4, 1, flags,
                stored, stored, 0, phone, phone >> 8, phone >> 16, 0, time >> 24, time >> 16, time >> 8, time,
                0x34, 0x12, 2, 3, 4, 9, 'Q', 'S', '1');
    }

    /** "KitchenScale" of type 123: weight in 1/10 g, model 0005, flags. */
    static byte[] kitchenScale(int weight, int flags) {
        byte[] data = bytes(0x10, 0xFF, 0x7A, 0x5F, 1, weight >> 8, weight, 0, 0, 5, flags, 0, 0, 0, 0, 0, 0);
        return concat(data, name());
    }

    /** "KitchenScale" of type 125: steady weight in 1/10 g, paired phone, model 0007. */
    private static byte[] twoWayKitchenScale(int weight, int phone) {
        byte[] data = bytes(2, 1, 6, 0x17, 0xFF, 0xFF, 0xFF, 0x7A, 0x60, 1, STEADY, 0, weight >> 8, weight, 0, 0,
                phone, phone >> 8, phone >> 16, 0, 0, 0, 0, 7, 0, 0, 0);
        return concat(data, name());
    }

    private static byte[] name() {
        byte[] name = "  KitchenScale".getBytes();
        name[0] = 13;
        name[1] = 9;
        return name;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Kitchen implements QNBleKitchenDataListener {
        final List<String> weights = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();

        @Override
        public void onGetKitchenWeight(QNBleKitchenDevice device, double weight, boolean isStable, boolean isPeel,
                                       boolean isNegative, boolean isOverload) {
            weights.add(device.getMac() + " " + device.getModeId() + " " + weight + " " + isStable + " " + isPeel);
        }

        @Override
        public void onKitchenStateChange(QNBleKitchenDevice device, int state) {
            states.add(state);
        }

        @Override
        public void onKitchenError(QNBleKitchenDevice device, int errorCode) {
        }

        List<Double> grams() {
            List<Double> grams = new ArrayList<>();
            for (String weight : weights) {
                grams.add(Double.parseDouble(weight.split(" ")[2]));
            }
            return grams;
        }
    }
}
