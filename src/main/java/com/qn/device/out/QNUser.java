/*
 * Holds one user's profile for the scale services and converts it to and from the BleUser type
 * they take. A profile is filled in one of two ways. init, or its alias createUser, sets the
 * eleven profile values at once and returns the same object. fillFromBleUser, or its aliases
 * loadFrom and setBleUser, copies a BleUser's values in. toBleUser goes the other way for a
 * connect. The selfhood, fat and body-age settings are outside both paths and change only through
 * their own setters.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * A person who measures: built through QNBleApi.buildUser, which checks the values first.
 * index and secret are the user's slot and key on a user scale (0 when none); selfhood is an
 * algorithm of the user's own that replaces the matched one when valid.
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthDay;
    private int athleteType;
    /**
     * Shape and goal start as NONE, and AlgorithmMatcher.matchAlgorithm gives the default
     * algorithm 0 only while both stay NONE.
     */
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;
    private int selfhood;
    /**
     * Fat is measured unless a caller turns it off with setMeasureFat, and neither init nor
     * fillFromBleUser resets it.
     */
    private boolean measureFat = true;
    private boolean adjustBodyAge;

    /**
     * Returns this so the call can be chained after new QNUser(). The selfhood and the two flags
     * keep whatever values they already had.
     */
    public QNUser init(String userId, int height, String gender, Date birthDay, int athleteType,
                       UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                       int secret, QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    public QNUser createUser(String userId, int height, String gender, Date birthDay, int athleteType,
                             UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                             int secret, QNIndicateConfig indicateConfig) {
        return init(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight,
                index, secret, indicateConfig);
    }

    /**
     * The user as the scale services take it: gender 0 male, 1 female; slot and key only for a
     * user scale. Null when the gender is neither "male" nor "female".
     */
    public BleUser toBleUser(QNUser user, boolean isUserScale) {
        // The match is exact and case-sensitive, so "Male" or a null gender ends here and the
        // caller gets null.
        if (!"male".equals(user.gender) && !"female".equals(user.gender)) {
            return null;
        }
        // Every value comes from the passed user, not from this object. Shape, goal, selfhood and
        // the two flags are not carried over to the BleUser.
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender("male".equals(user.gender) ? 0 : 1);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setIndicateConfig(user.indicateConfig);
        // For a scale that is not a user scale, the slot and key are left unset on the BleUser,
        // whatever this user holds.
        if (isUserScale) {
            bleUser.setUserIndex(user.index);
            bleUser.setUserKey(user.secret);
        }
        return bleUser;
    }

    public BleUser convertToBleUser(QNUser user, boolean isUserScale) {
        return toBleUser(user, isUserScale);
    }

    /**
     * Takes the values of a BleUser, e.g. the placeholder user of a connect without a user.
     */
    public void fillFromBleUser(BleUser bleUser) {
        // Shape, goal, indicate config, selfhood and the flags are not part of a BleUser, so they
        // keep the values this object already had.
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        // Only 1 reads as female; 0 and any other code read as male. This is the inverse of
        // toBleUser's mapping, so a round trip keeps the gender.
        gender = bleUser.getGender() == 1 ? "female" : "male";
        birthDay = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        clothesWeight = bleUser.getClothesWeight();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
    }

    public void loadFrom(BleUser bleUser) {
        fillFromBleUser(bleUser);
    }

    public void setBleUser(BleUser bleUser) {
        fillFromBleUser(bleUser);
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Replaces only the slot; the key held in secret stays as it was.
     */
    public void setUserIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    /**
     * The scale shows its indicators when the user has an indicate config.
     */
    public boolean isIndicateDis() {
        return indicateConfig != null;
    }

    public int getSelfhood() {
        return selfhood;
    }

    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    /**
     * The default 0 and any negative value both count as having no algorithm of one's own.
     */
    public boolean isSelfhoodValid() {
        return selfhood > 0;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
    }

    @Override
    public String toString() {
        return "QNUser{userId=" + userId + ", height=" + height + ", gender=" + gender + ", birthDay="
                + birthDay + ", athleteType=" + athleteType + ", index=" + index + "}";
    }
}
