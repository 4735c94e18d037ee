/*
 * A plain settings holder: every setter stores its value unchanged, and nothing here checks one
 * value against another. QNWspConfig extends it with the WSP-only values, so one object carries
 * both sets. Unset fields keep the defaults declared below until their setter is called.
 */
package com.qn.device.out;

import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;

import java.util.ArrayList;
import java.util.List;

/**
 * What connectUserScaleDevice hands a user scale: the user and how to treat it (visitor, new
 * registration or changed profile), the users the app knows (the scale's other slots are
 * deleted), a Wi-Fi network with the firmware address and the 16-character key, firmware, and the
 * scale's buzzer, fat measurement, baby mode and area.
 */
public class QNUserScaleConfig {
    private QNUser curUser;
    private boolean visitor;
    private boolean regist;
    private boolean change;
    private QNWiFiConfig wifiConfig;
    private String otaUrl;
    /**
     * Held exactly as given; its length is not checked in this class.
     */
    private String encryption;
    private QNBleOTAConfig otaConfig;
    /**
     * Starts as an empty list rather than null, so a reader can iterate it without a check.
     * setDeleteUsers may replace it with any list, or with null.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * Unlike deleteUsers, this list is null until setUserlist is called.
     */
    private List<QNUser> userlist;
    /**
     * The buzzer starts in DEFAULT mode.
     */
    private QNBuzzerMode buzzerMode = QNBuzzerMode.DEFAULT;
    /**
     * Like the other boolean options, this starts false, so fat measurement is not closed unless a
     * caller sets it.
     */
    private boolean closeMeasureFat;
    private boolean longTimeValid;
    private boolean babyCarryingModel;
    /**
     * The area is stored as its int code rather than as the QNAreaType constant, and it starts as
     * the Asia code.
     */
    private int qnAreaType = QNAreaType.AreaTypeAsia.getCode();

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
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

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public List<Integer> getDeleteUsers() {
        // Returns the list itself, so changes a caller makes to it are seen through this config.
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public List<QNUser> getUserlist() {
        return userlist;
    }

    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
    }

    public QNBuzzerMode getBuzzerMode() {
        return buzzerMode;
    }

    public void setBuzzerMode(QNBuzzerMode buzzerMode) {
        this.buzzerMode = buzzerMode;
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isLongTimeValid() {
        return longTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        this.longTimeValid = longTimeValid;
    }

    public boolean isBabyCarryingModel() {
        return babyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        this.babyCarryingModel = babyCarryingModel;
    }

    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
