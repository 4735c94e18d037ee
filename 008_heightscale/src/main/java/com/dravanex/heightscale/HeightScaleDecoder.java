package com.dravanex.heightscale;

import com.dravanex.blecenter.abstraction.Decoder;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.constant.HeightScaleDataType;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleSupportInfo;

/**
 * Decoder for height scale frames.
 */
public class HeightScaleDecoder implements Decoder {

    private static final String TAG = "HeightScale";

    protected HeightScaleDecoder() {
    }

    /**
     * Reads the scale's support info from a 0x12 frame and stores it on the device.
     */
    void decode0x12(byte[] data, HeightScaleDevice scaleDevice) {
        // Frames under 15 bytes are ignored and the device keeps whatever support info it had. If
        // it had none, setScaleConfig skips the unit command.
        if (data.length < 15) {
            return;
        }

        // A new object replaces any earlier support info on the device.
        HeightScaleSupportInfo supportInfo = new HeightScaleSupportInfo();

        // Byte 2 is the device type, byte 9 the scale version, byte 10 the division and byte 11
        // the BLE version.
        supportInfo.setDeviceType(ConvertUtils.byte2Int(data[2]));
        supportInfo.setScaleVer(ConvertUtils.byte2Int(data[9]));
        supportInfo.setScaleDivision(ConvertUtils.byte2Int(data[10]));
        supportInfo.setBleVer(ConvertUtils.byte2Int(data[11]));

        // The MAC sits in bytes 3 to 8 and is printed from byte 8 down to byte 3.
        QNLogger.logInteriorD(TAG, "Mac: " + ConvertUtils.byte2Mac(ConvertUtils.objectArrayConvertToByteArray(data[8], data[7], data[6], data[5], data[4], data[3])));
        QNLogger.logInteriorD(TAG, "DeviceType Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(supportInfo.getDeviceType(), 1, false)));
        QNLogger.logInteriorD(TAG, "ScaleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(supportInfo.getScaleVer(), 1, false)));
        QNLogger.logInteriorD(TAG, "BleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(supportInfo.getBleVer(), 1, false)));

        QNLogger.logInteriorD(TAG, "\u91cd\u91cf\u5206\u8fa8\u5ea6: " + supportInfo.getWeightRatio());
        QNLogger.logInteriorD(TAG, "\u662f\u5426\u652f\u6301\u65a4: " + supportInfo.isSupportJin());
        QNLogger.logInteriorD(TAG, "\u662f\u5426\u652f\u6301st+lb: : " + supportInfo.isSupportStLb());
        QNLogger.logInteriorD(TAG, "\u662f\u5426\u652f\u6301st: : " + supportInfo.isSupportSt());
        QNLogger.logInteriorD(TAG, "\u662f\u5426\u652f\u6301\u5145\u7535: " + supportInfo.isSupportCharge());
        QNLogger.logInteriorD(TAG, "\u662f\u5426\u652f\u6301\u5fc3\u7387: " + supportInfo.isSupportHeart());

        scaleDevice.setHeightScaleSupportInfo(supportInfo);
    }

    /**
     * Decodes a 0x10 frame. The weight and height ratios and the heart flag come from support info
     * set by an earlier 0x12 frame.
     */
    HeightScaleData decode0x10(byte[] data, HeightScaleDevice scaleDevice) {
        HeightScaleData heightScaleData = new HeightScaleData();

        HeightScaleSupportInfo info = scaleDevice.getHeightScaleSupportInfo();

        // Dual scales are not decoded here
        if (scaleDevice.isHeightDoubleScale()) {
            // For dual scales, no type or values are set, so the caller neither acknowledges nor
            // dispatches the frame.
            return heightScaleData;
        }

        // The status is in byte 5. Values outside 0 to 5 leave the type unset, so the frame is
        // neither acknowledged nor dispatched.
        int heightScaleStatus = data[5];
        if (heightScaleStatus == 0x00) {
            heightScaleData.setDataType(HeightScaleDataType.REAL_TIME_WEIGHT);
        } else if (heightScaleStatus == 0x01) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_FAT_END);
        } else if (heightScaleStatus == 0x02) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_HEART_END);
        } else if (heightScaleStatus == 0x03) {
            heightScaleData.setDataType(HeightScaleDataType.REAL_TIME_HEIGHT);
        } else if (heightScaleStatus == 0x04) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_HEIGHT_END);
        } else if (heightScaleStatus == 0x05) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_FAIL);
        }

        // The weight comes from bytes 3 and 4, scaled by the weight ratio.
        double ratio = ConvertUtils.twoByte2Double(data[3], data[4], info.getWeightRatio());
        heightScaleData.setWeight(ratio);

        // The time is the phone's clock in epoch seconds at decode time and is not taken from the
        // frame.
        long time = System.currentTimeMillis() / 1000;
        heightScaleData.setMeasureTime(time);

        // Bytes 6–7 and 8–9 hold two resistances, and both go through fixResistance.
        int resistance50 = ConvertUtils.twoByte2Int(data[6], data[7]);
        int resistance500 = ConvertUtils.twoByte2Int(data[8], data[9]);

        resistance50 = ConvertUtils.fixResistance(resistance50);
        resistance500 = ConvertUtils.fixResistance(resistance500);

        heightScaleData.setResistance50(resistance50);
        heightScaleData.setResistance500(resistance500);

        // Byte 10 is read as heart rate only when the scale reports heart support. Otherwise the
        // field keeps its default.
        if (info.isSupportHeart()) {
            int heart = ConvertUtils.byte2Int(data[10]);
            heightScaleData.setHeartRate(heart);
        }

        // The height comes from bytes 11 and 12, scaled by the height ratio.
        double height = ConvertUtils.twoByte2Double(data[11], data[12], info.getHeightRatio());
        heightScaleData.setHeight(height);

        return heightScaleData;
    }
}
