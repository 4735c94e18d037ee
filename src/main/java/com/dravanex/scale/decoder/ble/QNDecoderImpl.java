/*
 * decode sends battery values to onGetBatteryInfo and every other frame to decodeData, which picks
 * a handler by opcode. The hello sets the state shared by the later frames: scaleType, which goes
 * into every outgoing frame, the weight ratio, the heart-rate flag and the stored count. It then
 * answers with user, time and record requests. Weight frames move the state from 6 through 8 to 9
 * and deliver one measurement. The manager then computes levels and calls sendFatAndBmiLevel.
 * Stored records pile up until the last one and are delivered together. Frames handled before a
 * hello use type 0 and ratio 10.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Decoder of the ordinary QN Bluetooth scale (category 100). Frames from the scale start with
 * the opcode, the length and the scale type; the last byte is a checksum. Multi-byte values are
 * big-endian unless said otherwise.
 * <ul>
 * <li>0x12 hello (14 bytes or more): [9] scale version, [10] bit 0 weight in 1/100 kg (else
 * 1/10), bit 4 battery level to read, bit 5 heart-rate scale, [11] Bluetooth version, [13] number
 * of stored records. Answered with 0x13 (unit, user height, age, gender flag), 0x20 (time in
 * seconds, little-endian) and, with stored records, 0x22 (send them).</li>
 * <li>0x10 weight (11 bytes or more): [3..4] weight, [5] 0 live, 1 stable with the impedances
 * [6..7] at 50 kHz and [8..9] at 500 kHz (60000 or more: none), 2 the heart rate [10] that a
 * heart-rate scale measures after the stable weight. The measurement is done at 1 (at 2 on a
 * heart-rate scale) and answered with 0x1F 0x10 and the body fat and BMI levels.</li>
 * <li>0x23 stored record (15 bytes or more): [3] record number from 1, [4..7] time in seconds,
 * little-endian, [8..9] weight, [10..11] and [12..13] impedances, [14] heart rate. The records
 * go out together with the last one.</li>
 * <li>0x25 answer to 0x24 (fat measurement off 1, on 0): [3] 1 success.</li>
 * </ul>
 * The battery characteristic gives the level in percent; it is read 100 ms after the hello.
 */
public class QNDecoderImpl extends BaseDecoder implements QNDecoder {
    private static final String TAG = "QNDecoderImpl";
    protected QNDecoderCallback callback;
    /**
     * Copied from byte 2 of the hello and put into every outgoing frame; it stays 0 until the
     * hello arrives.
     */
    private int scaleType;
    /**
     * The default reads weights in 1/10 kg until a hello says 1/100.
     */
    private double weightRatio = 10;
    private boolean heartRateScale;
    /**
     * The number of stored records announced by the hello. The batch goes out when a record number
     * reaches it.
     */
    private int storedCount;
    /**
     * Makes the move to state 5 happen once per decoder, even if the scale repeats its hello.
     */
    private boolean started;
    /**
     * Impedances from the latest stable frame, kept for the heart-rate frame that finishes the
     * measurement later.
     */
    private int resistance50, resistance500;
    /**
     * Replaced with a new list after each delivery rather than cleared, so the list handed to
     * onGetStoreData is left as it was.
     */
    private ArrayList<ScaleMeasuredBean> storedBeans = new ArrayList<>();

    public QNDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        // Guards the data[0] reads on both paths below.
        if (data == null || data.length == 0) return;
        if (BleConst.UUID_BATTERY_INFO_READER.equals(uuid)) {
            // The battery byte is read unsigned: 0x64 gives 100.
            callback.onGetBatteryInfo(data[0] & 0xFF);
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        // Unknown opcodes, and frames shorter than a handler's minimum, are ignored. Each minimum
        // covers at least the highest byte its handler reads.
        switch (data[0]) {
            case 0x12:
                if (data.length >= 14) onHello(uuid, data);
                break;
            case 0x10:
                if (data.length >= 11) onWeight(uuid, data);
                break;
            case 0x23:
                if (data.length >= 15) onStoredRecord(data);
                break;
            case 0x25:
                if (data.length >= 5) callback.onSetMeasureFatResult(data[3] == 1);
                break;
        }
    }

