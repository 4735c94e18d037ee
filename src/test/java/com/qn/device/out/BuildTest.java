/*
 * Exercises the QNBleApi build calls and the weight converters. Each build call reports its check
 * result through collect into the inherited codes list, and the asserts compare that list against
 * the expected results in call order. The first buildUser call comes before behindGate() and is
 * refused as not initialised. Every later call runs past that gate. The byte arrays are
 * advertisement payloads that buildDevice reads into a model id and device types.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;

import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import standin.ScaleDeviceStandIn;

/**
 * Calls that return a device or user are checked both through their returned object and through
 * the codes they leave in codes.
 */
public class BuildTest extends SdkTest {
    /** A broadcast scale "QN-S3": flags, name, maker data of company 0xFFFF with model 1234 at 13-14. */
    static final byte[] BROADCAST_SCALE = {2, 1, 6, 6, 9, 'Q', 'N', '-', 'S', '3', 21, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x34, 0x12, 0, 0, 0};

    /** A dual-mode BLE scale: the BLE scale with '0' at byte 11 of its maker data. */
    static final byte[] DUAL_MODE_SCALE = {2, 1, 6, 3, 3, 0x1D, 0x18, 9, 9, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
            15, (byte) 0xFF, (byte) 0xA8, 1, 0, 5, 1, 2, 3, 4, 5, 6, 7, 8, 9, '0'};
    /** A height scale "QN-HS", model 0102. */
    static final byte[] HEIGHT_SCALE = {2, 1, 6, 6, 9, 'Q', 'N', '-', 'H', 'S', 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 2};

