/*
 * Decodes one broadcast advertisement packet from a scale into MeasureCallback calls. Each packet
 * gives a resistance byte, a status byte holding device-type, unit and steadiness bits, and a
 * two-byte weight. A unit change is pushed to the global RealScaleInfoListener through a ScaleInfo
 * kept across packets. Unsteady packets report live weight, while steady packets are filtered per
 * MAC through static maps in ScaleBroadcastServiceManager before a full bean is built and
 * delivered. State codes 6, 7 and 9 go out through changeMeasureState as each packet is
 * classified.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class BroadcastNewDecoderImpl extends MeasureDecoder {
    public static final String TAG = "BroadcastNewDecoderImpl";
    private Context mCtx;

    /**
     * Kept across packets so the listener fires only when the unit differs from the last one
     * stored; it starts with unit 0 and the scale's category.
     */
    private ScaleInfo mScaleInfo;


    public BroadcastNewDecoderImpl(Context ctx, BleScale scale, BleUser user,
                                   MeasureCallback callback) {
        super(scale, user, callback);
        mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    /**
     * 解析广播新数据
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) return;
        // Packets shorter than 17 bytes are dropped whole, so every index read below (none past
        // 10) is in range.
        if (data.length < 16 + 1) return;

        // Masked so the byte reads unsigned (0 to 255), then scaled by 10, so a byte of 0x32 (50)
        // gives a resistance of 500.
        int rawResistance = data[7] & 0xff;
        int resistanceValue = rawResistance * 10;


        // Bit 0 of status is steadiness, bits 1 and 2 the unit and bit 3 the device type; for
        // example 0x0B (binary 1011) gives type 1, unit 1 and steady.
        int status = data[10];
        int broadCastDeviceType = (status & 0x08) >> 3;

        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);

        int unitType = ((status >> 1) & 0x03);
        // A unit field of 0 is handled exactly like unit 1.
        unitType = (unitType == 0 ? 1 : unitType);

        RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (listener != null && mScaleInfo != null) {
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType)) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                listener.onScaleInfo(mScaleInfo);
            }
        }


        boolean isSteady = (status & 0x01) == 0x01;
        double weight = decodeWeight(ConvertUtils.bytes2Int(data[5], data[6]), 100.0);

        // Sent before the steady and unsteady split, so a steady packet with resistance reports
        // state 7 and then state 9.
        if (resistanceValue > 0) {
            changeMeasureState(7);
        }

        if (isSteady) {

            int serialNumber = ConvertUtils.byte2Int(data[4]);

            // Missing entries become -1 for both caches, so the first steady packet from a MAC
            // passes the check below, since the current time in seconds minus -1 is far above 10.
            Integer measureCountCache = ScaleBroadcastServiceManager.measureCountMap.get(
                    mScale.getMac());
            if (null == measureCountCache) {
                measureCountCache = -1;
            }
            Long lastMeasureTimeCache =
                    ScaleBroadcastServiceManager.lastMeasureTimeMap.get(mScale.getMac());
            if (null == lastMeasureTimeCache) {
                lastMeasureTimeCache = (long) -1;
            }
            Date nowDate = Calendar.getInstance().getTime();

            // 同一序号的数据在10秒内只上报一次
            if (measureCountCache != serialNumber || (nowDate.getTime() / 1000) - lastMeasureTimeCache > 10) {
                ScaleBroadcastServiceManager.measureCountMap.put(mScale.getMac(), serialNumber);
                ScaleBroadcastServiceManager.lastMeasureTimeMap.put(mScale.getMac(),
                        nowDate.getTime() / 1000);
            } else {
                return;
            }

            ScaleMeasuredBean bean = buildBean(
                    buildData(weight, nowDate, resistanceValue, 0, false),
                    mUser
            );


            StringBuilder logInfo = new StringBuilder();

            logInfo.append("isSteady: ").append(isSteady).append(" ").append("weight: ").append(weight).append(" ")
                    .append("resistanceValue: ").append(resistanceValue).append(" ").append("unitType: ")
                    .append(unitType).append(" ").append("serialNumber: ").append(serialNumber);

            QNBroadcastLogger.innerD(logInfo.toString());

            // The callback sees the stable weight with lb precision 0 first, then the full bean
            // with the scale, then state 9.
            mCallback.getStableWeightData(weight, 0);
            mCallback.onGetData(bean, mScale);
            changeMeasureState(9);

        } else {
            // Unsteady packets report only the live weight with 0 in the lb slot, followed by
            // state 6. No bean is built and the per-MAC caches are left alone.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(6);

            StringBuilder logInfo = new StringBuilder();

            logInfo.append("isSteady: ").append(isSteady).append(" ").append("weight: ").append(weight).append(" ")
                    .append("unitType: ").append(unitType);


            QNBroadcastLogger.innerD(logInfo.toString());
        }
    }

    @Override
    public void doOnDestroy() {

    }
}
