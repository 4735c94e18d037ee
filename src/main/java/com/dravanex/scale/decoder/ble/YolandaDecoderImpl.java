/*
 * Runs a connected scale's measurement session over BLE notifications. decodeData dispatches on
 * the first byte of each packet and answers through callback.onWriteScaleData. A 0x12 packet
 * records the scale type and sends the user profile and unit as command 0x13. 0x10 packets carry
 * live weight, a finished reading with resistance, and the final record, and a 0x14 packet is
 * echoed back. scaleType, the stored resistance values and the measure state carry over between
 * packets, so until a 0x12 packet arrives, outgoing commands carry scale type 0.
 */
package com.dravanex.scale.decoder.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class YolandaDecoderImpl extends BaseDecoder implements QNDecoder {
    private static final String TAG = "YolandaDecoderImpl";
    protected QNDecoderCallback callback;
    /**
     * Passed to decodeWeight together with the two raw weight bytes of every 0x10 packet.
     */
    private double weightRatio = 10;
    /**
     * Read from byte 2 of each 0x12 packet and stamped into every command this class builds; it
     * stays 0 until the first such packet.
     */
    private int scaleType;
    /**
     * Only ever set to true in this class, once a finished reading reports a resistance above 0;
     * it is then passed on to the final record.
     */
    private boolean hasMeasuredResistance = false;
    /**
     * Both take the same two-byte resistance from the finished reading, and the final record reads
     * them back.
     */
    private int resistance50, resistance500;
    private ScaleInfo mScaleInfo;
    /**
     * Guards the move to state 5 so that it happens at most once per decoder.
     */
    private boolean hasSendStartMeasure;

    public YolandaDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;

        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * Sends command 0x13 with height, age, a gender flag (0 when getGender() is 1, else 1) and a
     * unit code. A unit of 2 or 8 becomes 2 and any other value becomes 1, so unit 8 is sent as 2
     * and unit 4 as 1.
     */
    private void setScaleConfig(UUID uuid, int unit) {
        int qnUnit = 1;
        switch (unit) {
            case 2:
                qnUnit = 2;
                break;
            case 8:
                qnUnit = 2;
                break;
        }

        int commandId = 0x13;
        int[] params = new int[4];
        params[0] = mUser.getHeight();
        params[1] = mUser.calcAge();
        params[2] = mUser.getGender() == 1 ? 0 : 1;
        params[3] = qnUnit;
        byte[] command = CommandPacketBuilder.buildCommand(commandId, scaleType, params);
        callback.onWriteScaleData(uuid, command);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] data) {
        // Null packets are dropped here and again in decodeData, so both entry points accept null.
        if (data == null) return;
        decodeData(uuid, data);
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyFat, int fatLevel, double bmi, int bmiLevel) {
        // Both values are scaled by 10, truncated, then split into a high and a low byte. A body
        // fat of 30.0 gives 300, sent as 1 and 44; a BMI of 22.5 gives 225, sent as 0 and 225.
        int fatValue = (int) (bodyFat * 10);
        int bmiValue = (int) (bmi * 10);
        int type = scaleType;
        // The first parameter repeats opcode 0x10 inside a 0x1f command.
        int ackedOpcode = 0x10;
        int[] params = new int[7];
        params[0] = ackedOpcode;
        params[1] = fatValue >> 8;
        params[2] = fatValue & 0x000000ff;
        params[3] = fatLevel;
        params[4] = bmiValue >> 8;
        params[5] = bmiValue & 0x000000ff;
        params[6] = bmiLevel;
        byte[] command = CommandPacketBuilder.buildCommand(0x1f, type, params);
        callback.onWriteScaleData(uuid, command);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) return;
        // Masking keeps the opcode in 0..255, so the hex cases also match bytes above 0x7f.
        int opcode = data[0] & 0xff;
        byte[] command;
        switch (opcode) {
            case 0x12:
                // The type is taken before the length check, so a 0x12 packet shorter than 10
                // bytes still updates it.
                scaleType = ConvertUtils.byte2Int(data[2]);
                if (data.length < 10) break;
                // The state moves to 5 only on the first full 0x12 packet that arrives while the
                // state is 1.
                if (!hasSendStartMeasure && mBleState == 1)  {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }
                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                int unit = 1;
                // A missing config falls back to unit 1, which setScaleConfig sends as 1.
                if (config != null) unit = config.getScaleUnit();
                setScaleConfig(uuid, unit);
                break;
            case 0x10:
                //实时体重
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
                byte measureFlag = data[5];
                //测量标志：0测量中，1测量完成，2测量数据
                if (measureFlag == 0x00) {
                    //称重中
                    changeMeasureState(6);
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (measureFlag == 0x01) {
                    //测量完毕
                    command = CommandPacketBuilder.buildCommand(0x10, scaleType);
                    callback.onWriteScaleData(uuid, command);
                    int resis = ConvertUtils.bytes2Int(data[6], data[7]);
                    resistance50 = resis;
                    resistance500 = resis;
                    // A zero resistance leaves the flag as it was.
                    if (resis > 0) hasMeasuredResistance = true;
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance + ",阻抗值为：" + resistance50);
                    command = CommandPacketBuilder.buildCommand(0x11, scaleType, mUser);
                    callback.onWriteScaleData(uuid, command);
                    callback.getStableWeightData(weight);
                } else if (measureFlag == 0x02) {
                    //测量数据
                    command = CommandPacketBuilder.buildCommand(0x10, scaleType);
                    callback.onWriteScaleData(uuid, command);
                    ScaleMeasuredBean measuredBean = buildBean(buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance), mUser);
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(measuredBean);
                    }
                }
                break;
            case 0x14:
                //应答
                command = CommandPacketBuilder.buildCommand(0x14, scaleType);
                callback.onWriteScaleData(uuid, command);
                break;
        }
    }
}
