/*
 * Turns raw scale frames into weights and results. The first frame of at least 11 bytes triggers a
 * one-time config frame written back through the callback. Frames starting with 0xCF are then
 * split by byte 9. A 0 there carries a stable weight, impedance and sometimes user data, and
 * yields a stable-weight callback plus at most one result per state change. A 1 there carries a
 * real-time weight.
 */
package com.dravanex.scale.other.lefu.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

/**
 * 数据解析类
 * 解析并回调数据到业务层
 */
public class LefuDataDecoder extends BaseDecoder implements QNDecoder {
    protected LefuBleCallback callback;
    //判重
    private byte[] lastRawData;
    private ScaleInfo scaleInfo;
    //是否同步了配置
    private boolean configSent = false;

    public LefuDataDecoder(BleScale scale, BleUser user, LefuBleCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        scaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * Copies the stored user, then overrides fields from long frames. Byte 11 becomes the scale
     * user id and byte 12 the gender (1 gives 0, else 1). Byte 13 is the height, and byte 14 is an
     * age turned into a birthday. From 19 bytes on, fat and BMI come in tenths, so raw 235 gives
     * 23.5.
     */
    private BleUser buildUser(byte[] data) {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        if (data.length > 14) {// 数据足够长时才带有用户信息
            user.setScaleUserId(data[11] + "");
            int sex = (data[12] & 0xff) == 1 ? 0 : 1;
            user.setGender(sex);
            int userHeight = (data[13] & 0xff);
            user.setHeight(userHeight);
            int age = data[14] & 0xff;
            user.setBirthday(mUser.getDateByAge(age));
            if (data.length > 18) {
                double fat = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;// 转为实际值
                user.setFat(fat);
                double bmi = ConvertUtils.bytes2Int(data[17], data[18]) * 0.1;// 转为实际值
                user.setBmi(bmi);
            }
        }
        return user;
    }

    /**
     * 配置体脂秤
     *
     * @param characteristicUuid 特征值uuid
     * @param unit               当前配置的单位
     */
    private void setScaleConfig(UUID characteristicUuid, int unit) {
        // Only byte 2 of the 11-byte frame varies: 0x01 for unit 2, and 0x00 for unit 4 or any
        // other value.
        byte[] outData = new byte[11];
        //第0位：帧头0xFD
        outData[0] = (byte) 0xFD;
        //第1位
        outData[1] = (byte) 0x00;
        //第2位：单位，单位为2时写0x01，其余写0x00
        switch (unit) {
            case 2:
                outData[2] = 0x01;
                break;
            case 4:
                outData[2] = 0x00;
                break;
            default:
                outData[2] = 0x00;
                break;
        }
        outData[3] = (byte) 0x00;
        outData[4] = (byte) 0x00;
        outData[5] = (byte) 0x00;
        outData[6] = (byte) 0x00;
        outData[7] = (byte) 0x00;
        outData[8] = (byte) 0x00;
        outData[9] = (byte) 0x00;
        //最后一位校验码,取前10位的异或校验
        int checksum = outData[0];
        // The checksum is the XOR of bytes 0 to 9, so it is 0xFD ^ 0x01 = 0xFC for unit 2 and 0xFD
        // otherwise. The int carries sign-extended bits, but the cast keeps only the low byte.
        for (int i = 1; i < 10; i++) {
            checksum = checksum ^ outData[i];
        }
        outData[10] = (byte) checksum;
        callback.onWriteScaleData(characteristicUuid, outData);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decode(UUID characteristicUuid, byte[] rawData) {
        if (rawData == null) {
            return;
        }
        decodeData(characteristicUuid, rawData);
    }

    @Override
    public void decodeData(UUID characteristicUuid, byte[] rawData) {
        if (rawData == null) {
            return;
        }
        // 乐福智能秤
        if (rawData.length < 11) {
            // Short frames stop here, before the config step, so the config frame waits for the
            // first frame of full length.
            return;
        }
        if (!configSent) {
            // 一旦设置，就不需要再设置
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            int unit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
            setScaleConfig(characteristicUuid, unit);
            // The flag is set right after the write is handed to the callback, so the config goes
            // out once per decoder whether or not the scale took it.
            configSent = true;
        }

        if (rawData[0] == (byte) 0xCF) {
            if (rawData[9] == 0x00) {
                // 判重，避免测量相同体重数据多次回调外层
                if (Arrays.toString(rawData).equals(Arrays.toString(lastRawData))) {
                    return;
                }
                // The array itself is kept, not a copy. On the first stable frame lastRawData is
                // null, which Arrays.toString renders as "null", so no frame matches it.
                lastRawData = rawData;
                // Weight is bytes 4 and 3 as a 16-bit value in hundredths, with byte 4 high. For
                // example, 0x1A and 0x10 give 0x1A10 = 6672, which is 66.72.
                double weight = (double) (((rawData[4] << 8) & 0xff00) + (rawData[3] & 0xff)) / 100;
                // Impedance is bytes 7, 6 and 5 as a 24-bit value with byte 7 highest. Zero leaves
                // has50kHz false, and the 500 value always stays 0.
                int impedance = ((rawData[7] << 16) & 0xff0000) + ((rawData[6] << 8) & 0xff00) + (rawData[5] & 0xff);
                boolean has50kHz = false;
                int resistances50 = 0;
                int resistances500 = 0;
                if (impedance > 0) {
                    resistances50 = impedance;
                    has50kHz = true;
                }
                QNLogUtils.logAndWrite("LefuDecoderImpl", "乐福秤阻抗值：resistance50=" + resistances50 + "，resistance500=" + resistances500);
                QNLogUtils.logAndWrite("LefuDecoderImpl", "weightFinal=" + weight);
                // 回调业务层
                callback.getStableWeightData(weight);

                BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistances50, resistances500, has50kHz);

                ScaleMeasuredBean bleResultData = buildBean(scaleData, buildUser(rawData));
                // Every new stable frame fires the broadcast above, but a result only goes out
                // when the state is not already 9. Later stable frames are not reported as results
                // until another state, such as the real-time 6, is set.
                if (mBleState != 9) {
                    changeMeasureState(9);
                    // 回调测量数据
                    callback.onGetData(bleResultData);
                }
            } else if (rawData[9] == 0x01) {
                double weight = (double) (((rawData[4] << 8) & 0xff00) + (rawData[3] & 0xff)) / 100;
                // Real-time frames skip the duplicate check and pass 0 as the second weight.
                changeMeasureState(6);
                // 回调实时体重
                callback.onGetRealTimeWeight(weight, 0);
            }
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID characteristicUuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }
}
