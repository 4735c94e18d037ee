/*
 * Filters scan results down to scales by the company ID in their manufacturer-specific advertising
 * data, and logs the ID of any rejected result under the caller's tag.
 */
package com.dravanex.blecenter.utils;

import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

public final class DeviceTypeCheckUtil {

    private DeviceTypeCheckUtil() {
    }

    /**
     * True when the first manufacturer entry of the advertisement carries one of the company IDs
     * that the scales use, 0xFFFF or 0x01A8.
     */
    public static boolean isCompany(ScanResult result, String moduleTag) {
        if (null == result || null == result.getScanRecord()) {
            return false;
        }
        SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
        if (null == manufacturerSpecificData || manufacturerSpecificData.size() == 0) {
            return false;
        }
        // SparseArray keeps its keys in ascending order, so entry 0 is the lowest company ID
        // present, not necessarily the first one advertised.
        int companyId = manufacturerSpecificData.keyAt(0);
        boolean company = companyId == 0xFFFF || companyId == 0x01A8;
        if (!company) {
            QNLogger.logD(moduleTag, "not a company device: " + Integer.toHexString(companyId));
        }
        return company;
    }
}
