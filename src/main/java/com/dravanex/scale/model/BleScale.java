/*
 * A Parcelable value object describing the target scale. Callers fill it through the no-arg
 * constructor and setters and put it into a service intent; the receiving side rebuilds it through
 * CREATOR and the Parcel constructor. writeToParcel and the Parcel constructor walk the fields in
 * one fixed order. The sixteen capability booleans travel together as one boolean array, and that
 * order fixes their indices. toString prints only the identity and algorithm fields.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;

/**
 * The scale that a connection service talks to: its address, model, decoder category
 * (1 Yolanda, 100 QN, 130 dual mode, 120-125 broadcast, 140 WSP, 144/160 height scales), the
 * algorithm to compute with and what the scale supports. Travels in service intents.
 */
public class BleScale implements Parcelable {
    private String mac;
    private String modelId;
    private int scaleCategory;
    private int algorithm;
    private byte[] firmwareData;
    private String latitude;
    private String longitude;
    /**
     * Each nested Parcelable may be null: writeParcelable writes a null marker, and readParcelable
     * then returns null.
     */
    private WSPWiFIInfo wspWiFIInfo;
    private HeightScaleWiFIInfo heightScaleWiFIInfo;
    private WspOTAInfo wspOTAInfo;
    /**
     * The two display units have setters only, but they still travel through the parcel as
     * Serializable enums.
     */
    private WeightUnitEnum curShowWeightUnit;
    private LengthEnum curShowLengthUnit;
    /**
     * Capability flags, all false on a new object. Each one's position in the boolean array
     * written by writeToParcel is its place on the wire.
     */
    private boolean delayScreenOff;
    private boolean readSN;
    private boolean resistanceDisrupt;
    private boolean supportBow;
    private boolean supportWSPEight;
    private boolean CP30A;
    private boolean qardioScale;
    private boolean supportVisitorResistanceAdjust;
    private boolean supportWSPReadDeviceInfo;
    private boolean supportWSPReadSN;
    private boolean useResistanceEncrypt;
    private boolean supportChangeScaleBodyAge;
    private boolean vaSupportBabyMeasure;
    private boolean vaSupportBuzzer;
    private boolean supportIdentifyWeight;
    private boolean supportOverwriteResistance;

    public BleScale() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Firmware image to write over the OTA service; null when no update is asked for.
     */
    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public HeightScaleWiFIInfo getHeightScaleWiFIInfo() {
        return heightScaleWiFIInfo;
    }

    public void setHeightScaleWiFIInfo(HeightScaleWiFIInfo heightScaleWiFIInfo) {
        this.heightScaleWiFIInfo = heightScaleWiFIInfo;
    }

    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public void setCurShowWeightUnit(WeightUnitEnum curShowWeightUnit) {
        this.curShowWeightUnit = curShowWeightUnit;
    }

