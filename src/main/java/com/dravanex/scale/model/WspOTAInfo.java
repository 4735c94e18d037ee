/*
 * Carries a firmware image and its version together with what the scale reported about itself, so
 * both can go into an intent as one Parcelable. Fields are set by setters. hardware_model,
 * internal_model and current_firmware_version have setters only, so their values leave this object
 * only through writeToParcel. The Parcel constructor reads the seven fields back in the order they
 * are written.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Firmware the app offers a WSP scale (OTA data and version), and what the scale's
 * advertisement says it runs.
 */
public class WspOTAInfo implements Parcelable {
    /**
     * setOTAData keeps the array passed in, not a copy, so later changes to that array show up
     * here.
     */
    private byte[] OTAData;
    private int OTAVer;
    private int hardware_model;
    private String internal_model;
    private int current_firmware_version;
    private int scaleVersion;
    private String mac;

    public WspOTAInfo() {
    }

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

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public void setInternal_model(String internal_model) {
        this.internal_model = internal_model;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    protected WspOTAInfo(Parcel in) {
        // createByteArray first reads the length that writeByteArray wrote. A null array is
        // written with length -1 and comes back as null.
        OTAData = in.createByteArray();
        OTAVer = in.readInt();
        hardware_model = in.readInt();
        internal_model = in.readString();
        current_firmware_version = in.readInt();
        scaleVersion = in.readInt();
        mac = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole firmware image goes into the parcel here, so its size counts against the
        // Binder transaction limit when this object is put in an intent.
        dest.writeByteArray(OTAData);
        dest.writeInt(OTAVer);
        dest.writeInt(hardware_model);
        dest.writeString(internal_model);
        dest.writeInt(current_firmware_version);
        dest.writeInt(scaleVersion);
        dest.writeString(mac);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WspOTAInfo> CREATOR = new Creator<WspOTAInfo>() {
        @Override
        public WspOTAInfo createFromParcel(Parcel in) {
            return new WspOTAInfo(in);
        }

        @Override
        public WspOTAInfo[] newArray(int size) {
            return new WspOTAInfo[size];
        }
    };
}
