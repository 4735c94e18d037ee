/*
 * Mutable Parcelable holding the scale's reply to a registration: the flag, the slot index and the
 * user id, each with a getter and a setter. The fields cross the parcel in a fixed order: success
 * as one byte, then userIndex as an int, then userId as a string. The Parcel constructor reads
 * them in that same order, so a new field must be added at the same position on both sides.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user scale's answer to registering a user: whether it worked, the slot it gave and the
 * user id it is for.
 */
public class UserRegisterResult implements Parcelable {
    private boolean success;
    private int userIndex;
    private String userId;

    public UserRegisterResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    protected UserRegisterResult(Parcel in) {
        // A nonzero byte means success.
        success = in.readByte() != 0;
        userIndex = in.readInt();
        // A null userId written with writeString is read back as null.
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(userIndex);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
