/*
 * Turns one raw advertisement into a flat value object. buildData checks the length and the fixed
 * marker bytes of the layout for the requested type, then copies fields out by absolute offset; it
 * returns null for an unknown type or a record that fails the check. has compares marker bytes
 * unsigned, and readFoodFlags unpacks the status byte that both kitchen layouts share. Fields a
 * layout lacks keep their Java defaults, and appMac keeps "FFFFFF".
 */
package com.dravanex.scale.model;

import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;

/**
 * One advertisement of a broadcast scale, read by fixed offsets of the raw record (the bytes of
 * ScanRecord.getBytes(), index 0 being the first AD length byte). Each type starts with the
 * markers that ScaleBleUtils.checkScaleType tests and keeps the model id where decodeInternalModel
 * reads it. Weights are in kg for the body scales and in g for the kitchen scales; the unit is the
 * broadcast unit code; resistances are in ohm; "phone" is the last three octets of the paired
 * phone's MAC (FF FF FF when unpaired), printed last octet first.
 * <ul>
 * <li>121 (and 120), "QN-S3": 02 01 06, 06 09 "QN-S3", 14 FF company; [14] measure code, [15..16]
 * weight /100, [17..18] resistance, [19] unit, [20] bit0 steady (bit7 extended), [21] Bluetooth
 * version, [22] scale version, [27..28] model id (low byte first).</li>
 * <li>124 (0x7c), "QS1": 02 01 06, 1B FF company, [7..8] AA BB|AA CC; [9] measure code, [10..11]
 * weight /100, [12..13] resistance, [14] unit, [15] bit0 steady, bit1 stored record, bit2 st
 * unit supported, [16] number of the stored record sent, [17] stored records left with it, [19..21]
 * phone, [22] bit4 type, [23..26] measure time of a stored record (s since 1970), [27..28] model
 * id (low byte first), [29] Bluetooth version, [30] scale version.</li>
 * <li>123, "KitchenScale": len FF 7A 5F; [4] scale version, [5..6] weight /10, [7] unit, [8..9]
 * model id, [10] bit0 steady, bit1 tare, bit2 negative, bit3 overload, bit4 one-to-one.</li>
 * <li>125, "KitchenScale": 02 01 06, len FF company, [7..8] 7A 60; [9] scale version, [10] as
 * for 123, [11] unit, [12..13] weight /10, [16..18] phone, [22..23] model id.</li>
 * </ul>
 */
public class BaseBroadcastData {
    private boolean steady;
    private int unitType;
    private int bleVersion;
    private int scaleVersion;
    private double weight;
    private int measureCode;
    private int resistanceValue;
    /**
     * Kept for layouts 121 and 123, which carry no phone octets, so they read as unpaired.
     */
    private String appMac = "FFFFFF";
    private boolean supportStUnit;
    private boolean storeData;
    private int currentSendStoreDataCount;
    private int totalStoreDataCount;
    private Date measureDate;
    private boolean peel;
    private boolean negative;
    private boolean overload;

