/*
 * Wraps one advertisement for the scan broadcasts: the device, the parsed ScanRecord, the RSSI and
 * an optional timestamp. It is Parcelable so BleScanManager can put it in an intent; the record
 * travels as its raw bytes and is parsed again when read.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen by the scan: the device, its parsed record, the signal strength and
 * the time it was seen (null when not known).
 */
public class ScanResult implements Parcelable {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    /**
     * A boxed Long so the three-argument constructor can leave it null.
     */
    private final Long timestampNanos;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this(device, scanRecord, rssi, null);
    }

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, Long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        // Null when there is no device, so callers of getMac must allow a null address.
        return device == null ? null : device.getAddress();
    }

    /**
     * The name the device advertises in its record, or null when the record carries none.
     */
    public String getLocalName() {
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }

    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + getLocalName() + ", rssi=" + rssi + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(scanRecord, flags);
        dest.writeInt(rssi);
        // writeValue records the value's type, so a null timestamp comes back as null after the
        // round trip.
        dest.writeValue(timestampNanos);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            ClassLoader loader = ScanResult.class.getClassLoader();
            // Reads back in the exact order writeToParcel wrote: device, record, rssi, timestamp.
            return new ScanResult(in.readParcelable(loader), in.readParcelable(loader), in.readInt(),
                    (Long) in.readValue(loader));
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
