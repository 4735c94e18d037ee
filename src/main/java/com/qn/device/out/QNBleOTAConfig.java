/*
 * A holder for the firmware image and its version. The array is stored as the reference given, not
 * copied, so changing it afterwards changes what getOTAData returns.
 */
package com.qn.device.out;

/**
 * Firmware the app hands to a user or WSP scale when connecting: the image and its version.
 */
public class QNBleOTAConfig {
    private byte[] OTAData;
    private int OTAVer;

    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }
}
