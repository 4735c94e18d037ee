/*
 * Holds four integer device settings (language, weight unit, height unit and volume) as raw codes
 * with no validation or interpretation, and makes them Parcelable. The Parcel constructor reads
 * the ints back in the exact order writeToParcel writes them.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class HeightDeviceInfo implements Parcelable {

    /**
     * All default to 0 with the no-arg constructor; what each code means is left to callers.
     */
    private int language;
    private int weightUnit;
    private int heightUnit;
    private int volumeSet;

    public HeightDeviceInfo() {
    }

    /**
     * Reads language, weightUnit, heightUnit, volumeSet in that order; any mismatch with
     * writeToParcel would scramble the values.
     */
    protected HeightDeviceInfo(Parcel in) {
        language = in.readInt();
        weightUnit = in.readInt();
        heightUnit = in.readInt();
        volumeSet = in.readInt();
    }

    public static final Creator<HeightDeviceInfo> CREATOR = new Creator<HeightDeviceInfo>() {
        @Override
        public HeightDeviceInfo createFromParcel(Parcel in) {
            return new HeightDeviceInfo(in);
        }

        @Override
        public HeightDeviceInfo[] newArray(int size) {
            return new HeightDeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "HeightDeviceInfo{" +
                "language=" + language +
                ", weightUnit=" + weightUnit +
                ", heightUnit=" + heightUnit +
                ", volumeSet=" + volumeSet +
                '}';
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getVolumeSet() {
        return volumeSet;
    }

    public void setVolumeSet(int volumeSet) {
        this.volumeSet = volumeSet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // There is no readFromParcel here, so parcels are read back only through CREATOR.
        dest.writeInt(language);
        dest.writeInt(weightUnit);
        dest.writeInt(heightUnit);
        dest.writeInt(volumeSet);
    }
}