    public void setCurShowLengthUnit(LengthEnum curShowLengthUnit) {
        this.curShowLengthUnit = curShowLengthUnit;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isResistanceDisrupt() {
        return resistanceDisrupt;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.resistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public boolean isSupportWSPEight() {
        return supportWSPEight;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public boolean isCP30A() {
        return CP30A;
    }

    public void setCP30A(boolean CP30A) {
        this.CP30A = CP30A;
    }

    public void setQardioScale(boolean qardioScale) {
        this.qardioScale = qardioScale;
    }

    public boolean isSupportVisitorResistanceAdjust() {
        return supportVisitorResistanceAdjust;
    }

    public void setSupportVisitorResistanceAdjust(boolean supportVisitorResistanceAdjust) {
        this.supportVisitorResistanceAdjust = supportVisitorResistanceAdjust;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        this.supportWSPReadSN = supportWSPReadSN;
    }

    public void setUseResistanceEncrypt(boolean useResistanceEncrypt) {
        this.useResistanceEncrypt = useResistanceEncrypt;
    }

    public void setSupportChangeScaleBodyAge(boolean supportChangeScaleBodyAge) {
        this.supportChangeScaleBodyAge = supportChangeScaleBodyAge;
    }

    public void setVaSupportBabyMeasure(boolean vaSupportBabyMeasure) {
        this.vaSupportBabyMeasure = vaSupportBabyMeasure;
    }

    public void setVaSupportBuzzer(boolean vaSupportBuzzer) {
        this.vaSupportBuzzer = vaSupportBuzzer;
    }

    public void setSupportIdentifyWeight(boolean supportIdentifyWeight) {
        this.supportIdentifyWeight = supportIdentifyWeight;
    }

    public boolean isSupportOverwriteResistance() {
        return supportOverwriteResistance;
    }

    public void setSupportOverwriteResistance(boolean supportOverwriteResistance) {
        this.supportOverwriteResistance = supportOverwriteResistance;
    }

    @Override
    public String toString() {
        // Two scales that differ only in capabilities or nested info print alike.
        return "BleScale{mac=" + mac + ", modelId=" + modelId + ", scaleCategory=" + scaleCategory
                + ", algorithm=" + algorithm + '}';
    }

    /* ----------------------------以下序列化相关----------------------------*/

    protected BleScale(Parcel in) {
        // Every read here matches a write in writeToParcel at the same position. Adding or moving
        // a field on one side only shifts and garbles every later read.
        mac = in.readString();
        modelId = in.readString();
        scaleCategory = in.readInt();
        algorithm = in.readInt();
        // createByteArray returns null when null was written, so an absent firmware image stays
        // null.
        firmwareData = in.createByteArray();
        latitude = in.readString();
        longitude = in.readString();
        // Each nested type is read with its own class loader, so it resolves even where the
        // parcel's default loader cannot see app classes.
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        heightScaleWiFIInfo = in.readParcelable(HeightScaleWiFIInfo.class.getClassLoader());
        wspOTAInfo = in.readParcelable(WspOTAInfo.class.getClassLoader());
        // The casts hold because writeToParcel stores exactly these enum types here, and null
        // comes back as null.
        curShowWeightUnit = (WeightUnitEnum) in.readSerializable();
        curShowLengthUnit = (LengthEnum) in.readSerializable();
        // Indices follow the array literal in writeToParcel: flags[5] is CP30A because it is the
        // sixth value written. Reading flags[15] needs all sixteen entries to be present.
        boolean[] flags = in.createBooleanArray();
        delayScreenOff = flags[0];
        readSN = flags[1];
        resistanceDisrupt = flags[2];
        supportBow = flags[3];
        supportWSPEight = flags[4];
        CP30A = flags[5];
        qardioScale = flags[6];
        supportVisitorResistanceAdjust = flags[7];
        supportWSPReadDeviceInfo = flags[8];
        supportWSPReadSN = flags[9];
        useResistanceEncrypt = flags[10];
        supportChangeScaleBodyAge = flags[11];
        vaSupportBabyMeasure = flags[12];
        vaSupportBuzzer = flags[13];
        supportIdentifyWeight = flags[14];
        supportOverwriteResistance = flags[15];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(modelId);
        dest.writeInt(scaleCategory);
        dest.writeInt(algorithm);
        // writeByteArray accepts null, which matches the createByteArray read.
        dest.writeByteArray(firmwareData);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeParcelable(wspWiFIInfo, flags);
        dest.writeParcelable(heightScaleWiFIInfo, flags);
        dest.writeParcelable(wspOTAInfo, flags);
        dest.writeSerializable(curShowWeightUnit);
        dest.writeSerializable(curShowLengthUnit);
        // This literal sets each flag's index for the Parcel constructor, from delayScreenOff at 0
        // to supportOverwriteResistance at 15. A new flag has to be added at the same position on
        // both sides.
        dest.writeBooleanArray(new boolean[]{delayScreenOff, readSN, resistanceDisrupt, supportBow,
                supportWSPEight, CP30A, qardioScale, supportVisitorResistanceAdjust,
                supportWSPReadDeviceInfo, supportWSPReadSN, useResistanceEncrypt,
                supportChangeScaleBodyAge, vaSupportBabyMeasure, vaSupportBuzzer,
                supportIdentifyWeight, supportOverwriteResistance});
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel in) {
            return new BleScale(in);
        }

        @Override
        public BleScale[] newArray(int size) {
            // The slots start null, and the framework fills them.
            return new BleScale[size];
        }
    };
}