    /**
     * A WSP scale: service 0x181D, maker data of company 0xFFFF, model 0007, features byte 8 and,
     * from features >> 8, byte 7 (1: disrupted impedance).
     */
    static byte[] wspScale(int features) {
        // Only the low 8 bits survive each (byte) cast, so features lands split across indexes 18
        // and 19: wspScale(0x100) puts 1 at 18 and 0 at 19, and wspScale(0x18) puts 0 at 18 and
        // 0x18 at 19. The length byte 20 at index 7 covers indexes 8 to 27, which is all 28 bytes
        // after it.
        return new byte[]{2, 1, 6, 3, 3, 0x1D, 0x18, 20, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                0, 7, 8, 1, 0, 1, 1, (byte) (features >> 8), (byte) features, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Test
    public void buildUserChecksEachValue() {
        // The 30L keeps the product in long arithmetic; 30 * 365 * 24 * 3600 * 1000 is
        // 946,080,000,000, which would overflow an int.
        Date birthday = new Date(System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000);
        // Without the gate the call returns null and reports ERROR_NOT_INIT_SDK before any
        // argument is looked at.
        assertNull(api.buildUser("u1", 170, "male", birthday, this::collect));
        behindGate();
        // The null after the shape is refused with ERROR_ILLEGAL_ARGUMENT.
        api.buildUser("u1", 170, "male", birthday, UserShape.SHAPE_NONE, null, this::collect);
        // "Male" is refused while "male" and "female" pass, so the gender check is case-sensitive.
        api.buildUser("u1", 170, "Male", birthday, this::collect);
        api.buildUser(null, 170, "male", birthday, this::collect);
        // One day ahead of now is refused as a birthday.
        api.buildUser("u1", 170, "male", new Date(System.currentTimeMillis() + 86400000L), this::collect);
        // Athlete type 2 is refused, while 0 (next call) and 1 (last call) get past that check.
        api.buildUser("u1", 170, "male", birthday, 2, this::collect);
        // Here only the trailing -1 is out of range, so the ILLEGAL_ARGUMENT code it produces is
        // separate from the one on the shape call.
        api.buildUser("u1", 170, "male", birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, -1, this::collect);
        QNUser user = api.buildUser("u1", 170, "female", birthday, 1, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0.5, 2, 1234, this::collect);

        // The list holds exactly one code per call, which shows that each buildUser reports once,
        // failed or not.
        assertEquals(Arrays.asList(code(CheckStatus.ERROR_NOT_INIT_SDK), code(CheckStatus.ERROR_ILLEGAL_ARGUMENT),
                code(CheckStatus.ERROR_USER_GENDER), code(CheckStatus.ERROR_USER_ID_EMPTY),
                code(CheckStatus.ERROR_USER_BIRTHDAY), code(CheckStatus.ERROR_USER_ATHLETE_TYPE),
                code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), code(CheckStatus.OK)), codes);
        assertEquals("u1 170 female 1 2 1234", user.getUserId() + " " + user.getHeight() + " " + user.getGender()
                + " " + user.getAthleteType() + " " + user.getIndex() + " " + user.getSecret());
    }

    @Test
    public void devicesAreBuiltFromAdvertisementBytes() {
        // The same BluetoothDevice is reused for every payload, so all differences in the results
        // come from the bytes alone.
        BluetoothDevice device = new ScaleDeviceStandIn(app, "C4:DD:57:00:00:02").getDevice();
        behindGate();
        QNBleDevice scale = api.buildDevice(device, -50, DiscoveryTest.BLE_SCALE, this::collect);
        QNBleDevice broadcast = api.buildDevice(device, -50, BROADCAST_SCALE, this::collect);
        QNBleDevice height = api.buildDevice(device, -50, HEIGHT_SCALE, this::collect);
        QNBleDevice wsp = api.buildDevice(device, -50, wspScale(0x18), this::collect);   // bow, eight electrodes
        // Flags alone, with no name or maker data, give null and ERROR_ILLEGAL_ARGUMENT, the first
        // code in the list.
        assertNull(api.buildDevice(device, -50, new byte[]{2, 1, 6}, this::collect));
        QNBleBroadcastDevice broadcastDevice = api.buildBroadcastDevice(device, -50, BROADCAST_SCALE, this::collect);
        // A BLE scale payload is not a broadcast device, and (next call) a broadcast scale is not
        // a kitchen device; both report ERROR_DEVICE_TYPE.
        assertNull(api.buildBroadcastDevice(device, -50, DiscoveryTest.BLE_SCALE, this::collect));
        assertNull(api.buildKitchenDevice(device, -50, BROADCAST_SCALE, this::collect));

        assertEquals("C4:DD:57:00:00:02 QN-Scale 0005 100 100", scale.getMac() + " " + scale.getBluetoothName()
                + " " + scale.getModeId() + " " + scale.getDeviceType() + " " + scale.getDecoderDeviceType());
        assertEquals("1234 120 120", broadcast.getModeId() + " " + broadcast.getDeviceType() + " "
                + broadcast.getDecoderDeviceType());
        assertEquals("0102 160", height.getModeId() + " " + height.getDeviceType());
        assertEquals("0007 140 131 true true true true true", wsp.getModeId() + " " + wsp.getDeviceType() + " "
                + wsp.getDecoderDeviceType() + " " + wsp.isSupportWifi() + " " + wsp.isUserScale() + " "
                + wsp.isOldWspScale() + " " + wsp.isSupportBow() + " " + wsp.isSupportEightElectrodes());
        assertNotNull(broadcastDevice);
        // Only four codes appear for eight calls: the four successful buildDevice calls report
        // nothing, while buildBroadcastDevice reports OK on success.
        assertEquals(Arrays.asList(code(CheckStatus.ERROR_ILLEGAL_ARGUMENT), code(CheckStatus.OK),
                code(CheckStatus.ERROR_DEVICE_TYPE), code(CheckStatus.ERROR_DEVICE_TYPE)), codes);
    }

    @Test
    public void weightsConvertToTheAppUnits() {
        // 60 kg × 2.2046 ≈ 132.28 lb, rounded to one decimal.
        assertEquals(132.3, api.convertWeight(60, QNBleApi.WEIGHT_UNIT_LB), 0);
        assertEquals(120.0, api.convertWeight(60, QNBleApi.WEIGHT_UNIT_JIN), 0);
        // 132.3 lb is 9 stone (126 lb) plus 6.3 lb, which gives the "stone:pounds" text "9:6.3".
        assertEquals("9:6.3", api.convertWeightWithTargetUnit(60, QNBleApi.WEIGHT_UNIT_ST_LB));
        assertEquals("60.0", api.convertWeightWithTargetUnit(60, QNBleApi.WEIGHT_UNIT_KG));
    }
}
