/*
 * Two on/off switches for a WSP user scale, held in BleUser and parcelled inside it as a nested
 * Parcelable. Each switch is one byte, 1 or 0, written in declaration order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-user switches sent to a WSP user scale.
 */
public class WspCustomConfig implements Parcelable {
    private boolean closeMeasureFat;
    private boolean effectDurable;

    public WspCustomConfig() {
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

    /**
     * Reads exactly the two bytes that writeToParcel writes, in the same order. Any non-zero byte
     * counts as true, and a new switch must be appended on both sides.
     */
    protected WspCustomConfig(Parcel in) {
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WspCustomConfig> CREATOR = new Creator<WspCustomConfig>() {
        @Override
        public WspCustomConfig createFromParcel(Parcel in) {
            return new WspCustomConfig(in);
        }

        @Override
        public WspCustomConfig[] newArray(int size) {
            return new WspCustomConfig[size];
        }
    };
}
