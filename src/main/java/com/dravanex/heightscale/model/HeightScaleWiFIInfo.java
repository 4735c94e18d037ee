/*
 * Holds one Wi-Fi entry for a height scale (network name, password, server and FOTA URLs, an
 * encryption key and signal strength) and makes it Parcelable. The Parcel constructor,
 * readFromParcel and writeToParcel all process the five strings and then the int in the same
 * order, so the layout must stay in step across them.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HeightScaleWiFIInfo implements Parcelable {

    /**
     * Each string may be null; Parcel writeString and readString carry null through unchanged.
     */
    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;
    // 信号强度
    private int rssi;

    public HeightScaleWiFIInfo() {
    }

    protected HeightScaleWiFIInfo(Parcel in) {
        wifiName = in.readString();
        wifiPassword = in.readString();
        serverUrl = in.readString();
        fotaUrl = in.readString();
        encryptionKey = in.readString();
        rssi = in.readInt();
    }

    /**
     * Lets parcel readers rebuild single entries or typed arrays.
     */
    public static final Creator<HeightScaleWiFIInfo> CREATOR = new Creator<HeightScaleWiFIInfo>() {
        @Override
        public HeightScaleWiFIInfo createFromParcel(Parcel in) {
            return new HeightScaleWiFIInfo(in);
        }

        @Override
        public HeightScaleWiFIInfo[] newArray(int size) {
            return new HeightScaleWiFIInfo[size];
        }
    };

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // Prints every field as stored and wraps even the int rssi in single quotes, e.g.
        // rssi='-60'.
        return "HeightScaleWiFIInfo{" +
                "wifiName='" + wifiName + '\'' +
                ", wifiPassword='" + wifiPassword + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", fotaUrl='" + fotaUrl + '\'' +
                ", encryptionKey='" + encryptionKey + '\'' +
                ", rssi='" + rssi + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wifiName);
        dest.writeString(wifiPassword);
        dest.writeString(serverUrl);
        dest.writeString(fotaUrl);
        dest.writeString(encryptionKey);
        // rssi goes last as an int after the five strings, so a reader must consume the strings
        // first to reach it.
        dest.writeInt(rssi);
    }

    /**
     * Mirrors the Parcel constructor but fills this existing instance, so a caller can reuse one
     * object.
     */
    public void readFromParcel(Parcel in) {
        wifiName = in.readString();
        wifiPassword = in.readString();
        serverUrl = in.readString();
        fotaUrl = in.readString();
        encryptionKey = in.readString();
        rssi = in.readInt();
    }
}
