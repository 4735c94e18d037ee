/*
 * A mutable holder with no range checks, filled by the app before connecting. Left unset, the user
 * and Wi-Fi config are null and the unit codes are 0, which means kg and cm.
 */
package com.qn.device.out;

/**
 * What connectHeightScaleDevice hands a height scale: the user, an optional Wi-Fi network and the
 * settings to show (weight unit 0 kg, 1 lb, 2 jin, 3 st:lb; height unit 0 cm, 1 ft:in; voice 1
 * Chinese, 2 English, 3 Arabic).
 */
public class QNHeightDeviceConfig {
    private QNUser user;
    /**
     * Stays null unless the app sets a network.
     */
    private QNWiFiConfig wiFiConfig;
    private int weightUnit;
    private int heightUnit;
    private int voiceLanguage;

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public QNWiFiConfig getWiFiConfig() {
        return wiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        this.wiFiConfig = wiFiConfig;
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

    public int getVoiceLanguage() {
        return voiceLanguage;
    }

    public void setVoiceLanguage(int voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }
}
