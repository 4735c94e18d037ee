/*
 * A mutable holder with no range checks; it stores the codes as read, and each setter overwrites
 * one of them. Every field starts at 0 until set.
 */
package com.qn.device.out;

/**
 * A height scale's settings as read from it: voice language, weight unit (QNUnit code), height
 * unit (0 cm, 1 ft:in, 2 ft) and volume.
 */
public class QNHeightDeviceFunction {
    private int language;
    private int weightUnit;
    private int heightUnit;
    private int volume;

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
