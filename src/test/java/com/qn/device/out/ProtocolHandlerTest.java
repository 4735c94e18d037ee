/*
 * Tests the mode where the app owns the Bluetooth link. buildProtocolHandler returns a handler
 * that is told of service discovery, fed notification bytes and told of disconnection. It answers
 * through the delegate, whose writes are recorded with their service and characteristic while the
 * data and connection listeners watch the same run. The second test lists buildProtocolHandler's
 * argument checks, each returning null with its own code in order.
 */
package com.qn.device.out;

import static com.qn.device.out.ScaleMeasureTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.scale.constant.BleConst;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleProtocolDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * QNBleApi.buildProtocolHandler: the app runs the Bluetooth link, hands the scale's bytes in and
 * writes what the delegate is given.
 */
public class ProtocolHandlerTest extends SdkTest {
    private static final String MAC = "C4:7C:8D:6A:3E:05";
    /**
     * String form of the notify UUID, since onGetBleData takes the characteristic as a string.
     */
    private static final String READ = BleConst.UUID_IBT_READ.toString();

    private final ScaleMeasureTest.Recorder listener = new ScaleMeasureTest.Recorder();
    /**
     * Service and characteristic of each write, index-aligned with written.
     */
    private final List<String> targets = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private final QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() {
        @Override
        public void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data) {
            targets.add(serviceUUID + " " + characteristicUUID);
            written.add(data);
        }

        @Override
        public void readCharacteristicValue(String serviceUUID, String characteristicUUID) {
        }
    };

    @Test
    public void appFedScaleFramesGiveWritesAndTheFinalData() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        api.initSdk("appId", "missing.qn", (code, msg) -> { });   // registers the receivers; the licence check refuses
        behindGate();
        api.setDataListener(listener);
        List<String> link = new ArrayList<>();
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            public void onConnected(QNBleDevice d) { link.add("connected"); }
            public void onServiceSearchComplete(QNBleDevice d) { }
            public void onStartInteracting(QNBleDevice d) { }
            public void onDisconnected(QNBleDevice d) { link.add("disconnected"); }
            public void onConnectError(QNBleDevice d, int errorCode) { link.add("error " + errorCode); }
        });
        // A device known only by MAC and model id 0001, with no scan result behind it.
        QNBleDevice device = new QNBleDevice().initFromMac(MAC, "0001");
        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user("male", UserShape.SHAPE_NONE), delegate, this::collect);
        // Only the build's OK so far; initSdk's code went to a no-op callback.
        assertEquals(List.of(code(CheckStatus.OK)), codes);

        handler.onServiceSearchComplete(List.of("0000180a-0000-1000-8000-00805f9b34fb"));   // no scale service yet
        // Neither service list causes a write: the first entry in written is the hello reply.
        handler.onServiceSearchComplete(List.of("0000FFE0-0000-1000-8000-00805F9B34FB", "0000180a-0000-1000-8000-00805f9b34fb"));
        send(handler, 0x12, 0x0E, 0x01, 0, 0, 0, 0, 0, 0, 0x02, 0x01, 0x03, 0, 0);   // hello, 1/100 kg
        assertEquals(BleConst.UUID_IBT_SERVICES + " " + BleConst.UUID_IBT_WRITE, targets.get(0));
        // The reply carries the user's 170 cm and age 30.
        assertArrayEquals(frame(0x13, 0x01, 1, 170, 30, 1), written.get(0));
        send(handler, 0x10, 0x0B, 0x01, 0x1B, 0x58, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0);   // 70.00 kg, 500/450 ohm
        handler.onDisconnected();
        // The last write asserted below is still the reply to the final frame, so this frame drew
        // no answer.
        send(handler, 0x10, 0x0B, 0x01, 0x1B, 0x26, 0x00, 0, 0, 0, 0, 0);   // after the link: ignored

        assertEquals(70.0, listener.data.getWeight(), 0.001);
        // Body fat from the user's 170 cm, since these frames measure no height.
        assertEquals(19.7, listener.data.getBodyfat(), 0.001);
        // Reply to the final frame; 197 is the body fat 19.7 in tenths.
        assertArrayEquals(frame(0x1F, 0x01, 0x10, 0, 197, 2, 0, 242, 2), written.get(written.size() - 1));
        assertEquals(List.of(1, 5, 9, 0), listener.states);
        // The error arrives before connected; these three entries are the whole connection
        // history.
        assertEquals(List.of("error 1210", "connected", "disconnected"), link);
    }

    @Test
    public void buildProtocolHandlerRefusesWhatItChecks() {
        QNBleDevice device = new QNBleDevice().initFromMac(MAC, "0001");
        QNUser user = user("male", UserShape.SHAPE_NONE);
        // Before behindGate: ERROR_NOT_INIT_SDK and a null handler.
        assertNull(api.buildProtocolHandler(device, user, delegate, this::collect));
        behindGate();
        assertNull(api.buildProtocolHandler(device, user, delegate, this::collect));
        api.setDataListener(listener);
        // An empty MAC, a null user and a null delegate each give ERROR_ILLEGAL_ARGUMENT.
        assertNull(api.buildProtocolHandler(new QNBleDevice().initFromMac("", "0001"), user, delegate, this::collect));
        assertNull(api.buildProtocolHandler(device, null, delegate, this::collect));
        assertNull(api.buildProtocolHandler(device, user, null, this::collect));
        // An unknown gender string gives ERROR_USER_GENDER; a null shape then gives
        // ERROR_USER_SHAPE_GOAL_TYPE.
        assertNull(api.buildProtocolHandler(device, user("robot", UserShape.SHAPE_NONE), delegate, this::collect));
        assertNull(api.buildProtocolHandler(device, user("male", null), delegate, this::collect));

        assertEquals(List.of(code(CheckStatus.ERROR_NOT_INIT_SDK), code(CheckStatus.ERROR_MISS_DATA_LISTENER),
                code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), code(CheckStatus.ERROR_ILLEGAL_ARGUMENT),
                code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), code(CheckStatus.ERROR_USER_GENDER),
                code(CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE)), codes);
    }

    private static QNUser user(String gender, UserShape shape) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        Date date = birthday.getTime();
        // 170 cm and born 30 years ago; the other createUser arguments stay at zero, GOAL_NONE or
        // null.
        return new QNUser().createUser("u1", 170, gender, date, 0, shape, UserGoal.GOAL_NONE, 0, 0, 0, null);
    }

    private static void send(QNBleProtocolHandler handler, int... bytes) {
        // The idle lets the handler's posted work and the listener callbacks finish before the
        // next frame.
        handler.onGetBleData(READ, WspScaleTest.bytes(bytes));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
