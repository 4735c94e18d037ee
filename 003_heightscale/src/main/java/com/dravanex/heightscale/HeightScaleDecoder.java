package com.dravanex.heightscale;

import com.dravanex.blecenter.abstraction.Decoder;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.constant.HeightScaleDataType;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleSupportInfo;

/**
 * Decoder class for height scales, parses the received data and packages the
 * result into {@link HeightScaleData} or into the device's support info.
 */
public class HeightScaleDecoder implements Decoder {

    protected HeightScaleDecoder() {
    }

    /**
     * Frames shorter than 15 bytes are ignored, so the device keeps its previous support info, or
     * none.
     */
    void decode0x12(byte[] data, HeightScaleDevice heightScaleDevice) {
        if (data.length < 15) {
            return;
        }

        HeightScaleSupportInfo heightScaleSupportInfo = new HeightScaleSupportInfo();
        // Layout: byte 2 device type, bytes 3 to 8 the MAC, 9 scale version, 10 division, 11 BLE
        // version.
        heightScaleSupportInfo.setDeviceType(ConvertUtils.byte2Int(data[2]));
        heightScaleSupportInfo.setScaleVer(ConvertUtils.byte2Int(data[9]));
        heightScaleSupportInfo.setScaleDivision(ConvertUtils.byte2Int(data[10]));
        heightScaleSupportInfo.setBleVer(ConvertUtils.byte2Int(data[11]));

        // The MAC is sent in reverse byte order, so byte 8 becomes the first octet.
        String macAddr = ConvertUtils.byte2Mac(ConvertUtils.objectArrayConvertToByteArray(
                data[8], data[7], data[6], data[5], data[4], data[3]));
        QNLogger.logInteriorD("HeightScale", "Mac: " + macAddr);
        QNLogger.logInteriorD("HeightScale", "DeviceType Hex: " +
                ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getDeviceType(), 1)));
        QNLogger.logInteriorD("HeightScale", "ScaleVer Hex: " +
                ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getScaleVer(), 1)));
        QNLogger.logInteriorD("HeightScale", "BleVer Hex: " +
                ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getBleVer(), 1)));
        QNLogger.logInteriorD("HeightScale", "重量分辨度: " + heightScaleSupportInfo.getWeightRatio());
        QNLogger.logInteriorD("HeightScale", "是否支持斤: " + heightScaleSupportInfo.isSupportJin());
        QNLogger.logInteriorD("HeightScale", "是否支持st+lb: : " + heightScaleSupportInfo.isSupportStLb());
        QNLogger.logInteriorD("HeightScale", "是否支持充电: " + heightScaleSupportInfo.isSupportCharge());
        QNLogger.logInteriorD("HeightScale", "是否支持心率: " + heightScaleSupportInfo.isSupportHeart());

        heightScaleDevice.setHeightScaleSupportInfo(heightScaleSupportInfo);
    }

    /**
     * Needs support info from an earlier 0x12 frame and at least 13 bytes. Otherwise it throws,
     * and the controller catches and logs it.
     */
    HeightScaleData decode0x10(byte[] data, HeightScaleDevice heightScaleDevice) {
        HeightScaleData scaleData = new HeightScaleData();
        HeightScaleSupportInfo supportInfo = heightScaleDevice.getHeightScaleSupportInfo();
        // Double scales get an empty result with no type set, so the controller delivers nothing.
        if (heightScaleDevice.isHeightDoubleScale()) {
            return scaleData;
        }

        // Codes outside 0 to 5 leave the type unset; the fields are still decoded but the
        // controller routes the frame nowhere.
        int requireId = data[5];
        if (requireId == 0) {
            scaleData.setDataType(HeightScaleDataType.REAL_TIME_WEIGHT);
        } else if (requireId == 1) {
            scaleData.setDataType(HeightScaleDataType.MEASURE_FAT_END);
        } else if (requireId == 2) {
            scaleData.setDataType(HeightScaleDataType.MEASURE_HEART_END);
        } else if (requireId == 3) {
            scaleData.setDataType(HeightScaleDataType.REAL_TIME_HEIGHT);
        } else if (requireId == 4) {
            scaleData.setDataType(HeightScaleDataType.MEASURE_HEIGHT_END);
        } else if (requireId == 5) {
            scaleData.setDataType(HeightScaleDataType.MEASURE_FAIL);
        }

        // Bytes 3 to 4 hold the weight, scaled by the weight ratio from the support info.
        double weight = ConvertUtils.twoByte2Double(data[3], data[4], supportInfo.getWeightRatio());
        scaleData.setWeight(weight);
        // Bytes 6 to 7 and 8 to 9 hold the two resistances, each passed through fixResistance
        // before storing.
        int z50 = ConvertUtils.twoByte2Int(data[6], data[7]);
        int z500 = ConvertUtils.twoByte2Int(data[8], data[9]);

        z50 = ConvertUtils.fixResistance(z50);
        z500 = ConvertUtils.fixResistance(z500);

        scaleData.setResistance50(z50);
        scaleData.setResistance500(z500);
        // Byte 10 is read as heart rate only on scales that report heart support.
        if (supportInfo.isSupportHeart()) {
            int heartRate = ConvertUtils.byte2Int(data[10]);
            scaleData.setHeartRate(heartRate);
        }
        // Bytes 11 to 12 hold the height, scaled by the height ratio.
        double height = ConvertUtils.twoByte2Double(data[11], data[12], supportInfo.getHeightRatio());
        scaleData.setHeight(height);
        return scaleData;
    }
}
