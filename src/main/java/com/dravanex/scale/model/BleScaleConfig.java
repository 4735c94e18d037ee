/*
 * Holds the display and voice preferences sent to a scale as plain mutable values. The unit and
 * voice codes have setters, while userMode and lightInterval are assigned only by the constructor.
 */
package com.dravanex.scale.model;

import com.dravanex.heightscale.constant.UserMode;

/**
 * What the app wants the scale to show: weight unit bit (1 kg, 2 lb, 4 jin, 8 st:lb,
 * 16 st), height unit bit (1 cm, 2 ft:in, 4 in, 8 ft), voice (1 zh, 2 en, 3 ar), user mode and
 * the light interval of the older height scales.
 */
public class BleScaleConfig {
    private int scaleUnit;
    private int heightUnit;
    private int voiceSet;
    private UserMode userMode;
    private int lightInterval;

    /**
     * A new config selects kg, cm, voice 1 and user mode NO_CHANGE, and the light interval starts
     * at 0x10.
     */
    public BleScaleConfig() {
        scaleUnit = 1;
        heightUnit = 1;
        voiceSet = 1;
        userMode = UserMode.NO_CHANGE;
        lightInterval = 0x10;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getVoiceSet() {
        return voiceSet;
    }

    public void setVoiceSet(int voiceSet) {
        this.voiceSet = voiceSet;
    }

    public UserMode getUserMode() {
        return userMode;
    }

    public int getLightInterval() {
        return lightInterval;
    }
}
