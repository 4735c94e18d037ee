/*
 * Parcelable with no fields: it is built empty, writes nothing to a parcel and reads nothing back.
 * An instance therefore passes through an intent or Bundle as only its class name.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user slot a measurement came from on a user scale; rides along in ScaleMeasuredBean.
 */
public class SimpleScaleUserInfo implements Parcelable {

    public SimpleScaleUserInfo() {
    }

    /**
     * Consumes no bytes, matching writeToParcel; the two must change together.
     */
    protected SimpleScaleUserInfo(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleScaleUserInfo> CREATOR = new Creator<SimpleScaleUserInfo>() {
        @Override
        public SimpleScaleUserInfo createFromParcel(Parcel in) {
            return new SimpleScaleUserInfo(in);
        }

        @Override
        public SimpleScaleUserInfo[] newArray(int size) {
            return new SimpleScaleUserInfo[size];
        }
    };
}
