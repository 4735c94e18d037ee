package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.scale.constant.BleConst;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleRulerListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.JobHost;
import standin.ScaleDeviceStandIn;

/**
 * The tape ruler: QNBleApi.connectRulerDevice through TapeBleService and the ruler stand-in to
 * the ruler listener.
 */
@Config(shadows = JobHost.class)
public class RulerTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:03";
    private final List<String> events = new ArrayList<>();
    private final QNBleRulerDevice device = new QNBleRulerDevice();
    private ScaleDeviceStandIn ruler;

    @Before
    public void setUpRuler() throws ClassNotFoundException {
        // Sets the static instance field to null, so no object left there by an earlier test is
        // reused.
        ReflectionHelpers.setStaticField(Class.forName("com.dravanex.tape.ble.TapeBleServiceManager"), "instance", null);
        behindGate();
        ruler = new ScaleDeviceStandIn(app, MAC).offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
        device.setMac(MAC);
    }

    @Test
    public void lengthsReachTheListenerUntilTheRulerIsDisconnected() {
        api.setBleRulerListener(new Recorder(new ArrayList<>()));
        // The first Recorder's list is never read; events holding every callback shows that the
        // second Recorder receives them.
        api.setBleRulerListener(new Recorder(events));   // replaces the first listener
        api.connectRulerDevice(device, this::collect);
        idle();
        // 1234 mm, framed like the QN scales: opcode, length, type, value, checksum
        ruler.notify(BleConst.UUID_IBT_READ, new byte[]{0x10, 0x06, 0x01, 0x04, (byte) 0xD2, (byte) 0xED});
        idle();
        api.disconnectRulerDevice(device, this::collect);
        // 200 ms of looper time let the disconnect complete before isConnected is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(List.of(code(CheckStatus.OK), code(CheckStatus.OK)), codes);
        assertFalse(ruler.isConnected());
        // Connecting and connected come from connectRulerDevice, the length from the frame, and
        // disconnected from disconnectRulerDevice.
        assertEquals(List.of("connecting", "connected", "123.4", "disconnected"), events);
    }

    @Test
    public void withoutListenerTheRulerIsNotConnected() {
        // No ruler listener is set, so the connect is refused with ERROR_MISS_DATA_LISTENER.
        api.connectRulerDevice(device, this::collect);
        idle();

        assertEquals(List.of(code(CheckStatus.ERROR_MISS_DATA_LISTENER)), codes);
        assertFalse(ruler.isConnected());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Recorder implements QNBleRulerListener {
        /**
         * Supplied by the caller, so a Recorder can log into a list the test never checks.
         */
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        @Override
        public void onConnecting(QNBleRulerDevice device) {
            events.add("connecting");
        }

        @Override
        public void onConnected(QNBleRulerDevice device) {
            events.add("connected");
        }

        @Override
        public void onGetLength(QNBleRulerDevice device, double length) {
            events.add(String.valueOf(length));
        }

        @Override
        public void onDisconnected(QNBleRulerDevice device) {
            events.add("disconnected");
        }
    }
}
