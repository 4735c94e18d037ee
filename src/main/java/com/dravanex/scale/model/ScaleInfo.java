/*
 * Plain holder for the values a scale reported about itself, filled through setters. It is not
 * Parcelable, and nothing here checks or interprets the numbers.
 */
package com.dravanex.scale.model;

/**
 * What a scale reported about itself: category, unit, Bluetooth and scale versions, and the
 * broadcast device type.
 */
public class ScaleInfo {
    /**
     * Stored as the given String with no format check.
     */
    private String mac;
    private int scaleCategory;
    private int scaleUnit;
    private int bleVersion;
    private int scaleVersion;
    /**
     * Has a setter but no getter, so other code can store the broadcast device type here but
     * cannot read it back through this class.
     */
    private int broadCastDeviceType;

    public ScaleInfo() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public void setBroadCastDeviceType(int broadCastDeviceType) {
        this.broadCastDeviceType = broadCastDeviceType;
    }
}
