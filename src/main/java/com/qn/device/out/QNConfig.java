/*
 * A mutable holder with no range checks: any int is stored as a unit code and any long as the
 * duration. All fields start at 0 or false, which by the codes above means height in cm, the
 * location check kept, no enhanced broadcast and an unlimited scan.
 */
package com.qn.device.out;

/**
 * The SDK's settings, changed in place on the object QNBleApi.getConfig returns: weight unit
 * (a QNUnit code), height unit (0 cm, 1 ft:in), whether scanning skips the location check,
 * whether discovery also sends the enhanced broadcast, and the scan duration in ms (0 unlimited).
 */
public class QNConfig {
    private int unit;
    private int heightUnit;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    /**
     * Milliseconds; the default 0 means no time limit.
     */
    private long duration;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