    /**
     * The data of a record of the given type, or null when the record does not have its layout.
     */
    public static BaseBroadcastData buildData(byte[] raw, int type) {
        if (raw == null) {
            return null;
        }
        BaseBroadcastData data = new BaseBroadcastData();
        switch (type) {
            case 121:
                // The length test makes sure every offset read below exists. The markers are the
                // flags AD followed by the header of the complete-local-name AD (06 09).
                if (raw.length <= 30 || !has(raw, 0, 0x02, 0x01, 0x06, 0x06, 0x09)) {
                    return null;
                }
                // Masking reads the byte unsigned, so 0xC8 gives 200 rather than -56.
                data.measureCode = raw[14] & 0xFF;
                // The two bytes combined by bytes2Int are hundredths of a kilogram, so a value of
                // 6540 gives 65.4.
                data.weight = ConvertUtils.bytes2Int(raw[15], raw[16]) / 100.0;
                data.resistanceValue = ConvertUtils.bytes2Int(raw[17], raw[18]);
                data.unitType = raw[19] & 0xFF;
                // Only bit 0 counts here, so a status byte of 0x81 reads as steady.
                data.steady = (raw[20] & 0x01) != 0;
                data.bleVersion = raw[21] & 0xFF;
                data.scaleVersion = raw[22] & 0xFF;
                return data;
            case 0x7c:
                // 1B FF is a manufacturer AD of length 0x1B right after the flags AD. Either AA BB
                // or AA CC at offsets 7 and 8 is accepted.
                if (raw.length <= 30 || !has(raw, 0, 0x02, 0x01, 0x06, 0x1B, 0xFF)
                        || !(has(raw, 7, 0xAA, 0xBB) || has(raw, 7, 0xAA, 0xCC))) {
                    return null;
                }
                data.measureCode = raw[9] & 0xFF;
                data.weight = ConvertUtils.bytes2Int(raw[10], raw[11]) / 100.0;
                data.resistanceValue = ConvertUtils.bytes2Int(raw[12], raw[13]);
                data.unitType = raw[14] & 0xFF;
                data.steady = (raw[15] & 0x01) != 0;
                // Bits 1 and 2 share the status byte with the steady bit and are read
                // independently, so 0x03 is a steady stored record.
                data.storeData = (raw[15] & 0x02) != 0;
                data.supportStUnit = (raw[15] & 0x04) != 0;
                data.currentSendStoreDataCount = raw[16] & 0xFF;
                data.totalStoreDataCount = raw[17] & 0xFF;
                // Octets are printed in reverse record order with %02X. Formatter treats a
                // negative Byte as unsigned for %X, so each octet gives exactly two digits: bytes
                // 11 22 33 at offsets 19..21 give "332211".
                data.appMac = String.format("%02X%02X%02X", raw[21], raw[20], raw[19]);
                // The seconds are multiplied by 1000 as a long, so no int overflow happens before
                // the value becomes Date milliseconds.
                data.measureDate = new Date(ConvertUtils.bytes2Long(raw[23], raw[24], raw[25], raw[26]) * 1000);
                data.bleVersion = raw[29] & 0xFF;
                data.scaleVersion = raw[30] & 0xFF;
                return data;
            case 123:
                // This layout has no flags AD: the length byte and FF open the record, so the
                // marker is tested at offset 2.
                if (raw.length <= 16 || !has(raw, 2, 0x7A, 0x5F)) {
                    return null;
                }
                data.scaleVersion = raw[4] & 0xFF;
                // Kitchen weights come in tenths of a gram, so a value of 1234 gives 123.4.
                data.weight = ConvertUtils.bytes2Int(raw[5], raw[6]) / 10.0;
                data.unitType = raw[7] & 0xFF;
                data.readFoodFlags(raw[10]);
                return data;
            case 125:
                // The marker follows the flags AD and the manufacturer AD header with its two
                // company bytes, which are not checked.
                if (raw.length <= 26 || !has(raw, 7, 0x7A, 0x60)) {
                    return null;
                }
                data.scaleVersion = raw[9] & 0xFF;
                data.readFoodFlags(raw[10]);
                data.unitType = raw[11] & 0xFF;
                data.weight = ConvertUtils.bytes2Int(raw[12], raw[13]) / 10.0;
                data.appMac = String.format("%02X%02X%02X", raw[18], raw[17], raw[16]);
                return data;
            default:
                return null;
        }
    }

    /**
     * Compares each marker value with the unsigned byte at offset + i and does no bounds check, so
     * every caller tests the record length first.
     */
    private static boolean has(byte[] raw, int offset, int... marker) {
        for (int i = 0; i < marker.length; i++) {
            if ((raw[offset + i] & 0xFF) != marker[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bits 0 to 3 map to steady, tare, negative and overload. For example, 0x05 sets only steady
     * and negative; bit 4 is not read.
     */
    private void readFoodFlags(byte flags) {
        steady = (flags & 0x01) != 0;
        peel = (flags & 0x02) != 0;
        negative = (flags & 0x04) != 0;
        overload = (flags & 0x08) != 0;
    }

    public boolean isSteady() {
        return steady;
    }

    public int getUnitType() {
        return unitType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public double getWeight() {
        return weight;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public String getAppMac() {
        return appMac;
    }

    public boolean isSupportStUnit() {
        return supportStUnit;
    }

    public boolean isStoreData() {
        return storeData;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public boolean isPeel() {
        return peel;
    }

    public boolean isNegative() {
        return negative;
    }

    public boolean isOverload() {
        return overload;
    }
}
