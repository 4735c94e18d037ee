package com.dravanex.heightscale;

import com.dravanex.blecenter.abstraction.Decoder;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.constant.HeightMeasureModeType;
import com.dravanex.heightscale.constant.HeightScaleDataType;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleSupportInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decodes scale frames into models. It keeps state across frames (expected stored-record count,
 * collected records, whether the current measurement includes body fat), so one instance should
 * serve one device connection.
 */
public class HeightScaleDecoder implements Decoder {

    private static final String TAG = "HeightScale";

    protected HeightScaleDecoder() {

    }

    /**
     * Returns a copy, so callers can iterate without locking the synchronized list and do not see
     * records added later.
     */
    public List<HeightScaleData> getStorageDataList() {
        return new ArrayList<>(mStorageDataList);
    }

    /**
     * Setting the count to 0 disables the completion check in decode0x23 until the next 0x12 frame
     * supplies a new count.
     */
    public void clearStorageDataList() {
        mStorageDataList.clear();
        storageCount = 0;
    }


    private final List<HeightScaleData> mStorageDataList = Collections.synchronizedList(new ArrayList<HeightScaleData>());

    private int storageCount = 0;
    /**
     * 是否有测量体脂
     */
    private boolean needMeasureFat;


    void decode0x12(byte[] data, HeightScaleDevice heightScaleDevice) {
        // Frames shorter than 15 bytes are ignored entirely; the previous support info and storage
        // count stay in place.
        if (data.length < 15) {
            return;
        }
        HeightScaleSupportInfo scaleInfo = new HeightScaleSupportInfo();
        scaleInfo.setDeviceType(ConvertUtils.byte2Int(data[2]));
        scaleInfo.setScaleVer(ConvertUtils.byte2Int(data[9]));
        scaleInfo.setScaleDivision(ConvertUtils.byte2Int(data[10]));
        scaleInfo.setBleVer(ConvertUtils.byte2Int(data[11]));
        // MAC bytes 3 to 8 are reversed, so data[8] is printed first.
        QNLogger.logInteriorD(TAG, "Mac: " + ConvertUtils.byte2Mac(ConvertUtils.objectArrayConvertToByteArray(data[8], data[7], data[6], data[5], data[4], data[3])));
        QNLogger.logInteriorD(TAG, "DeviceType Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(scaleInfo.getDeviceType(), 1, false)));
        QNLogger.logInteriorD(TAG, "ScaleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(scaleInfo.getScaleVer(), 1, false)));
        QNLogger.logInteriorD(TAG, "BleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(scaleInfo.getBleVer(), 1, false)));
        QNLogger.logInteriorD(TAG, "重量分辨度: " + scaleInfo.getWeightRatio());
        QNLogger.logInteriorD(TAG, "是否支持斤: " + scaleInfo.isSupportJin());
        QNLogger.logInteriorD(TAG, "是否支持st+lb: : " + scaleInfo.isSupportStLb());
        QNLogger.logInteriorD(TAG, "是否支持st: : " + scaleInfo.isSupportSt());
        QNLogger.logInteriorD(TAG, "是否支持充电: " + scaleInfo.isSupportCharge());
        QNLogger.logInteriorD(TAG, "是否支持心率: " + scaleInfo.isSupportHeart());
        // decode0x23 uses this count to decide when the stored batch is complete.
        storageCount = ConvertUtils.byte2Int(data[13]);
        QNLogger.logInteriorD(TAG, "存储数据笔数: " + storageCount);
        heightScaleDevice.setHeightScaleSupportInfo(scaleInfo);
    }

    HeightScaleData decode0x10(byte[] data, HeightScaleDevice heightScaleDevice) {
        HeightScaleData scaleData = new HeightScaleData();
        HeightScaleSupportInfo supportInfo = heightScaleDevice.getHeightScaleSupportInfo();
        // data[5] is a signed byte. Values outside 0 to 5 get no data type here.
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
            //fail
            scaleData.setDataType(HeightScaleDataType.MEASURE_FAIL);
        }

        // needMeasureFat changes only on height-end frames and persists into later frames, so the
        // following fat-end frame is tagged with the body-fat mode. Only double scales read byte
        // 15; other scales always get false.
        if (scaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
            if (heightScaleDevice.isHeightDoubleScale()) {
                needMeasureFat = data[15] == 1;
            } else {
                needMeasureFat = false;
            }
        }

        // Only one frame type carries a mode: fat-end when body fat is expected, otherwise
        // height-end.
        if (needMeasureFat) {
            if (scaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                scaleData.setMeasureModeType(HeightMeasureModeType.HEIGHT_BODY_FAT_MODE);
            }
        } else {
            if (scaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                scaleData.setMeasureModeType(HeightMeasureModeType.HEIGHT_WEIGHT_MODE);
            }
        }


        // The weight ratio, height ratio and heart-rate flag come from the support info stored by
        // decode0x12.
        double weight = ConvertUtils.twoByte2Double(data[3], data[4], supportInfo.getWeightRatio());
        scaleData.setWeight(weight);

        // Live frames carry no timestamp, so the phone's current time is used.
        long measureTime = ConvertUtils.getCurrentSeconds();
        scaleData.setMeasureTime(measureTime);

        int resistance50 = ConvertUtils.twoByte2Int(data[6], data[7]);
        int resistance500 = ConvertUtils.twoByte2Int(data[8], data[9]);
        resistance50 = ConvertUtils.fixResistance(resistance50);
        resistance500 = ConvertUtils.fixResistance(resistance500);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);

        // Byte 10 is read only when the device reports heart-rate support; otherwise the heart
        // rate is left unset.
        if (supportInfo.isSupportHeart()) {
            int heartRate = ConvertUtils.byte2Int(data[10]);
            scaleData.setHeartRate(heartRate);
        }

        double height = ConvertUtils.twoByte2Double(data[11], data[12], supportInfo.getHeightRatio());
        scaleData.setHeight(height);
        return scaleData;
    }

    List<HeightScaleData> decode0x23(byte[] data, HeightScaleDevice heightScaleDevice) {
        HeightScaleData scaleData = new HeightScaleData();
        HeightScaleSupportInfo supportInfo = heightScaleDevice.getHeightScaleSupportInfo();

        scaleData.setDataType(HeightScaleDataType.STORAGE);
        // Stored records carry their own timestamp in bytes 4 to 7, unlike live frames.
        long measureTime = ConvertUtils.secondBytes2Utc(data[4], data[5], data[6], data[7]);

        measureTime = ConvertUtils.fixMeasureTime(measureTime);

        scaleData.setMeasureTime(measureTime);

        double weight = ConvertUtils.twoByte2Double(data[8], data[9], supportInfo.getWeightRatio());
        scaleData.setWeight(weight);

        int resistance50 = ConvertUtils.twoByte2Int(data[10], data[11]);
        int resistance500 = ConvertUtils.twoByte2Int(data[12], data[13]);
        resistance50 = ConvertUtils.fixResistance(resistance50);
        resistance500 = ConvertUtils.fixResistance(resistance500);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);

        if (supportInfo.isSupportHeart()) {
            int heartRate = ConvertUtils.byte2Int(data[14]);
            scaleData.setHeartRate(heartRate);
        }


        double height;

        height = ConvertUtils.twoByte2Double(data[15], data[16], supportInfo.getHeightRatio());

        scaleData.setHeight(height);

        // Only 0x02 in byte 17 means body-fat mode; every other value maps to height-weight mode.
        HeightMeasureModeType measureModeType = data[17] == 0x02 ?
                HeightMeasureModeType.HEIGHT_BODY_FAT_MODE : HeightMeasureModeType.HEIGHT_WEIGHT_MODE;


        scaleData.setMeasureModeType(measureModeType);

        // The record is added before the check, so the returned list includes it. With
        // storageCount 3, the first two frames return null and the third returns all 3 records.
        // The method always returns null while storageCount is 0. The list is not cleared here, so
        // each frame after the count is reached returns the whole list again until
        // clearStorageDataList is called.
        mStorageDataList.add(scaleData);
        if (mStorageDataList.size() >= storageCount
                && storageCount != 0) {
            return getStorageDataList();
        }
        return null;
    }

    boolean decode0x74(byte[] data) {
        // Only the value 1 in byte 2 yields true.
        int heightUnit = ConvertUtils.byte2Int(data[2]);
        return heightUnit == 1;
    }


}
