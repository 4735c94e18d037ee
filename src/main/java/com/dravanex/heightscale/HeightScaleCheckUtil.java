/*
 * Classifies a BLE scan result as a height scale, a double height scale or NOT_COMPANY, and reads
 * an internal model code from its manufacturer data. checkScaleType needs an exact Bluetooth name
 * match and the shared company check, then refines the type from one byte of the first
 * manufacturer record. decodeInternalModel takes that type as input, so it is called with
 * checkScaleType's result.
 */
package com.dravanex.heightscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.blecenter.utils.DeviceTypeCheckUtil;

/**
 * The class used to check whether a scan result belongs to a supported height scale,
 * by its device name, the company check and the manufacturer data.
 *
 * @see DeviceTypeCheckUtil#isCompany(ScanResult, String)
 */
public final class HeightScaleCheckUtil {

    public static LibraryDeviceType checkScaleType(ScanResult result) {
        LibraryDeviceType libraryDeviceType = LibraryDeviceType.NOT_COMPANY;
        // The name check comes first and short-circuits, so isCompany runs only for matching
        // names.
        if (isHeightScaleBluetoothName(result)
                && DeviceTypeCheckUtil.isCompany(result, "HeightScale")) {
            libraryDeviceType = LibraryDeviceType.HEIGHT_SCALE;

            SparseArray<byte[]> datas = result.getScanRecord().getManufacturerSpecificData();
            byte[] data = datas.valueAt(0);
            if (data != null) {
                // Records over 23 bytes are read at index 23, records of 12 to 23 bytes at index
                // 11, and shorter ones stay HEIGHT_SCALE; a 20-byte record with data[11] == 0x50
                // gives HEIGHT_DOUBLE_SCALE.
                if (data.length > 23) {
                    libraryDeviceType = data[23] == 0x50 ? LibraryDeviceType.HEIGHT_DOUBLE_SCALE : LibraryDeviceType.HEIGHT_SCALE;
                } else if (data.length > 11) {
                    libraryDeviceType = data[11] == 0x50 ? LibraryDeviceType.HEIGHT_DOUBLE_SCALE : LibraryDeviceType.HEIGHT_SCALE;
                }
            }
        }
        return libraryDeviceType;
    }

    @SuppressLint("MissingPermission")
    private static boolean isHeightScaleBluetoothName(ScanResult result) {
        // With a null result checkScaleType returns NOT_COMPANY.
        if (null == result) {
            return false;
        }
        String deviceName = result.getDevice().getName();
        // The match is exact and case-sensitive, and a null name matches neither.
        return "QN-HS".equals(deviceName) || "QN-HS2".equals(deviceName);
    }

    public static String decodeInternalModel(ScanResult result, LibraryDeviceType libraryDeviceType) {
        String internalModel = "";
        // Any other type, including null, yields the empty string.
        if (null != libraryDeviceType && (libraryDeviceType == LibraryDeviceType.HEIGHT_SCALE
                || libraryDeviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE)) {
            SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] valueBytes = manufacturerSpecificData.valueAt(0);
                if (valueBytes != null && valueBytes.length > 1) {
                    // Bytes 0x01 and 0xA2 give "01A2", since %X prints a negative byte as its
                    // unsigned value.
                    internalModel = String.format("%02X%02X", valueBytes[0], valueBytes[1]);
                }
            }
        }
        return internalModel;
    }
}
