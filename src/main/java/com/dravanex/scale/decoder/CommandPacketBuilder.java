/*
 * Builds command frames by turning int parameters into bytes and handing them to
 * ConvertUtils.cmdWithCntCheckSum, which adds the length and the checksum. Every overload,
 * including the user, key and acknowledgement frames, ends in the same int-array form.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

/**
 * Command frames for the QN scales: [opcode, total length, device type or index, parameters,
 * checksum], each value one byte, the checksum the sum of the bytes before it.
 */
public class CommandPacketBuilder {

    public static byte[] buildCommand(int opcode, int typeOrIndex, int[] params) {
        return ConvertUtils.cmdWithCntCheckSum(opcode, typeOrIndex, toBytes(params));
    }

    /**
     * A frame with no parameters, such as the 0x22 request for stored records.
     */
    public static byte[] buildCommand(int opcode, int typeOrIndex) {
        return buildCommand(opcode, typeOrIndex, new int[0]);
    }

    /**
     * The user's height (cm), age and gender flag (0 female, 1 male).
     */
    public static byte[] buildCommand(int opcode, int scaleType, BleUser user) {
        // Age comes from calcAge when the frame is built, and each value is cut down to one byte
        // by toBytes.
        return buildCommand(opcode, scaleType, new int[]{user.getHeight(), user.calcAge(), user.getGender() == 1 ? 0 : 1});
    }

    /**
     * A frame carrying a key or other raw bytes after the flag.
     */
    public static byte[] buildKeyCommand(int opcode, int flag, int[] data) {
        return buildCommand(opcode, flag, data);
    }

    /**
     * The acknowledgement (opcode 0x1F) of a finished measurement or heart-rate step.
     */
    public static byte[] buildHeartRateCommand(int scaleType, int code) {
        return buildCommand(0x1F, scaleType, new int[]{code});
    }

    /**
     * Keeps only the low byte of each value, so 300 becomes 44. Values above 255 must be split by
     * the caller, as sendFatAndBmiLevel does.
     */
    private static byte[] toBytes(int[] params) {
        byte[] bytes = new byte[params.length];
        for (int i = 0; i < params.length; i++) {
            bytes[i] = (byte) params[i];
        }
        return bytes;
    }
}
