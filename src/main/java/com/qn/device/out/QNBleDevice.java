/*
 * Classifies one advertisement into a scale description. initFromScan asks ScaleBleUtils for the
 * scale type and keeps it as the decoder type, then maps it onto a device type and the capability
 * flags that type implies. The init and build methods all fill this same instance and return it,
 * so calls chain and a later call overwrites what an earlier one set. Several getters are aliases
 * of one field, and setHmacFlags lets a stored measurement reset the Wi-Fi and user-scale flags
 * afterwards.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.heightscale.HeightScaleCheckUtil;
import com.dravanex.heightscale.constant.HeightScaleConstant;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

/**
 * A scale as the app sees it, built from its advertisement (or from a MAC and model for the
 * flutter bridge). deviceType says how the SDK talks to it: 100 BLE scale (130 records are its
 * dual-mode Wi-Fi kind), 120 broadcast scale, 123 kitchen scale, 124 one-to-one broadcast scale,
 * 140 Wi-Fi (WSP) user scale, 160 height scale. decoderDeviceType is the scale type the
 * advertisement gave, which picks the decoder.
 */
public class QNBleDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;
    /**
     * Grouped kind used for talking to the scale; several advertised types can share one value,
     * e.g. 120, 121 and 122 all give 120.
     */
    private int deviceType;
    /**
     * The raw advertised type, or 100 for MAC-built devices. For height scales it may be replaced
     * by 0x90.
     */
    private int decoderDeviceType;
    private int defaultAlgorithm;
    private boolean oneToOne;
    private boolean supportWifi;
    private boolean userScale;
    private boolean vaScale;
    private boolean oldWspScale;
    private boolean newWspScale;
    private boolean normalPregnantScale;
    private boolean blockedScaleType;
    /**
     * True only when the advertised type was 121; it is read back through isExtendedBroadcast.
     */
    private boolean adaptiveBroadcast;
    private boolean supportAdjustBodyAge;
    private boolean supportBabyCarryingModel;
    private boolean supportBow;
    private boolean supportBuzzer;
    private boolean supportEightElectrodes;
    private boolean supportEncryptRes;
    private boolean supportOverwriteResistance;
    private boolean supportReadDeviceInfo;
    private boolean supportReadSN;
    private boolean supportUpdateIdentifyWeight;
    private boolean supportResistanceAdjust;
    private boolean supportControlFatMeasurement;
    private boolean cp30A;
    private boolean resistanceDisrupt;

    /**
     * Returns null when the advertisement is not one of the SDK's scales.
     */
    public QNBleDevice initFromScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The record bytes are parsed into the SDK's own ScanResult. If parsing yields no record,
        // the type is taken as -1 and the advertisement is rejected.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi);
        int scaleType = result.getScanRecord() == null ? -1 : ScaleBleUtils.checkScaleType(result);
        if (scaleType == -1) {
            return null;
        }
        // Identity fields are filled only after the type check, so a rejected advertisement leaves
        // this object as it was.
        mac = device.getAddress();
        bluetoothName = result.getLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(result);
        this.rssi = rssi;
        decoderDeviceType = scaleType;
        // Worked cases: type 121 gives deviceType 120 with adaptiveBroadcast true. Type 125 gives
        // deviceType 123 while decoderDeviceType stays 125. Type 130 falls to default and gives
        // deviceType 100 with supportWifi true.
        switch (scaleType) {
            case 120:
            case 121:
            case 122:
                deviceType = 120;
                adaptiveBroadcast = scaleType == 121;
                break;
            case 123:
            case 125:
                deviceType = 123;
                break;
            case 124:
                deviceType = 124;
                oneToOne = true;
                break;
            case 131:
                deviceType = 140;
                // The WSP capability bits are read from the same scan result that gave the type.
                supportWifi = userScale = oldWspScale = true;
                supportBow = ScaleBleUtils.getWspSupprotBow(result);
                supportEightElectrodes = ScaleBleUtils.isWspSurpportEight(result);
                resistanceDisrupt = ScaleBleUtils.isWspResistanceDisrupt(result);
                break;
            case 160:
                // The compat scale (decoder category 0x90) and the CP30A are told by the service
                // they list; the double-scale flag of the maker data gives Wi-Fi.
                deviceType = 160;
                // A null service list leaves both the compat decoder type and cp30A unset.
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                if (uuids != null && uuids.contains(new ParcelUuid(HeightScaleConstant.UUID_HEIGHT_SCALE_COMPAT_SERVICES))) {
                    decoderDeviceType = 0x90;
                }
                cp30A = uuids != null && uuids.contains(new ParcelUuid(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES));
                // The height-scale checker takes the platform's ScanResult, so the raw bytes are
                // parsed a second time into that type, with a timestamp of 0.
                supportWifi = HeightScaleCheckUtil.checkScaleType(new android.bluetooth.le.ScanResult(device,
                        android.bluetooth.le.ScanRecord.parseFromBytes(scanRecord), rssi, 0))
                        == LibraryDeviceType.HEIGHT_DOUBLE_SCALE;
                break;
            default:
                // Every other accepted type, including 100 and 130, is treated as an ordinary BLE
                // scale.
                deviceType = 100;
                supportWifi = scaleType == 130;
                break;
        }
        return this;
    }

    /**
     * A BLE scale known only by its MAC and model id.
     */
    public QNBleDevice initFromMac(String mac, String modelId) {
        // Only the MAC, model id and both types are set. Name, RSSI and all flags keep whatever
        // this object already held, which on a new object is null, 0 and false.
        this.mac = mac;
        this.modeId = modelId;
        deviceType = 100;
        decoderDeviceType = 100;
        return this;
    }

    /**
     * A scale known by its model id and MAC, e.g. the one named in a measurement's hmac.
     */
    public QNBleDevice buildFromModel(String modelId, String mac) {
        // The argument order is swapped here: the model id comes first and the MAC second,
        // matching buildWithModel and createByModelId, which just forward to this method.
        return initFromMac(mac, modelId);
    }

    public QNBleDevice buildWithModel(String modelId, String mac) {
        return buildFromModel(modelId, mac);
    }

    public QNBleDevice createByModelId(String modelId, String mac) {
        return buildFromModel(modelId, mac);
    }

    /**
     * The scale category and user-scale flag that a measurement's hmac gives: 130 is the dual-mode
     * Wi-Fi kind.
     */
    void setHmacFlags(int category, boolean userScale) {
        // Overwrites whatever the scan set, so a category of 100 clears supportWifi even on a
        // device first built from a Wi-Fi advertisement.
        supportWifi = category == 130;
        this.userScale = userScale;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDecoderDeviceType() {
        return decoderDeviceType;
    }

    /**
     * getDeviceCategory and getCategory both return the same field as getDecoderDeviceType.
     */
    public int getDeviceCategory() {
        return decoderDeviceType;
    }

    public int getCategory() {
        return decoderDeviceType;
    }

    public int getDefaultAlgorithm() {
        return defaultAlgorithm;
    }

    /**
     * getAlgorithmType and getDeviceAlgorithm return the same field as getDefaultAlgorithm.
     */
    public int getAlgorithmType() {
        return defaultAlgorithm;
    }

    public int getDeviceAlgorithm() {
        return defaultAlgorithm;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isCP30A() {
        return cp30A;
    }

    public boolean isUserScale() {
        return userScale;
    }

    public boolean isVaScale() {
        return vaScale;
    }

    public boolean isOldWspScale() {
        return oldWspScale;
    }

    public boolean isNewWspScale() {
        return newWspScale;
    }

    public boolean isNormalPregnantScale() {
        return normalPregnantScale;
    }

    public boolean isSupportAdjustBodyAge() {
        return supportAdjustBodyAge;
    }

    public boolean isSupportBabyCarryingModel() {
        return supportBabyCarryingModel;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public boolean isSupportBuzzer() {
        return supportBuzzer;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean isResistanceDisrupt() {
        return resistanceDisrupt;
    }

    public boolean isSupportEncryptRes() {
        return supportEncryptRes;
    }

    public boolean isSupportOverwriteResistance() {
        return supportOverwriteResistance;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public boolean isSupportReadSN() {
        return supportReadSN;
    }

    public boolean isSupportUpdateIdentifyWeight() {
        return supportUpdateIdentifyWeight;
    }

    public boolean isSupportResistanceAdjust() {
        return supportResistanceAdjust;
    }

    /**
     * Reports the adaptiveBroadcast flag, which only advertisement type 121 sets.
     */
    public boolean isExtendedBroadcast() {
        return adaptiveBroadcast;
    }

    public boolean isBlockedScaleType() {
        return blockedScaleType;
    }

    /**
     * Shares its field with isSupportResistanceAdjust, so the two always agree.
     */
    public boolean isSupportVisitorResistanceAdjust() {
        return supportResistanceAdjust;
    }

    public void setSupportControlFatMeasurement(boolean supportControlFatMeasurement) {
        this.supportControlFatMeasurement = supportControlFatMeasurement;
    }

    public void setSupportUpdateIdentifyWeight(boolean supportUpdateIdentifyWeight) {
        this.supportUpdateIdentifyWeight = supportUpdateIdentifyWeight;
    }

    @Override
    public String toString() {
        // Only identity and type fields are printed; the capability flags are left out.
        return "QNBleDevice{mac=" + mac + ", name=" + bluetoothName + ", modeId=" + modeId + ", deviceType="
                + deviceType + ", decoderDeviceType=" + decoderDeviceType + ", rssi=" + rssi + "}";
    }
}
