/*
 * Nine on/off display switches, set through plain setters and carried inside BleUser as a nested
 * Parcelable. Each switch travels as one byte, 1 for true and 0 for false, in declaration order.
 * The Parcel constructor reads the bytes back in that same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which indicators a WSP scale shows on its screen for a user.
 */
public class IndicateConfig implements Parcelable {
    /**
     * All switches start false with the no-arg constructor, so a config with no setter calls
     * parcels as nine 0 bytes.
     */
    private boolean showUserName;
    private boolean showBmi;
    private boolean showBone;
    private boolean showFat;
    private boolean showMuscle;
    private boolean showWater;
    private boolean showHeartRate;
    private boolean showWeather;
    /**
     * weightExtend is parcelled last, so a new switch must be appended after it in both
     * writeToParcel and the Parcel constructor.
     */
    private boolean weightExtend;

    public IndicateConfig() {
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowBone() {
        return showBone;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    protected IndicateConfig(Parcel in) {
        // Any non-zero byte reads as true, so only 0 means false. It consumes nine bytes, matching
        // the nine that writeToParcel writes.
        showUserName = in.readByte() != 0;
        showBmi = in.readByte() != 0;
        showBone = in.readByte() != 0;
        showFat = in.readByte() != 0;
        showMuscle = in.readByte() != 0;
        showWater = in.readByte() != 0;
        showHeartRate = in.readByte() != 0;
        showWeather = in.readByte() != 0;
        weightExtend = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BleUser embeds this whole block in its own parcel through writeParcelable, so a size
        // change here shifts nothing in BleUser as long as both sides here agree.
        dest.writeByte((byte) (showUserName ? 1 : 0));
        dest.writeByte((byte) (showBmi ? 1 : 0));
        dest.writeByte((byte) (showBone ? 1 : 0));
        dest.writeByte((byte) (showFat ? 1 : 0));
        dest.writeByte((byte) (showMuscle ? 1 : 0));
        dest.writeByte((byte) (showWater ? 1 : 0));
        dest.writeByte((byte) (showHeartRate ? 1 : 0));
        dest.writeByte((byte) (showWeather ? 1 : 0));
        dest.writeByte((byte) (weightExtend ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Found by name when BleUser's Parcel constructor calls readParcelable with this class's
     * loader.
     */
    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel in) {
            return new IndicateConfig(in);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
