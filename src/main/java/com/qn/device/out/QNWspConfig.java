/*
 * Adds the WSP-only settings to the user-scale ones by inheritance, so one object carries the
 * user, Wi-Fi and firmware settings together with these. Every added field is set one at a time.
 * The strings start null and each flag starts false.
 */
package com.qn.device.out;

/**
 * What connectWspDevice hands a WSP (Wi-Fi and Bluetooth) scale: what a user scale takes, plus the
 * data address that stands in for the Wi-Fi server address, the bow scale's location and what the
 * scale shows or measures.
 */
public class QNWspConfig extends QNUserScaleConfig {
    private String dataUrl;
    /**
     * Location is held as plain strings; GeoCoordUtil checks and trims such values, and nothing in
     * this class does.
     */
    private String longitude;
    private String latitude;
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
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
}
