/*
 * Holds a single scale-wide option, the buzzer choice, and carries it between Android components
 * as a Parcelable. The field stays null until setBuzzerSetting is called. writeToParcel and the
 * Parcel constructor move it as one serializable value, so any field added later must be written
 * and read at the same position on both sides.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Scale-wide settings sent to a VA user scale.
 */
public class VaScaleConfig implements Parcelable {
    private Buzzer buzzerSetting;

    public VaScaleConfig() {
    }

    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }

    protected VaScaleConfig(Parcel in) {
        // Reads back exactly the one value writeToParcel wrote, cast back to the enum.
        buzzerSetting = (Buzzer) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(buzzerSetting);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaScaleConfig> CREATOR = new Creator<VaScaleConfig>() {
        @Override
        public VaScaleConfig createFromParcel(Parcel in) {
            return new VaScaleConfig(in);
        }

        @Override
        public VaScaleConfig[] newArray(int size) {
            return new VaScaleConfig[size];
        }
    };
}
