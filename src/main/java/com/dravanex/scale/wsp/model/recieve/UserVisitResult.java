/*
 * Parcelable pair of ints: userIndex is written first and visitResult second. The Parcel
 * constructor must read them in that order, or the slot and the result code swap. Both are 0 after
 * the public constructor, which matches none of the listed result codes.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user scale's answer to selecting a user slot: the slot and the result code (1 ok, 4 bad
 * slot, 5 bad key).
 */
public class UserVisitResult implements Parcelable {
    private int userIndex;
    private int visitResult;

    public UserVisitResult() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getVisitResult() {
        return visitResult;
    }

    public void setVisitResult(int visitResult) {
        // Stores any int; the codes 1, 4 and 5 are not checked here.
        this.visitResult = visitResult;
    }

    protected UserVisitResult(Parcel in) {
        userIndex = in.readInt();
        visitResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(visitResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel in) {
            return new UserVisitResult(in);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };
}
