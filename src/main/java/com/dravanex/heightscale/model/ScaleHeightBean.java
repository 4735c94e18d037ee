/*
 * An immutable pair of height and weight from one measurement, parcelable so it can be passed
 * between Android components.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of one measurement on a CP30A height scale: height in cm and weight in kg.
 */
public class ScaleHeightBean implements Parcelable {
    private final double height;
    private final double weight;

    public ScaleHeightBean(double height, double weight) {
        this.height = height;
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public double getWeight() {
        return weight;
    }

    protected ScaleHeightBean(Parcel in) {
        // Height is read before weight, matching writeToParcel; swapping the order on either side
        // would exchange the two values.
        height = in.readDouble();
        weight = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(height);
        dest.writeDouble(weight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to recreate instances.
     */
    public static final Creator<ScaleHeightBean> CREATOR = new Creator<ScaleHeightBean>() {
        @Override
        public ScaleHeightBean createFromParcel(Parcel in) {
            return new ScaleHeightBean(in);
        }

        @Override
        public ScaleHeightBean[] newArray(int size) {
            return new ScaleHeightBean[size];
        }
    };
}
