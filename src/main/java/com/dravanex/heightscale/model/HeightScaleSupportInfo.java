/*
 * Holds the capability values a height scale reports: device type, scale and BLE versions, and a
 * division bit field. From these it derives measurement ratios and feature flags. The Parcel
 * writer and both readers share one field order.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HeightScaleSupportInfo implements Parcelable {

    /**
     * device type
     */
    private int deviceType;
    /**
     * scale version
     */
    private int scaleVer;
    /**
     * ble version
     */
    private int bleVer;
    /**
     * scale division bit flags:
     * bit 0: weight precision (0.01 if set, else 0.1)
     * bit 1 and bit 2: supported weight units
     * bit 4: charge support for extended device type
     * bit 5: heart support
     */
    private int scaleDivision;

    public double getWeightRatio() {
        // Only bit 0 matters: a division of 1 gives 0.01, while 2 or 0 give 0.1.
        return (this.scaleDivision & 1) == 0 ? 0.1 : 0.01;
    }

    public double getHeightRatio() {
        // Fixed, whatever the reported fields hold.
        return 0.1;
    }

    public double getEightResistanceRatio() {
        // Fixed like the height ratio and independent of scaleDivision.
        return 0.1;
    }

    public boolean isSupportJin() {
        // True if either bit 1 or bit 2 is set: 2 (0b010) and 4 (0b100) both give true, 1 gives
        // false.
        return (((this.scaleDivision >> 1) & 1) == 1) || (((this.scaleDivision >> 2) & 1) == 1);
    }

    public boolean isSupportStLb() {
        // Checks bit 2 alone: 4 or 6 give true, 2 gives false.
        return ((this.scaleDivision >> 2) & 1) == 1;
    }

    public boolean isSupportSt() {
        // Needs bits 1 and 2 together: 6 (0b110) gives true, 4 gives false.
        return ((this.scaleDivision >> 1) & 1) == 1 && ((this.scaleDivision >> 2) & 1) == 1;
    }

    public boolean isSupportCharge() {
        // Since && binds tighter than ||, type 32 is always true, type 255 also needs bit 4 (so
        // division 16 gives true and 0 false), and any other type is false.
        return this.deviceType == 32 || this.deviceType == 255 && (((this.scaleDivision >> 4) & 1) == 1);
    }

    public boolean isSupportHeart() {
        // Bit 5: a division of 32 gives true, 16 gives false.
        return ((this.scaleDivision >> 5) & 1) == 1;
    }

    @Override
    public String toString() {
        return "{"
                + "\"HeightScaleSupportInfo\": " + "{"
                + "\"deviceType\":" + deviceType
                + ", \"scaleVer\":" + scaleVer
                + ", \"bleVer\":" + bleVer
                + ", \"scaleDivision\":" + scaleDivision
                + "}" + "}";
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getScaleVer() {
        return scaleVer;
    }

    public void setScaleVer(int scaleVer) {
        this.scaleVer = scaleVer;
    }

    public int getBleVer() {
        return bleVer;
    }

    public void setBleVer(int bleVer) {
        this.bleVer = bleVer;
    }

    public int getScaleDivision() {
        return scaleDivision;
    }

    public void setScaleDivision(int scaleDivision) {
        this.scaleDivision = scaleDivision;
    }

    public HeightScaleSupportInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel and the Parcel constructor, or the values
        // land in the wrong fields.
        dest.writeInt(this.deviceType);
        dest.writeInt(this.scaleVer);
        dest.writeInt(this.bleVer);
        dest.writeInt(this.scaleDivision);
    }

    public void readFromParcel(Parcel source) {
        this.deviceType = source.readInt();
        this.scaleVer = source.readInt();
        this.bleVer = source.readInt();
        this.scaleDivision = source.readInt();
    }


    protected HeightScaleSupportInfo(Parcel in) {
        this.deviceType = in.readInt();
        this.scaleVer = in.readInt();
        this.bleVer = in.readInt();
        this.scaleDivision = in.readInt();
    }

    public static final Parcelable.Creator<HeightScaleSupportInfo> CREATOR = new Parcelable.Creator<HeightScaleSupportInfo>() {
        @Override
        public HeightScaleSupportInfo createFromParcel(Parcel source) {
            return new HeightScaleSupportInfo(source);
        }

        @Override
        public HeightScaleSupportInfo[] newArray(int size) {
            return new HeightScaleSupportInfo[size];
        }
    };
}
