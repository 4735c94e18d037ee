package util;

import com.dravanex.qnble.scanner.ScanResult;

public class ScanChecker {

    /**
     * A scan result can be built into a device when it has a device with an address and a record
     * with bytes.
     */
    public static boolean isValid(ScanResult scanResult) {
        return scanResult != null && scanResult.getMac() != null && scanResult.getScanRecord() != null
                && scanResult.getScanRecord().getBytes() != null && scanResult.getScanRecord().getBytes().length > 0;
    }
}
