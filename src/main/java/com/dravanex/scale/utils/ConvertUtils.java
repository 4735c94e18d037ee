/*
 * Stateless static helpers. Most turn protocol bytes into unsigned ints and back, masking with
 * 0xFF because Java bytes are signed. cmdWithCntCheckSum builds outgoing command frames. The three
 * UUID builders share putMac, putAppMac, putModelId and toUuid, which fill one 16-byte array in
 * place and then seal it with the checksum. The builders validate their inputs first and return
 * null, building nothing, when an address or model id is malformed.
 */
package com.dravanex.scale.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Byte and number conversions of the scale protocols, the command frame with count and checksum,
 * and the 128-bit service UUIDs that the phone advertises to broadcast scales.
 * <p>
 * Advertised UUID layouts (16 bytes, byte 0 first in the UUID string; the scale MAC is written
 * in the order of the "AA:BB:CC:DD:EE:FF" string, the model id as two bytes from its four hex
 * digits, the last byte is the sum of bytes 0 to 14):
 * <ul>
 * <li>{@link #buildUuid}: [0..5] scale MAC, [6..7] model id, [8] unit, [9..14] 0, [15] checksum;</li>
 * <li>{@link #buildUuidQS1}: [0..5] scale MAC, [6..8] the last three octets of the phone MAC,
 * [9..10] model id, [11] unit (bits 0-5), bit 6 steady weight received, bit 7 stored data
 * received, [12..13] count of stored records received, big-endian, [14] 0, [15] checksum;</li>
 * <li>{@link #buildUuidFoodiet}: [0..5] scale MAC, [6..8] the last three octets of the phone
 * MAC, [9..10] model id, [11] unit, [12..14] 0, [15] checksum.</li>
 * </ul>
 */
public class ConvertUtils {

    public static int byte2Int(byte b) {
        // (byte) 0xC8 is -56 as a Java byte and 200 here.
        return b & 0xFF;
    }

    /**
     * Unsigned big-endian value of two bytes: (hi << 8) | lo.
     */
    public static int bytes2Int(byte hi, byte lo) {
        // hi 0x01 and lo 0x2C give 300.
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static int twoByte2Int(byte hi, byte lo) {
        return bytes2Int(hi, lo);
    }

    /**
     * Unsigned big-endian value of four bytes, most significant first.
     */
    public static long bytes2Long(byte b3, byte b2, byte b1, byte b0) {
        // The long cast before the shift keeps a high top byte positive: 0xFF, 0, 0, 0 gives
        // 4278190080 instead of a negative int.
        return ((long) (b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    public static int byteHighFourBit2Int(byte b) {
        // The & 0x0F drops the sign bits that >> copies in: 0xA5 gives 10, not -6.
        return (b >> 4) & 0x0F;
    }

    public static int byteLowFourBit2Int(byte b) {
        return b & 0x0F;
    }

    /**
     * Bit {@code index} (0 = least significant) of the byte, 0 or 1.
     */
    public static int getBit(byte b, int index) {
        // Sign extension only affects bits above 7, so index 7 still returns the top bit of the
        // byte.
        return (b >> index) & 1;
    }

    public static int[] bytes2Ints(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    /**
     * Upper-case hex, bytes separated by a space.
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative Byte as its unsigned two-digit value, so -1 gives "FF".
            sb.append(String.format("%02X ", b));
        }
        // trim removes the trailing space; an empty array gives "".
        return sb.toString().trim();
    }

    public static byte[] listToBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    public static byte[] strToAscii(String str) {
        // null gives an empty array; characters outside ASCII become '?'.
        return str == null ? new byte[0] : str.getBytes(StandardCharsets.US_ASCII);
    }

    public static String asciiToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Cuts the bytes into a first piece of {@code firstLength} bytes and then pieces of
     * {@code length} bytes; the last piece may be shorter. No bytes give no pieces.
     */
    public static ArrayList<byte[]> splitArray(byte[] bytes, int firstLength, int length) {
        ArrayList<byte[]> list = new ArrayList<>();
        int start = 0;
        int size = firstLength;
        // 45 bytes with firstLength 20 and length 16 give pieces of 20, 16 and 9 bytes.
        while (start < bytes.length) {
            int end = Math.min(bytes.length, start + size);
            byte[] piece = new byte[end - start];
            System.arraycopy(bytes, start, piece, 0, piece.length);
            list.add(piece);
            start = end;
            // Only the first piece uses firstLength; every later pass uses length.
            size = length;
        }
        return list;
    }

    /**
     * The value rounded half up to {@code scale} decimals, as text.
     */
    public static String splitDecimal(double value, int scale) {
        // Going through String.valueOf rounds the double's decimal text, not its binary value, so
        // 2.675 at 2 decimals gives 2.68.
        return new BigDecimal(String.valueOf(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Command frame [cmd, total length, the arguments, checksum]: each int or byte argument is
     * one byte, a byte[] argument is its bytes; the checksum is the sum of all bytes before it.
     */
    public static byte[] cmdWithCntCheckSum(Object... args) {
        ArrayList<Byte> body = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                for (byte b : (byte[]) arg) {
                    body.add(b);
                }
            } else {
                // Any other argument must be a Number, and it keeps only its low 8 bits, so 300
                // becomes 44.
                body.add(((Number) arg).byteValue());
            }
        }
        byte[] cmd = new byte[body.size() + 2];
        // The first body byte is taken as the command and the length byte is inserted after it, so
        // args must begin with the command.
        cmd[0] = body.get(0);
        // The length counts the whole frame: body, length byte and checksum.
        cmd[1] = (byte) cmd.length;
        for (int i = 1; i < body.size(); i++) {
            cmd[i + 1] = body.get(i);
        }
        int sum = 0;
        for (int i = 0; i < cmd.length - 1; i++) {
            // The bytes are added as signed values, but the low 8 bits kept below equal those of
            // the unsigned sum.
            sum += cmd[i];
        }
        // Args 0x10, 1, 2 give [0x10, 0x05, 0x01, 0x02, 0x18], since 16 + 5 + 1 + 2 = 24.
        cmd[cmd.length - 1] = (byte) sum;
        return cmd;
    }

    /**
     * The UUID a broadcast scale (category 121) reads its unit from; null for a bad MAC or model id.
     */
    public static UUID buildUuid(String mac, String modelId, int unit) {
        byte[] bytes = new byte[16];
        // Short-circuit evaluation means the model id is not checked when the MAC is bad.
        if (!putMac(bytes, mac) || !putModelId(bytes, 6, modelId)) {
            return null;
        }
        // Bytes 9 to 14 stay 0 from the new array.
        bytes[8] = (byte) unit;
        return toUuid(bytes);
    }

    /**
     * The UUID that pairs a one-to-one broadcast scale (category 124) with this phone and
     * acknowledges what it received; null for a bad MAC or model id.
     */
    public static UUID buildUuidQS1(String mac, String appMac, String modelId, int unit,
                                    boolean steadyAck, boolean storeAck, int storeCount) {
        byte[] bytes = new byte[16];
        if (!putMac(bytes, mac) || !putAppMac(bytes, appMac) || !putModelId(bytes, 9, modelId)) {
            return null;
        }
        // A unit above 63 loses its upper bits to the mask; unit 1 with both acknowledgements
        // gives 0xC1.
        bytes[11] = (byte) ((unit & 0x3F) | (steadyAck ? 0x40 : 0) | (storeAck ? 0x80 : 0));
        // Only the low 16 bits of storeCount are kept, high byte first, so 300 gives 0x01, 0x2C.
        bytes[12] = (byte) (storeCount >> 8);
        bytes[13] = (byte) storeCount;
        return toUuid(bytes);
    }

    /**
     * The UUID that pairs a one-to-one kitchen scale (category 125) with this phone; null for a
     * bad MAC or model id.
     */
    public static UUID buildUuidFoodiet(String mac, String appMac, String modelId, int unit) {
        byte[] bytes = new byte[16];
        if (!putMac(bytes, mac) || !putAppMac(bytes, appMac) || !putModelId(bytes, 9, modelId)) {
            return null;
        }
        bytes[11] = (byte) unit;
        return toUuid(bytes);
    }

    private static boolean putMac(byte[] bytes, String mac) {
        byte[] octets = macOctets(mac);
        if (octets == null) {
            return false;
        }
        // Octets are copied in string order, so "AA:..." puts 0xAA at byte 0.
        System.arraycopy(octets, 0, bytes, 0, 6);
        return true;
    }

    private static boolean putAppMac(byte[] bytes, String appMac) {
        byte[] octets = macOctets(appMac);
        if (octets == null) {
            return false;
        }
        // Octets 3 to 5 are the last three of the phone MAC and go to bytes 6 to 8.
        System.arraycopy(octets, 3, bytes, 6, 3);
        return true;
    }

    private static boolean putModelId(byte[] bytes, int offset, String modelId) {
        // Exactly four hex digits are required, so "0A1B" passes and "A1B" does not.
        if (modelId == null || !modelId.matches("[0-9A-Fa-f]{4}")) {
            return false;
        }
        int value = Integer.parseInt(modelId, 16);
        // "0A1B" gives 0x0A and then 0x1B, high byte first.
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
        return true;
    }

    private static byte[] macOctets(String mac) {
        // Only the colon form with six two-digit octets passes; dashes or missing colons give
        // null.
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return null;
        }
        byte[] octets = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            octets[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return octets;
    }

    private static UUID toUuid(byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += bytes[i];
        }
        // Overwrites byte 15, so the checksum always covers the final bytes 0 to 14.
        bytes[15] = (byte) sum;
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            // Bytes 0 to 7 become the high 64 bits and bytes 8 to 15 the low, so byte 0 gives the
            // first two hex digits of the UUID string.
            msb = (msb << 8) | (bytes[i] & 0xFF);
            lsb = (lsb << 8) | (bytes[i + 8] & 0xFF);
        }
        return new UUID(msb, lsb);
    }
}
