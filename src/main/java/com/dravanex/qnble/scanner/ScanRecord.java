/*
 * Splits a raw BLE advertisement into service UUIDs, manufacturer data keyed by company id and the
 * device name, and keeps the original bytes. parseFromBytes walks the AD structures and dispatches
 * on the type byte; addUuids widens short UUIDs onto the Bluetooth base UUID. Parcelling writes
 * only the raw bytes, and the reader parses them again.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An advertisement record split into its AD structures (length, type, data). The raw bytes are
 * kept as received, because the scale checks read fixed offsets of the whole record.
 */
public class ScanRecord implements Parcelable {
    /**
     * Fixed tail of the Bluetooth base UUID; a 16- or 32-bit UUID becomes the first eight hex
     * digits in front of it.
     */
    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final byte[] bytes;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
    private String deviceName;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns null for null bytes. A structure running past the end stops the parse; what was read
     * before it is kept.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord(scanRecord);
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // The structure's last byte is at pos + length, so that position must lie inside the
            // array: 02 01 06 passes with pos 0 and length 2, while 05 09 41 stops.
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int dataLength = length - 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    record.addUuids(scanRecord, start, dataLength, 2);
                    break;
                case 0x04:
                case 0x05:
                    record.addUuids(scanRecord, start, dataLength, 4);
                    break;
                case 0x06:
                case 0x07:
                    record.addUuids(scanRecord, start, dataLength, 16);
                    break;
                case 0x08:
                case 0x09:
                    // Types 0x08 and 0x09 are the shortened and the complete name; the bytes are
                    // decoded with the platform default charset, and a later name overwrites an
                    // earlier one.
                    record.deviceName = new String(scanRecord, start, dataLength);
                    break;
                case 0xFF:
                    if (dataLength >= 2) {
                        // The company id is the first two data bytes, little-endian, e.g. 34 12
                        // gives 0x1234; a repeated id replaces the earlier data.
                        int companyId = ((scanRecord[start + 1] & 0xFF) << 8) | (scanRecord[start] & 0xFF);
                        byte[] data = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                        record.manufacturerSpecificData.put(companyId, data);
                    }
                    break;
                default:
                    break;
            }
            pos += length + 1;
        }
        return record;
    }

    private void addUuids(byte[] src, int start, int dataLength, int size) {
        // A trailing run shorter than one UUID is dropped, e.g. five bytes of 16-bit UUIDs yield
        // two.
        for (int i = start; i + size <= start + dataLength; i += size) {
            if (size == 16) {
                long lsb = 0;
                long msb = 0;
                // The bytes arrive least significant first: the first eight fill the low half and
                // the next eight the high half.
                for (int j = 0; j < 8; j++) {
                    lsb |= (long) (src[i + j] & 0xFF) << (8 * j);
                    msb |= (long) (src[i + 8 + j] & 0xFF) << (8 * j);
                }
                serviceUuids.add(new ParcelUuid(new UUID(msb, lsb)));
            } else {
                long value = 0;
                for (int j = size - 1; j >= 0; j--) {
                    // Little-endian, e.g. bytes 0D 18 give 0x180D and so
                    // 0000180d-0000-1000-8000-00805f9b34fb.
                    value = (value << 8) | (src[i + j] & 0xFF);
                }
                serviceUuids.add(new ParcelUuid(UUID.fromString(String.format("%08x", value) + BASE_UUID)));
            }
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    public static final Creator<ScanRecord> CREATOR = new Creator<ScanRecord>() {
        @Override
        public ScanRecord createFromParcel(Parcel in) {
            return parseFromBytes(in.createByteArray());
        }

        @Override
        public ScanRecord[] newArray(int size) {
            return new ScanRecord[size];
        }
    };
}
