/*
 * Carries five success flags for the config changes a height scale reports (weight unit, height
 * unit, voice, user mode and volume) and passes them between Android components as a Parcelable.
 * writeToParcel, the Parcel constructor and readFromParcel handle the fields in the same fixed
 * order, one byte per flag, so all three must change together.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CompatHeightScaleConfigResult implements Parcelable {

    /**
     * Package-private, so classes in this model package can set the flags directly; each starts
     * false after the no-arg constructor.
     */
    boolean changeWeightUnitResult;
    boolean changeHeightUnitResult;
    boolean changeVoiceSetResult;
    boolean changeUserModeResult;
    boolean changeVolumeSetResult;

    public CompatHeightScaleConfigResult() {
    }

    @Override
    public String toString() {
        // Builds a JSON-style string by hand with the fields nested under a
        // CompatHeightScaleConfigResult key, e.g. {"CompatHeightScaleConfigResult":
        // {"changeWeightUnitResult":true, ...}}; booleans need no quoting.
        return "{"
                + "\"CompatHeightScaleConfigResult\": {"
                + "\"changeWeightUnitResult\":" + changeWeightUnitResult
                + ", \"changeHeightUnitResult\":" + changeHeightUnitResult
                + ", \"changeVoiceSetResult\":" + changeVoiceSetResult
                + ", \"changeUserModeResult\":" + changeUserModeResult
                + ", \"changeVolumeSetResult\":" + changeVolumeSetResult
                + "}" + "}";
    }

    protected CompatHeightScaleConfigResult(Parcel in) {
        // Any nonzero byte reads as true, so a written 1 round-trips to true and 0 to false.
        changeWeightUnitResult = in.readByte() != 0;
        changeHeightUnitResult = in.readByte() != 0;
        changeVoiceSetResult = in.readByte() != 0;
        changeUserModeResult = in.readByte() != 0;
        changeVolumeSetResult = in.readByte() != 0;
    }

    /**
     * Required by the Parcelable contract so parcel readers can rebuild single instances and typed
     * arrays.
     */
    public static final Creator<CompatHeightScaleConfigResult> CREATOR = new Creator<CompatHeightScaleConfigResult>() {
        @Override
        public CompatHeightScaleConfigResult createFromParcel(Parcel in) {
            return new CompatHeightScaleConfigResult(in);
        }

        @Override
        public CompatHeightScaleConfigResult[] newArray(int size) {
            return new CompatHeightScaleConfigResult[size];
        }
    };

    public boolean isChangeWeightUnitResult() {
        return changeWeightUnitResult;
    }

    public void setChangeWeightUnitResult(boolean changeWeightUnitResult) {
        this.changeWeightUnitResult = changeWeightUnitResult;
    }

    public boolean isChangeHeightUnitResult() {
        return changeHeightUnitResult;
    }

    public void setChangeHeightUnitResult(boolean changeHeightUnitResult) {
        this.changeHeightUnitResult = changeHeightUnitResult;
    }

    public boolean isChangeVoiceSetResult() {
        return changeVoiceSetResult;
    }

    public void setChangeVoiceSetResult(boolean changeVoiceSetResult) {
        this.changeVoiceSetResult = changeVoiceSetResult;
    }

    public boolean isChangeUserModeResult() {
        return changeUserModeResult;
    }

    public void setChangeUserModeResult(boolean changeUserModeResult) {
        this.changeUserModeResult = changeUserModeResult;
    }

    public boolean isChangeVolumeSetResult() {
        return changeVolumeSetResult;
    }

    public void setChangeVolumeSetResult(boolean changeVolumeSetResult) {
        this.changeVolumeSetResult = changeVolumeSetResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order sets the parcel layout; reordering without matching the constructor and
        // readFromParcel would shift every later flag onto the wrong field.
        dest.writeByte((byte) (changeWeightUnitResult ? 1 : 0));
        dest.writeByte((byte) (changeHeightUnitResult ? 1 : 0));
        dest.writeByte((byte) (changeVoiceSetResult ? 1 : 0));
        dest.writeByte((byte) (changeUserModeResult ? 1 : 0));
        dest.writeByte((byte) (changeVolumeSetResult ? 1 : 0));
    }

    /**
     * Overwrites this instance in place from the parcel's current position instead of creating a
     * new object.
     */
    public void readFromParcel(Parcel in) {
        changeWeightUnitResult = in.readByte() != 0;
        changeHeightUnitResult = in.readByte() != 0;
        changeVoiceSetResult = in.readByte() != 0;
        changeUserModeResult = in.readByte() != 0;
        changeVolumeSetResult = in.readByte() != 0;
    }
}
