/*
 * Names one slot and its key, moved between processes as a Parcelable with userIndex written
 * before key. key has a getter but no setter, so the public constructor leaves it 0 and only a
 * parcel sets it. setUserIndex does not check the 1 to 8 range.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user slot on the WSP scale (1 to 8) and the key that opens it.
 */
public class VisitUser implements Parcelable {
    private int userIndex;
    private int key;

    public VisitUser() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "VisitUser{userIndex=" + userIndex + ", key=" + key + "}";
    }

    protected VisitUser(Parcel in) {
        // Same order as writeToParcel: slot, then key.
        userIndex = in.readInt();
        key = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel in) {
            return new VisitUser(in);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };
}
