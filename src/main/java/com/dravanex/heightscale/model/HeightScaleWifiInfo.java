/*
 * Carries the Wi-Fi name and password, the server and OTA addresses, the encryption type and a
 * signal strength for setting up the scale's Wi-Fi. Setters store values without checking them.
 * checkValid tests the current values against presence and length rules and stops at the first
 * rule that fails. toString renders all fields as JSON-like text.
 */
package com.dravanex.heightscale.model;

import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.blecenter.utils.ConvertUtils;

/**
 * 设置WiFi信息类
 */
public class HeightScaleWifiInfo {

    /**
     * 信号强度
     */
    private int rssi;
    /**
     * WiFi名称
     */
    private String ssid;
    /**
     * WiFi密码
     */
    private String password;
    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * OTA升级地址
     */
    private String otaUrl;
    /**
     * 加密方式
     */
    private String encryption;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    /**
     * 检验WiFi信息合法性
     *
     * @return WiFi信息合法性，true：合法
     */
    public boolean checkValid() {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        } else {
            // The 32 limit applies to the bytes that str2Ascii returns for the Base64 text of the
            // SSID, not to the raw SSID. Base64 turns 24 raw bytes into 32 characters and 25 raw
            // bytes into 36.
            String src = Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP);
            byte[] ssidBytes = ConvertUtils.str2Ascii(src);
            if (ssidBytes.length > 32) {
                return false;
            }
        }
        // A null or empty password passes. A non-empty one must be 8 to 64 bytes inclusive,
        // counted in the default charset, so multi-byte characters count more than once.
        if (!TextUtils.isEmpty(password)) {
            if (password.getBytes().length < 8 || password.getBytes().length > 64) {
                return false;
            }
        }
        // Server, OTA and encryption values only need to be non-empty; their format is not
        // checked, and rssi plays no part in validity.
        if (TextUtils.isEmpty(serverUrl)) {
            return false;
        }
        if (TextUtils.isEmpty(otaUrl)) {
            return false;
        }
        if (TextUtils.isEmpty(encryption)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // String fields are inserted without escaping, and a null field appears as "null" inside
        // quotes.
        return "{" +
                "\"HeightScaleWifiInfo\": {" +
                "\"rssi\":" + rssi +
                ", \"ssid\": \"" + ssid + '\"' +
                ", \"password\": \"" + password + '\"' +
                ", \"serverUrl\": \"" + serverUrl + '\"' +
                ", \"otaUrl\": \"" + otaUrl + '\"' +
                ", \"encryption\": \"" + encryption + '\"' +
                '}' +
                '}';
    }
}
