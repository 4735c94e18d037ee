/*
 * Holds the settings as strings, set one at a time. The three check methods test them separately;
 * fotaUrl and encryptionKey are never checked here.
 */
package com.qn.device.out;

import android.text.TextUtils;

/**
 * The Wi-Fi network a dual-mode scale joins: SSID, password, the server it reports to, and its
 * firmware URL and encryption key.
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;
    private String serveUrl;
    private String fotaUrl;
    private String encryptionKey;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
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

    public boolean checkSSIDVail() {
        // Null and the empty string both fail, since TextUtils.isEmpty covers both.
        return !TextUtils.isEmpty(ssid);
    }

    /**
     * An open network has no password; a password has at most 64 characters.
     */
    public boolean checkPWDVail() {
        // Null passes, and so does an empty string. The length counts UTF-16 chars, so 64 passes
        // and 65 fails.
        return pwd == null || pwd.length() <= 64;
    }

    public boolean checkServerVail() {
        // Same rule as the SSID: null or empty fails.
        return !TextUtils.isEmpty(serveUrl);
    }
}
