package com.dravanex.heightscale.model;

public class HeightScaleSupportInfo {

    private int deviceType;

    private int scaleVer;

    private int bleVer;

    /* 不同的单位制类型 */
    private int scaleDivision;

    public double getWeightRatio() {
        // Bit 0 of scaleDivision picks weight precision: clear gives 0.1, set gives 0.01, e.g. raw
        // 1234 becomes 123.4 or 12.34.
        if ((scaleDivision & 0b00000001) == 0) {
            return 0.1d;
        }
        return 0.01d;
    }

    public double getHeightRatio() {
        return 0.1d;
    }

    public double getEightResistanceRatio() {
        return 0.1d;
    }

    public boolean isSupportJin() {
        // Bit 1 or bit 2 enables jin, so a scale with stLb (bit 2) also reports jin; 0b100 makes
        // both true.
        return ((scaleDivision >> 1) & 0b00000001) == 1 || (((scaleDivision >> 2) & 0b00000001) == 1);
    }

    public boolean isSupportStLb() {
        return ((scaleDivision >> 2) & 0b00000001) == 1;
    }

    public boolean isSupportCharge() {
        // Charging holds for deviceType 0x20 regardless of bits, and for 0xff only with bit 4 set.
        return deviceType == 0x20 || (deviceType == 0xff && ((scaleDivision >> 4) & 0b00000001) == 1);
    }

    public boolean isSupportHeart() {
        // Heart rate is bit 5, e.g. scaleDivision 32.
        return ((scaleDivision >> 5) & 0b00000001) == 1;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getScaleVer() {
        return scaleVer;
    }

    public void setScaleVer(int scaleVer) {
        this.scaleVer = scaleVer;
    }

    public int getBleVer() {
        return bleVer;
    }

    public void setBleVer(int bleVer) {
        this.bleVer = bleVer;
    }

    public int getScaleDivision() {
        return scaleDivision;
    }

    public void setScaleDivision(int scaleDivision) {
        this.scaleDivision = scaleDivision;
    }

    @Override
    public String toString() {
        return "{" + "\"HeightScaleSupportInfo\": " + "{" + "\"deviceType\":" +
                deviceType + ", \"scaleVer\":" + scaleVer + ", \"bleVer\":" + bleVer + ", \"scaleDivision\":" +
                scaleDivision + '}' + '}';
    }
}