    @Override
    public boolean setMeasureFat(boolean closeFat) {
        // closeFat true sends 1. Returning true means only that the command went out; the scale's
        // answer comes back as 0x25.
        callback.onWriteScaleData(null, CommandPacketBuilder.buildCommand(0x24, scaleType, new int[]{closeFat ? 1 : 0}));
        return true;
    }

    private void onHello(UUID uuid, byte[] data) {
        scaleType = ConvertUtils.byte2Int(data[2]);
        scaleVersion = ConvertUtils.byte2Int(data[9]);
        bleVersion = ConvertUtils.byte2Int(data[11]);
        // Bit 0 of byte 10 picks the divisor: 0x11 gives 100 and 0x10 gives 10.
        weightRatio = (data[10] & 0x01) == 0x01 ? 100 : 10;
        heartRateScale = ConvertUtils.getBit(data[10], 5) == 1;
        storedCount = ConvertUtils.byte2Int(data[13]);
        // This happens only from state 1, so a hello repeated after measuring has begun leaves the
        // state alone.
        if (!started && mBleState == 1) {
            started = true;
            changeMeasureState(5);
        }
        // The unit is read once and used for both the ScaleInfo report and the 0x13 answer, so the
        // two always agree.
        int unit = ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit();
        RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (listener != null) {
            ScaleInfo scaleInfo = new ScaleInfo();
            scaleInfo.setMac(mScale.getMac());
            scaleInfo.setScaleCategory(mScale.getScaleCategory());
            scaleInfo.setScaleUnit(unit);
            scaleInfo.setScaleVersion(scaleVersion);
            scaleInfo.setBleVersion(bleVersion);
            listener.onScaleInfo(scaleInfo);
        }
        callback.isHeartRateScale(heartRateScale);
        callback.getScaleInfo(scaleVersion, bleVersion);
        // Bit 4 of byte 10: set means the battery characteristic is read; clear reports -1 right
        // away.
        if (ConvertUtils.getBit(data[10], 4) == 1) {
            // Read a little later, after the answers below have gone out.
            mHandler.postDelayed(() -> callback.readBattery(BleConst.UUID_BATTERY_INFO_READER), 100);
        } else {
            callback.onGetBatteryInfo(-1);
        }
        // Parameters in order are unit, height, age and gender flag. CommandPacketBuilder cuts
        // each to one byte.
        callback.onWriteScaleData(uuid, CommandPacketBuilder.buildCommand(0x13, scaleType,
                new int[]{unit, mUser.getHeight(), mUser.calcAge(), mUser.getGender() == 1 ? 0 : 1}));
        // Phone time in seconds, sent little-endian: 0x01020304 goes out as 04, 03, 02, 01.
        long seconds = System.currentTimeMillis() / 1000;
        int[] time = new int[4];
        for (int i = 0; i < time.length; i++) {
            time[i] = (int) (seconds >> (i * 8)) & 0xFF;
        }
        callback.onWriteScaleData(uuid, CommandPacketBuilder.buildCommand(0x20, scaleType, time));
        // Records are requested only when the hello announces some; they then arrive as 0x23
        // frames.
        if (storedCount > 0) {
            callback.onWriteScaleData(uuid, CommandPacketBuilder.buildCommand(0x22, scaleType));
        }
    }

