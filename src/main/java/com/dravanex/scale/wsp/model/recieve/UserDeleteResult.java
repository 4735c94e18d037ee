/*
 * Carries the scale's delete result code as a Parcelable int. Only the Parcel constructor assigns
 * deleteResult, so an object made with the public constructor reads 0. writeToParcel and the
 * Parcel constructor move exactly this one int.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user scale's answer to deleting users: the result code (1 ok).
 */
public class UserDeleteResult implements Parcelable {
    private int deleteResult;

    public UserDeleteResult() {
    }

    public int getDeleteResult() {
        return deleteResult;
    }

    protected UserDeleteResult(Parcel in) {
        // Reads the single int written by writeToParcel.
        deleteResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deleteResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };
}
