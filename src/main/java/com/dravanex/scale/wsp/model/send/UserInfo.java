/*
 * Settable record filled from a BleUser by WspUtils.transBleUserToUserInfo and passed on as a
 * Parcelable. Besides the fields listed below, it carries the slot index and the key, as VisitUser
 * pairs them. writeToParcel and the Parcel constructor keep one fixed order of eight values, seven
 * ints and a long for the birthday, so a new field must go at the same place in both.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * What the WSP scale stores of a user in its slot: gender (0 male, 1 female), height in cm,
 * birthday, age, the scale's algorithm and the sport level.
 */
public class UserInfo implements Parcelable {
    private int userIndex;
    private int key;
    private int gender;
    private int height;
    private Date birthday;
    private int age;
    private int algorithm;
    private int sportLevel;

    public UserInfo() {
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

    public void setKey(int key) {
        this.key = key;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        // age is kept apart from birthday and is not derived from it here; transBleUserToUserInfo
        // fills it from BleUser.calcAge.
        this.age = age;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    protected UserInfo(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
        gender = in.readInt();
        // Height is carried as whole centimetres in an int.
        height = in.readInt();
        long time = in.readLong();
        // -1 marks a missing birthday, so a null birthday round-trips as null.
        birthday = time == -1 ? null : new Date(time);
        age = in.readInt();
        algorithm = in.readInt();
        sportLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
        dest.writeInt(gender);
        dest.writeInt(height);
        // getTime gives milliseconds since the epoch, so the birthday keeps its full time of day,
        // not just the date.
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeInt(age);
        dest.writeInt(algorithm);
        dest.writeInt(sportLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
