/*
 * Builds a height scale device from a BLE scan result by classifying the advertisement, then
 * copying the name, address, signal strength and decoded model into it. The support info is
 * attached later through its setter. The device can cross components as a Parcel. writeToParcel,
 * readFromParcel and the Parcel constructor must keep the same field order: support info, name,
 * mac, rssi, model, device-type ordinal, then the interaction flag.
 */
package com.dravanex.heightscale.model;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.heightscale.HeightScaleCheckUtil;

/**
 * 身高秤设备对象
 * 身高体脂秤设备信息类
 * Height scale built from a BLE scan result. It can be passed between components as a Parcelable.
 */
public class HeightScaleDevice extends BaseDevice {

    /**
     * 支持的身高体脂秤功能信息对象
     * Stays null after buildDevice; only setHeightScaleSupportInfo fills it.
     */
    private HeightScaleSupportInfo heightScaleSupportInfo;

    private HeightScaleDevice() {

    }

    /**
     * 创建身高体脂秤设备信息对象
     * Returns null when scanResult is null or is not recognised as a single or double height
     * scale.
     *
     * @param scanResult 扫描到的设备
     * @return 身高体脂秤设备信息对象，不是身高体脂秤时为null
     */
    @SuppressLint("MissingPermission")
    public static HeightScaleDevice buildDevice(ScanResult scanResult) {

        // Starts as null, so a null scan result or an unrecognised scale type falls through to the
        // null return.
        HeightScaleDevice heightScaleDevice = null;

        if (scanResult != null) {
            LibraryDeviceType scaleType = HeightScaleCheckUtil.checkScaleType(scanResult);
            // Only these two types pass; every other classification, including a null one, leaves
            // the result null.
            if (scaleType == LibraryDeviceType.HEIGHT_SCALE || scaleType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE) {
                heightScaleDevice = new HeightScaleDevice();
                // Reading the device name needs the Bluetooth connect permission on newer Android
                // releases, which is why the method suppresses the MissingPermission lint.
                heightScaleDevice.bluetoothName = scanResult.getDevice().getName();
                heightScaleDevice.mac = scanResult.getDevice().getAddress();
                heightScaleDevice.rssi = scanResult.getRssi();
                // The already checked type is passed in, so model decoding can differ between
                // single and double scales.
                heightScaleDevice.internalModel = HeightScaleCheckUtil.decodeInternalModel(scanResult, scaleType);
                heightScaleDevice.libDeviceType = scaleType;
            }
        }

        return heightScaleDevice;
    }

    /**
     * 设备是否为双模式身高体脂秤
     * False for HEIGHT_SCALE and for a null type.
     *
     * @return 设备是否为双模式身高体脂秤
     */
    public boolean isHeightDoubleScale() {
        return this.libDeviceType == LibraryDeviceType.HEIGHT_DOUBLE_SCALE;
    }

    @Override
    public String toString() {
        // Produces JSON-shaped text in which the nested support info is inlined through its own
        // toString, or printed as null while it is unset.
        return "{" + "\"HeightScaleDevice\": " + "{"
                + "\"bluetoothName\": \"" + bluetoothName + '"'
                + ", \"mac\": \"" + mac + '"'
                + ", \"rssi\":" + rssi
                + ", \"internalModel\": \"" + internalModel + '"'
                + ", \"libDeviceType\": \"" + libDeviceType + '"'
                + ", \"allowInteract\":" + allowInteract
                + ", \"heightScaleSupportInfo\":" + heightScaleSupportInfo
                + "}" + "}";
    }

    public HeightScaleSupportInfo getHeightScaleSupportInfo() {
        return heightScaleSupportInfo;
    }

    public void setHeightScaleSupportInfo(HeightScaleSupportInfo heightScaleSupportInfo) {
        this.heightScaleSupportInfo = heightScaleSupportInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The support info is written first and may still be null, because writeParcelable records
        // a null marker that readParcelable turns back into null.
        dest.writeParcelable(this.heightScaleSupportInfo, flags);
        dest.writeString(this.bluetoothName);
        dest.writeString(this.mac);
        dest.writeInt(this.rssi);
        dest.writeString(this.internalModel);
        // A null type is encoded as -1, since ordinals are never negative; reordering
        // LibraryDeviceType constants would decode existing parcels as a different type.
        dest.writeInt(this.libDeviceType == null ? -1 : this.libDeviceType.ordinal());
        // The boolean travels as a byte: 1 for true, 0 for false.
        dest.writeByte(this.allowInteract ? (byte) 1 : (byte) 0);
    }

    /**
     * Refills an existing instance in the same order the writer used; any difference would shift
     * every later field.
     */
    public void readFromParcel(Parcel source) {
        this.heightScaleSupportInfo = source.readParcelable(HeightScaleSupportInfo.class.getClassLoader());
        this.bluetoothName = source.readString();
        this.mac = source.readString();
        this.rssi = source.readInt();
        this.internalModel = source.readString();
        int tmpLibDeviceType = source.readInt();
        // For example, -1 gives null and 0 gives the first declared LibraryDeviceType constant.
        this.libDeviceType = tmpLibDeviceType == -1 ? null : LibraryDeviceType.values()[tmpLibDeviceType];
        this.allowInteract = source.readByte() != 0;
    }

    /**
     * Used by CREATOR, and must read fields in exactly the order writeToParcel wrote them.
     */
    protected HeightScaleDevice(Parcel in) {
        this.heightScaleSupportInfo = in.readParcelable(HeightScaleSupportInfo.class.getClassLoader());
        this.bluetoothName = in.readString();
        this.mac = in.readString();
        this.rssi = in.readInt();
        this.internalModel = in.readString();
        int tmpLibDeviceType = in.readInt();
        this.libDeviceType = tmpLibDeviceType == -1 ? null : LibraryDeviceType.values()[tmpLibDeviceType];
        this.allowInteract = in.readByte() != 0;
    }

    /**
     * Android looks up this static field to rebuild devices from a Parcel and to create typed
     * arrays.
     */
    public static final Parcelable.Creator<HeightScaleDevice> CREATOR = new Parcelable.Creator<HeightScaleDevice>() {
        @Override
        public HeightScaleDevice createFromParcel(Parcel source) {
            return new HeightScaleDevice(source);
        }

        @Override
        public HeightScaleDevice[] newArray(int size) {
            return new HeightScaleDevice[size];
        }
    };
}
