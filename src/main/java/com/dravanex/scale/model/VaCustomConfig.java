/*
 * Three on/off switches for a VA user scale, held in BleUser and parcelled with it. Each switch is
 * written as one byte, 1 or 0, in declaration order. They are read back in that order, and any
 * non-zero byte means true.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-user switches sent to a VA user scale.
 */
public class VaCustomConfig implements Parcelable {
    private boolean closeMeasureFat;
    private boolean effectDurable;
    /**
     * babyMeasure has no counterpart in WspCustomConfig, which otherwise holds the same first two
     * switches.
     */
    private boolean babyMeasure;

    /**
     * All three switches start false.
     */
    public VaCustomConfig() {
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isEffectDurable() {
        return effectDurable;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public boolean isBabyMeasure() {
        return babyMeasure;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }

    /**
     * Reads three bytes in the order they were written, so a new switch must be appended on both
     * sides.
     */
    protected VaCustomConfig(Parcel in) {
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
        babyMeasure = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
        dest.writeByte((byte) (babyMeasure ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaCustomConfig> CREATOR = new Creator<VaCustomConfig>() {
        @Override
        public VaCustomConfig createFromParcel(Parcel in) {
            return new VaCustomConfig(in);
        }

        @Override
        public VaCustomConfig[] newArray(int size) {
            return new VaCustomConfig[size];
        }
    };
}
