/*
 * Immutable holder of one Date. Across a parcel it keeps only the epoch milliseconds, which the
 * Parcel constructor turns back into a new Date. The date must not be null when writing, because
 * writeToParcel calls getTime on it.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The time an app asks the WSP scale to set (command 800).
 */
public class SyncTime implements Parcelable {
    private final Date date;

    public SyncTime(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    protected SyncTime(Parcel in) {
        date = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel in) {
            return new SyncTime(in);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };
}
