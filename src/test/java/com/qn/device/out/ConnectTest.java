package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

/**
 * The connect calls of QNBleApi, behind the licence gate: one device of each kind reaches its
 * listener, and the calls refuse what they check.
 */
@Config(shadows = JobHost.class)
public class ConnectTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:03";

    private final BroadcastScaleTest.Kitchen kitchen = new BroadcastScaleTest.Kitchen();
    private ScaleDeviceStandIn scale;

    @Before
    public void freshPhone() {
        ReflectionHelpers.setStaticField(ScaleFoodietManager.class, "instance", null);
        KitchenConfigHolder.getInstance().setConfig(null);
        scale = new ScaleDeviceStandIn(app, MAC);
    }

    @Test
    public void kitchenScaleConnectedFromTheApiDeliversWeights() {
        behindGate();
        QNBleKitchenDevice device = api.buildKitchenDevice(scale.getDevice(), -60,
                BroadcastScaleTest.kitchenScale(1234, 0x02), this::collect);
        api.connectBleKitchenDevice(device, this::collect);   // no kitchen listener yet
        api.setKitchenDataListener(kitchen);
        api.connectBleKitchenDevice(device, this::collect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scale.advertise(BroadcastScaleTest.kitchenScale(1250, 0x01), -60);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("C4:7C:8D:6A:3E:03 0005 125.0 true false"), kitchen.weights);
        assertEquals(List.of(code(CheckStatus.OK), code(CheckStatus.ERROR_MISS_DATA_LISTENER),
                code(CheckStatus.OK)), codes);
    }
}