    private void onWeight(UUID uuid, byte[] data) {
        // Bytes 3..4 divided by the ratio: 0x1C 0x3E is 7230, which gives 72.3 kg at ratio 100.
        double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
        switch (data[5]) {
            case 0:
                // Every live frame sets state 6. This is also what takes a finished decoder out of
                // 9, so the next weighing can be delivered.
                changeMeasureState(6);
                callback.onGetRealTimeWeight(weight, 0);
                break;
            case 1:
                // Stored before either ending path, so the measurement uses them whether it
                // finishes now or on the status-2 frame.
                resistance50 = resistance(data[6], data[7]);
                resistance500 = resistance(data[8], data[9]);
                callback.getStableWeightData(weight);
                // A heart-rate scale is told to go on (0x1F with 0x10) and finishes on the
                // status-2 frame instead.
                if (heartRateScale) {
                    changeMeasureState(8);
                    callback.onWriteScaleData(uuid, CommandPacketBuilder.buildHeartRateCommand(scaleType, 0x10));
                } else {
                    onMeasured(uuid, weight, 0);
                }
                break;
            case 2:
                // The heart rate is read unsigned, 0 to 255. Impedances come from the earlier
                // status-1 frame, or are 0 if none came.
                onMeasured(uuid, weight, data[10] & 0xFF);
                break;
        }
    }

    /**
     * Delivers the measurement once, then asks for its levels to be shown on the scale.
     */
    private void onMeasured(UUID uuid, double weight, int heartRate) {
        // State 9 marks the measurement as done: repeated stable or heart-rate frames are dropped
        // until a live frame sets 6.
        if (mBleState == 9) return;
        BleScaleData data = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500,
                resistance50 > 0);
        data.setHeartRate(heartRate);
        // The state changes before the callbacks run, so a frame handled during them already
        // counts as done.
        changeMeasureState(9);
        // The level bean is built on data.clone() and not on the delivered object, so the two
        // beans hold separate data objects.
        ScaleMeasuredBean levelBean = buildBean((BleScaleData) data.clone(), mUser);
        callback.onGetData(buildBean(data, mUser));
        callback.onNeedSetFatAndBmiLevel(uuid, levelBean);
    }

    private void onStoredRecord(byte[] data) {
        // Seconds read little-endian, with the top byte widened through 0xFFL so values past
        // 0x7FFFFFFF stay positive. [4] = 0x10 with the rest 0 gives 16.
        long seconds = ((data[7] & 0xFFL) << 24) | ((data[6] & 0xFF) << 16) | ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
        double weight = decodeWeight(ConvertUtils.bytes2Int(data[8], data[9]), weightRatio);
        // The record's time comes from the scale, not the phone; the ratio is the one the latest
        // hello set.
        BleScaleData record = buildData(weight, new Date(seconds * 1000), resistance(data[10], data[11]),
                resistance(data[12], data[13]), false);
        record.setHeartRate(data[14] & 0xFF);
        storedBeans.add(buildBean(record, mUser));
        QNLogUtils.log(TAG, "stored record " + (data[3] & 0xFF) + "/" + storedCount);
        // With 3 records announced, records 1 and 2 only pile up, and record 3 sends all three.
        if ((data[3] & 0xFF) >= storedCount) {
            callback.onGetStoreData(storedBeans);
            storedBeans = new ArrayList<>();
        }
    }

    private static int resistance(byte high, byte low) {
        int value = ConvertUtils.bytes2Int(high, low);
        // 60000 and above means no impedance and becomes 0: 0xEA60 gives 0, and 0x01F4 gives 500.
        return value >= 60000 ? 0 : value;
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyFat, int fatLevel, double bmi, int bmiLevel) {
        // Both values go out in tenths over two bytes, high first: body fat 23.46 becomes 235
        // (0x00, 0xEB) and BMI 22.1 becomes 221.
        int fatValue = (int) Math.round(bodyFat * 10);
        int bmiValue = (int) Math.round(bmi * 10);
        // The leading 0x10 ties this frame to the weight opcode, the same code the heart-rate step
        // sends.
        callback.onWriteScaleData(uuid, CommandPacketBuilder.buildCommand(0x1F, scaleType, new int[]{0x10,
                fatValue >> 8, fatValue & 0xFF, fatLevel, bmiValue >> 8, bmiValue & 0xFF, bmiLevel}));
    }
}
