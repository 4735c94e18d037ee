/*
 * Holds one user's body data and per-scale settings and carries them between components as a
 * Parcelable. Callers build it with the no-arg constructor and setters. calcAge turns the stored
 * birthday into whole years, and getDateByAge goes the other way so that an age can be stored as a
 * birthday. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, including the nested configs and the trailing boolean array.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.model.vaconfig.VaScaleConfig;

import java.util.Calendar;
import java.util.Date;

/**
 * The person on the scale as the decoders need it: height in cm, gender (0 male, 1 female),
 * birthday, athlete type, clothes weight, the algorithm to compute with, and the slot, key and
 * settings used on user (WSP/VA) scales. Travels in service intents.
 */
public class BleUser implements Parcelable {
    private String userId;
    private int height;  // cm
    private int gender;  // 0 male, 1 female
    private Date birthday;
    private int athleteType;  // 0 ordinary, 1 athlete
    private double clothesWeight;  // kg, taken off the scale weight
    private int algorithm;
    private int userIndex;  // slot on a user scale, -1 none
    private int userKey;  // secret of the slot on a user scale
    /**
     * These two booleans and closeMeasureBodyFat through changeScaleBodyAge below are parcelled
     * together as one boolean array, in declaration order.
     */
    private boolean needSyncUserInfo;
    private boolean visitorMode;
    private IndicateConfig indicateConfig;
    /**
     * scaleUserId, fat and fatGrade have setters but no getters, and bmi is the only reported
     * value with a getter, so the other values set here leave this object only through the parcel.
     */
    private String scaleUserId;  // slot the scale reported
    private double fat;  // body fat % the scale reported
    private double bmi;  // BMI the scale reported
    private int fatGrade;  // 1 Asia, 2 elsewhere
    private boolean closeMeasureBodyFat;
    private boolean hideIndicator;
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    private boolean changeScaleBodyAge;
    /**
     * The nested configs start null, and writeParcelable and readParcelable both accept null, so
     * each one may stay unset.
     */
    private VaScaleConfig vaScaleConfig;
    private VaCustomConfig vaCustomConfig;
    private WspCustomConfig wspCustomConfig;

    /**
     * Only userIndex needs a non-default start. Every other number starts at 0 and every reference
     * at null, so calcAge on a fresh user returns 0.
     */
    public BleUser() {
        userIndex = -1;
    }

    /**
     * Age in whole years on today's date; 0 without a birthday.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        // Both calendars use the default time zone, so the day boundary that decides the age is
        // local midnight.
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // Takes the year difference and subtracts one if this year's birthday has not come yet.
        // Example: born month 5 day 20, and today is 40 years on at month 5 day 10; the months are
        // equal and 10 < 20, so the result is 39. On the birthday itself nothing is subtracted.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A future birthday gives a negative difference, which is clamped to 0 here.
        return Math.max(age, 0);
    }

    /**
     * A birthday that gives this age today.
     */
    public Date getDateByAge(int age) {
        // Subtracts whole years from now and keeps the month, day and time of day, so calcAge on
        // the result gives the age back. For 30 the year difference is 30 and the month and day
        // match, so nothing is subtracted. If today's day does not exist in the target year,
        // Calendar.add moves it to the last valid day of that month. A negative age gives a future
        // date, which calcAge reads as 0.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    public void setScaleUserId(String scaleUserId) {
        this.scaleUserId = scaleUserId;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        this.closeMeasureBodyFat = closeMeasureBodyFat;
    }

    public void setHideIndicator(boolean hideIndicator) {
        this.hideIndicator = hideIndicator;
    }

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public void setChangeScaleBodyAge(boolean changeScaleBodyAge) {
        this.changeScaleBodyAge = changeScaleBodyAge;
    }

    public void setVaScaleConfig(VaScaleConfig vaScaleConfig) {
        this.vaScaleConfig = vaScaleConfig;
    }

    public VaCustomConfig getVaCustomConfig() {
        return vaCustomConfig;
    }

    public void setVaCustomConfig(VaCustomConfig vaCustomConfig) {
        this.vaCustomConfig = vaCustomConfig;
    }

    public WspCustomConfig getWspCustomConfig() {
        return wspCustomConfig;
    }

    public void setWspCustomConfig(WspCustomConfig wspCustomConfig) {
        this.wspCustomConfig = wspCustomConfig;
    }

    @Override
    public String toString() {
        // Prints identity and body fields only; userKey, the reported values, the flags and the
        // nested configs are left out.
        return "BleUser{userId=" + userId + ", height=" + height + ", gender=" + gender
                + ", birthday=" + birthday + ", athleteType=" + athleteType + ", algorithm=" + algorithm
                + ", userIndex=" + userIndex + '}';
    }

    /* ----------------------------以下序列化相关----------------------------*/

    protected BleUser(Parcel in) {
        // Parcel data has no field names, so a field moved or added on only one side shifts every
        // later read.
        userId = in.readString();
        height = in.readInt();
        gender = in.readInt();
        long time = in.readLong();
        // -1 is what writeToParcel writes for a null birthday, so it turns back into null here.
        birthday = time == -1 ? null : new Date(time);
        athleteType = in.readInt();
        clothesWeight = in.readDouble();
        algorithm = in.readInt();
        userIndex = in.readInt();
        userKey = in.readInt();
        // Each nested object is read with its own class's loader, so its CREATOR can be found from
        // the class name that writeParcelable stored.
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        scaleUserId = in.readString();
        fat = in.readDouble();
        bmi = in.readDouble();
        fatGrade = in.readInt();
        vaScaleConfig = in.readParcelable(VaScaleConfig.class.getClassLoader());
        vaCustomConfig = in.readParcelable(VaCustomConfig.class.getClassLoader());
        wspCustomConfig = in.readParcelable(WspCustomConfig.class.getClassLoader());
        // The array's length travels with it. Indexes 0 to 7 follow the packing order in
        // writeToParcel, so a new flag must take the next index on both sides.
        boolean[] flags = in.createBooleanArray();
        needSyncUserInfo = flags[0];
        visitorMode = flags[1];
        closeMeasureBodyFat = flags[2];
        hideIndicator = flags[3];
        hideWeight = flags[4];
        closeHeartRate = flags[5];
        bleTransfer = flags[6];
        changeScaleBodyAge = flags[7];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeInt(gender);
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeInt(athleteType);
        dest.writeDouble(clothesWeight);
        dest.writeInt(algorithm);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeParcelable(indicateConfig, flags);
        dest.writeString(scaleUserId);
        dest.writeDouble(fat);
        dest.writeDouble(bmi);
        dest.writeInt(fatGrade);
        dest.writeParcelable(vaScaleConfig, flags);
        dest.writeParcelable(vaCustomConfig, flags);
        dest.writeParcelable(wspCustomConfig, flags);
        dest.writeBooleanArray(new boolean[]{needSyncUserInfo, visitorMode, closeMeasureBodyFat,
                hideIndicator, hideWeight, closeHeartRate, bleTransfer, changeScaleBodyAge});
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR when unparcelling, for example from
     * readParcelable or an intent extra, so it must keep that name.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
