/*
 * A mutable record of raw inputs filled through setters; its only logic is generateScaleData. That
 * method resets the device flags from the stored category and user-scale flag, turns the user into
 * a BleUser, copies the raw values into a fresh BleScaleData and lets it compute the body values.
 * setCategory and setDevice are aliases of setScaleCategory and setBleDevice.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * A measurement kept outside the SDK (weight, the two inner resistances, heart rate, time and
 * the scale), to be computed again for a user as the scale's live data would be.
 */
public class QNScaleStoreData {
    private QNUser user;
    private double weight;
    private int innerResistance50;
    private int innerResistance500;
    private int heartRate;
    private int scaleCategory;
    private Date measureTime;
    private int userScaleFlag;
    private QNBleDevice bleDevice;

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public void setCategory(int category) {
        setScaleCategory(category);
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    /**
     * 1 when the measurement came from a user scale.
     */
    public void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setDevice(QNBleDevice device) {
        setBleDevice(device);
    }

    /**
     * The body values of this measurement for the user, with the algorithm the user and the scale
     * pick; null when the user's gender is not usable.
     */
    public QNScaleData generateScaleData() {
        // Both bleDevice and user must be set first. This changes the given device object itself:
        // category 130 with flag 1 sets its supportWifi and userScale to true, and any other
        // category clears supportWifi.
        bleDevice.setHmacFlags(scaleCategory, userScaleFlag == 1);
        BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale());
        if (bleUser == null) {
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setResistance50(innerResistance50);
        scaleData.setResistance500(innerResistance500);
        scaleData.setHeartRate(heartRate);
        scaleData.setMeasureTime(measureTime);
        scaleData.setMac(bleDevice.getMac());
        // The raw weight, resistances, heart rate, time and MAC are all set before init, which
        // computes the body values with the method DataParser picks from the user and device.
        scaleData.init(DataParser.getScaleMethod(user, bleDevice), bleUser, 0);
        QNScaleData data = new QNScaleData();
        // The result carries the same device object whose flags were just updated.
        data.convertData(bleDevice, scaleData, user);
        return data;
    }
}
