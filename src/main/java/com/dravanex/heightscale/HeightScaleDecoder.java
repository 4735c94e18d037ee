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

    protected HeightScaleDecoder() { }

    private int storageCount;

    /**
     * 测量完身高体重是否需要等待身体成分数据，如果需要则为true
     */
    private boolean needMeasureFat;

    private final List<HeightScaleData> mStorageDataList = Collections.synchronizedList(new ArrayList<HeightScaleData>());

    /**
     * Returns a snapshot, so callers never hold or iterate the live synchronized list.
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
        // 清除存储条数
        storageCount = 0;
    }

    /**
     * 解析0x12数据
     */
    void decode0x12(byte[] data, HeightScaleDevice scaleDevice) {
        // Bytes up to index 13 are read. Shorter frames are ignored and leave the stored count and
        // the support info unchanged.
        if (data.length < 15) {
            return;
        }
        final HeightScaleSupportInfo heightScaleSupportInfo = new HeightScaleSupportInfo();
        heightScaleSupportInfo.setDeviceType(ConvertUtils.byte2Int(data[2]));
        heightScaleSupportInfo.setScaleVer(ConvertUtils.byte2Int(data[9]));
        heightScaleSupportInfo.setScaleDivision(ConvertUtils.byte2Int(data[10]));
        heightScaleSupportInfo.setBleVer(ConvertUtils.byte2Int(data[11]));
        // The frame carries the MAC at bytes 3 to 8 in reverse order, so they are reversed back
        // before formatting.
        QNLogger.logInteriorD(new String[]{"HeightScale", "Mac: " + ConvertUtils.byte2Mac(ConvertUtils.objectArrayConvertToByteArray(new Object[]{data[8], data[7], data[6], data[5], data[4], data[3]}))});
        // 打印出来
        QNLogger.logInteriorD(new String[]{"HeightScale", "DeviceType Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getDeviceType(), 1, false))});
        QNLogger.logInteriorD(new String[]{"HeightScale", "ScaleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getScaleVer(), 1, false))});
        QNLogger.logInteriorD(new String[]{"HeightScale", "BleVer Hex: " + ConvertUtils.bytes2HexString(ConvertUtils.int2Bytes(heightScaleSupportInfo.getBleVer(), 1, false))});
        QNLogger.logInteriorD(new String[]{"HeightScale", "重量分辨度: " + heightScaleSupportInfo.getWeightRatio()});
        QNLogger.logInteriorD(new String[]{"HeightScale", "是否支持斤: " + heightScaleSupportInfo.isSupportJin()});
        QNLogger.logInteriorD(new String[]{"HeightScale", "是否支持st+lb: : " + heightScaleSupportInfo.isSupportStLb()});
        QNLogger.logInteriorD(new String[]{"HeightScale", "是否支持st: : " + heightScaleSupportInfo.isSupportSt()});
        QNLogger.logInteriorD(new String[]{"HeightScale", "是否支持充电: " + heightScaleSupportInfo.isSupportCharge()});
        QNLogger.logInteriorD(new String[]{"HeightScale", "是否支持心率: " + heightScaleSupportInfo.isSupportHeart()});
        // 记录存储的条数
        // decode0x23 uses this count to decide when the stored batch is complete.
        storageCount = ConvertUtils.byte2Int(data[13]);
        QNLogger.logInteriorD(new String[]{"HeightScale", "存储数据笔数: " + storageCount});
        // 添加到设备对象中去
        scaleDevice.setHeightScaleSupportInfo(heightScaleSupportInfo);
    }

    /**
     * 实时数据解析
     */
    HeightScaleData decode0x10(byte[] data, HeightScaleDevice scaleDevice) {
        // Requires decode0x12 to have stored support info on the device first, because the weight
        // and height ratios are read from it without a null check.
        HeightScaleData heightScaleData = new HeightScaleData();
        HeightScaleSupportInfo supportInfo = scaleDevice.getHeightScaleSupportInfo();
        // A status byte outside 0x00 to 0x05 leaves the data type at the HeightScaleData default,
        // so none of the mode branches below match it.
        if (data[5] == 0x00) {
            heightScaleData.setDataType(HeightScaleDataType.REAL_TIME_WEIGHT);
        }else if (data[5] == 0x01) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_FAT_END);
        }else if (data[5] == 0x02) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_HEART_END);
        }else if (data[5] == 0x03) {
            heightScaleData.setDataType(HeightScaleDataType.REAL_TIME_HEIGHT);
        }else if (data[5] == 0x04) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_HEIGHT_END);
        }else if (data[5] == 0x05) {
            heightScaleData.setDataType(HeightScaleDataType.MEASURE_FAIL);
        }
        // 测量身高完毕
        if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
            // Only double-scale devices report byte 15, so their height-end frames must be at
            // least 16 bytes long. Every other device always clears the flag.
            if (scaleDevice.isHeightDoubleScale()) { // 如果是身高双脚模式的设备
                needMeasureFat = data[15] == 0x01;
            }else {
                needMeasureFat = false;
            }
        }

        // needMeasureFat is a field that keeps its value between frames, so a fat-end frame is
        // tagged body-fat mode only if the last height-end frame set it.
        if (needMeasureFat) {
            if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                heightScaleData.setMeasureModeType(HeightMeasureModeType.HEIGHT_BODY_FAT_MODE);
            }
        }else { // 不需要测量身体成分或测量方式无法判断的，统一指定为只有体重数据的模式
            if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                heightScaleData.setMeasureModeType(HeightMeasureModeType.HEIGHT_WEIGHT_MODE);
            }
        }

        // 体重
        double weight = ConvertUtils.twoByte2Double(data[3], data[4], supportInfo.getWeightRatio());
        //体重
        heightScaleData.setWeight(weight);

        // 时间
        // Live frames carry no timestamp, so the phone's current time is used.
        long measureTime = ConvertUtils.getCurrentSeconds();
        heightScaleData.setMeasureTime(measureTime);

        // 脚50阻抗
        int resistance50 =  ConvertUtils.twoByte2Int(data[6], data[7]);
        int resistance500 =  ConvertUtils.twoByte2Int(data[8], data[9]);
        // 阻抗修正
        resistance50 = ConvertUtils.fixResistance(resistance50);
        resistance500 = ConvertUtils.fixResistance(resistance500);

        heightScaleData.setResistance50(resistance50);
        heightScaleData.setResistance500(resistance500);

        // 心率
        // Byte 10 is read only when the device reports heart-rate support; otherwise the heart
        // rate is left unset.
        if (supportInfo.isSupportHeart()){
            int heartRate =  ConvertUtils.byte2Int(data[10]);
            heightScaleData.setHeartRate(heartRate);
        }

        double height = ConvertUtils.twoByte2Double(data[11], data[12], supportInfo.getHeightRatio());
        // 设置身高
        heightScaleData.setHeight(height);

        return heightScaleData;
    }

    /**
     * 一条存储数据结束
     * @return
     *      非null：得到存储数据结束，直接给出列表数据
     *      null：不做任何返回
     */
    List<HeightScaleData> decode0x23(byte[] data, HeightScaleDevice scaleDevice) {
        HeightScaleData heightScaleData = new HeightScaleData();
        HeightScaleSupportInfo supportInfo = scaleDevice.getHeightScaleSupportInfo();
        heightScaleData.setDataType(HeightScaleDataType.STORAGE);

        // 时间
        // Stored records carry their own timestamp in bytes 4 to 7, unlike live frames.
        long measureTime = ConvertUtils.secondBytes2Utc(data[4], data[5], data[6], data[7]);
        // 修正时间
        measureTime = ConvertUtils.fixMeasureTime(measureTime);
        heightScaleData.setMeasureTime(measureTime);

        // 体重
        double weight =  ConvertUtils.twoByte2Double(data[8], data[9], supportInfo.getWeightRatio());
        heightScaleData.setWeight(weight);

        //脚50阻抗
        int resistance50 =  ConvertUtils.twoByte2Int(data[10], data[11]);
        int resistance500 =  ConvertUtils.twoByte2Int(data[12], data[13]);
        // 阻抗修正
        resistance50 = ConvertUtils.fixResistance(resistance50);
        resistance500 = ConvertUtils.fixResistance(resistance500);

        heightScaleData.setResistance50(resistance50);
        heightScaleData.setResistance500(resistance500);

        //心率
        if (supportInfo.isSupportHeart()){
            int heartRate =  ConvertUtils.byte2Int(data[14]);
            heightScaleData.setHeartRate(heartRate);
        }

        double height =  ConvertUtils.twoByte2Double(data[15], data[16], supportInfo.getHeightRatio());
        // 设置身高
        heightScaleData.setHeight(height);

        // 测量模式类型
        // Only 0x02 in byte 17 means body-fat mode; every other value maps to height-weight mode.
        HeightMeasureModeType measureModeType = (data[17] == 0x02) ? HeightMeasureModeType.HEIGHT_BODY_FAT_MODE : HeightMeasureModeType.HEIGHT_WEIGHT_MODE;
        heightScaleData.setMeasureModeType(measureModeType);

        // The record is added before the check, so the returned list includes it. With
        // storageCount 3, the first two frames return null and the third returns all 3 records.
        // The method always returns null while storageCount is 0. The list is not cleared here, so
        // each frame after the count is reached returns the whole list again until
        // clearStorageDataList is called.
        mStorageDataList.add(heightScaleData);
        // 当存储数据的条数等于现有存储数据笔数的时候，直接返回
        if (mStorageDataList.size() >= storageCount && storageCount != 0) {
            // 返回一个拷贝的List数据
            return getStorageDataList();
        }
        return null;
    }

    /**
     * 存储读取中断
     * @return
     *      true：中断读取正常
     *      false：中断读取异常
     */
    boolean decode0x74(byte[] data) {
        // Only the value 1 in byte 2 yields true.
        return (ConvertUtils.byte2Int(data[2]) == 0x01);
    }
}
