/*
 * Builds and reads the byte fields of scale frames. It concatenates parts into a frame, splits
 * payloads into pieces, encodes fixed-width integers and timestamps, and formats MAC and UUID
 * text. All methods are static and keep no state. Several forward to the inherited helpers so that
 * callers of this package can use one class.
 */
package com.dravanex.blecenter.utils;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Byte helpers of the scale protocols. A frame is [op][len][payload...][cs]: len counts every
 * byte of the frame, cs is the sum of the bytes before it. Two-byte values are high byte first;
 * times are seconds, low byte first. The frame builder and the byte readers shared with the older
 * scale stacks come from there.
 */
public final class ConvertUtils extends com.dravanex.scale.utils.ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * Each byte array is appended whole and each Number as its low 8 bits; other objects and nulls
     * are skipped. Example: (0x10, {1, 2}, 300) gives 10 01 02 2C, since 300 is 0x12C.
     */
    public static byte[] objectArrayConvertToByteArray(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                byte[] bytes = (byte[]) part;
                out.write(bytes, 0, bytes.length);
            } else if (part instanceof Number) {
                out.write(((Number) part).intValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * The (index, byte) pairs that a reply must carry.
     */
    @SafeVarargs
    public static List<Pair<Integer, Byte>> createMatchByteList(Pair<Integer, Byte>... matches) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can still add
        // or remove matches.
        return new ArrayList<>(Arrays.asList(matches));
    }

    /**
     * The 16-bit part of a Bluetooth UUID, e.g. "abf1".
     */
    public static String uuidClip(UUID uuid) {
        // Takes characters 4 to 7 of the canonical text, so 0000abf1-0000-... gives abf1.
        return null == uuid ? "" : uuid.toString().substring(4, 8);
    }

    public static String bytes2HexString(byte[] data) {
        return bytesToHexStr(data);
    }

    public static String byte2Mac(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The byte is formatted as unsigned, so {0x0A, (byte) 0xFF} becomes 0A:FF.
            builder.append(i > 0 ? ":" : "").append(String.format(Locale.US, "%02X", data[i]));
        }
        return builder.toString();
    }

    /**
     * The low length bytes of value, high byte first unless littleEndian.
     */
    public static byte[] int2Bytes(int value, int length, boolean littleEndian) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Example: 0x1234 with length 2 gives 12 34, or 34 12 when littleEndian; bits above
            // the requested bytes are dropped.
            int shift = 8 * (littleEndian ? i : length - 1 - i);
            bytes[i] = (byte) (value >> shift);
        }
        return bytes;
    }

    public static double twoByte2Double(byte high, byte low, double ratio) {
        // Scales the raw two-byte value and rounds half up to two decimals: a raw 1234 with ratio
        // 0.1 gives 123.4.
        return Math.round(twoByte2Int(high, low) * ratio * 100) / 100d;
    }

    /**
     * A resistance of 60000 or more means none was measured, and gives 0.
     */
    public static int fixResistance(int resistance) {
        return resistance >= 60000 ? 0 : resistance;
    }

    public static long getCurrentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static byte[] secondUtc2Bytes(long seconds) {
        // Keeps only the low 32 bits of seconds and writes them low byte first.
        return int2Bytes((int) seconds, 4, true);
    }

    public static long secondBytes2Utc(byte b0, byte b1, byte b2, byte b3) {
        // Each byte is masked to 0..255 before shifting, so the result is the unsigned 32-bit
        // value; 01 00 00 00 gives 1.
        return (b0 & 0xFFL) | (b1 & 0xFFL) << 8 | (b2 & 0xFFL) << 16 | (b3 & 0xFFL) << 24;
    }

    /**
     * A stored time that is unset or later than now (the scale's clock was not set) becomes now.
     */
    public static long fixMeasureTime(long seconds) {
        // Now is read once, so the comparison and the returned value agree.
        long now = getCurrentSeconds();
        return seconds <= 0 || seconds > now ? now : seconds;
    }

    public static byte[] str2Ascii(String text) {
        return strToAscii(text);
    }

    /**
     * Cuts data into a first piece of firstLength bytes and then pieces of length bytes; empty
     * data gives one empty piece.
     */
    public static ArrayList<byte[]> splitArray(byte[] data, int firstLength, int length) {
        ArrayList<byte[]> pieces = new ArrayList<>();
        int from = 0;
        int size = firstLength;
        // The do-while runs once even for empty data, which yields the single empty piece.
        do {
            // The last piece is shorter when data runs out. Example: 10 bytes with firstLength 4
            // and length 3 give pieces of 4, 3 and 3 bytes.
            int to = Math.min(data.length, from + size);
            pieces.add(Arrays.copyOfRange(data, from, to));
            from = to;
            size = length;
        } while (from < data.length);
        return pieces;
    }
}
