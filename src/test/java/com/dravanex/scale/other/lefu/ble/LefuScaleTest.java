package com.dravanex.scale.other.lefu.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.LefuConstant;
import com.qn.device.out.SdkTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

/**
 * The Lefu scale, which QNBleApi does not offer: from ScaleLefuBleService.start through the scale
 * stand-in to the measurement broadcasts.
 */
@Config(shadows = JobHost.class)
public class LefuScaleTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:02";
    private final List<Intent> received = new ArrayList<>();
    private ScaleDeviceStandIn scale;

    @Before
    public void listen() {
        ReflectionHelpers.setStaticField(LefuBleServiceManager.class, "instance", null);
        IntentFilter filter = new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        scale = new ScaleDeviceStandIn(app, MAC).offer(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES,
                LefuConstant.UUID_LEFU_HEALTH_NOTIFY, LefuConstant.UUID_LEFU_HEALTH_WRITE);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(1);
        BleUser user = new BleUser();
        user.setHeight(170);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        ScaleLefuBleService.start(app, bleScale, user);
        idle();
    }

    @Test
    public void weightFramesEndInOneMeasurement() {
        send(0xCF, 0, 0, 0x10, 0x1A, 0, 0, 0, 0, 0x01, 0);   // live 66.72 kg
        // the first frame is answered with the unit (kg) and the XOR of the frame
        assertArrayEquals(bytes(0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFD), scale.getWritten().get(0));
        send(0xCF, 0, 0, 0x10, 0x1A, 0x58, 0x02, 0, 0, 0, 0);   // stable 66.72 kg, 600 ohm
        send(0xCF, 0, 0, 0x10, 0x1A, 0x58, 0x02, 0, 0, 0, 0);   // the same frame again

        assertEquals(66.72, of("BROADCAST_GET_REAL_TIME_WEIGHT").get(0)
                .getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 0.001);
        assertEquals(66.72, of("BROADCAST_GET_STABLE_WEIGHT").get(0)
                .getDoubleExtra("com.dravanex.scale.constant.STABLE_WEIGHT", 0), 0.001);
        List<Intent> data = of("BROADCAST_GET_REAL_TIME_DATA");
        assertEquals(1, data.size());
        ScaleMeasuredBean bean = data.get(0).getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(66.72, bean.getData().getWeight(), 0.001);
        assertEquals(600, bean.getData().getResistance50());
        assertEquals(List.of(1, 6, 9), states());
    }

    @Test
    public void droppedLinkEndsWithoutMeasurement() {
        send(0xCF, 0, 0, 0x10, 0x1A, 0, 0, 0, 0, 0x01, 0);
        scale.dropConnection();
        idle();

        assertEquals(List.of(1, 6, 0), states());
        assertTrue(of("BROADCAST_GET_REAL_TIME_DATA").isEmpty());
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : of("BROADCAST_CONNECTION_STATE")) {
            states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
        }
        return states;
    }

    private List<Intent> of(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private void send(int... values) {
        scale.notify(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, bytes(values));
        idle();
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
}
