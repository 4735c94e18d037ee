/*
 * Turns frames from the height scale behind service 78B2 into callbacks, using MeasureDecoder's
 * state and data helpers. The hello frame sets the device type and the weight resolution used by
 * later frames. A measurement frame reports either a live weight or, once, a final height with its
 * weight, which is acknowledged before it is reported.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Decoder of the CP30A height scale (service 78B2, notify 8A82, write 8A83), which sends the
 * QN-HS frames: 0x12 hello ([2] device type; [10] bit 0 set: weight in 1/100 kg, else 1/10 kg)
 * and 0x10 measurement ([3..4] weight, [5] 0 live weight or 4 height measured, [11..12] height in
 * 1/10 cm). A measured height is acknowledged (0x1F) and reported both as the height result and
 * as measured data.
 */
public class HeightCP30ADecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
    private final HeightCP30ACallback callback;
    /**
     * Taken from the hello frame and echoed back in the acknowledgement.
     */
    private int deviceType;
    /**
     * Stays 100 until a hello frame of 11 or more bytes says otherwise.
     */
    private double weightRatio = 100d;

    public HeightCP30ADecoderImpl(BleScale scale, BleUser user, HeightCP30ACallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        // Shorter frames are ignored, so decodeData can always read index 2.
        if (data != null && data.length >= 3) {
            decodeData(uuid, data);
        }
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data[0] == 0x12) {
            deviceType = ConvertUtils.byte2Int(data[2]);
            if (data.length > 10) {
                weightRatio = (data[10] & 0x01) == 0x01 ? 100d : 10d;
            }
            if (mBleState == 1) {
                changeMeasureState(5);
            }
        } else if (data[0] == 0x10 && data.length > 12) {
            double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
            if (data[5] == 0) {
                changeMeasureState(6);
                callback.onGetRealTimeWeight(weight, 0);
            } else if (data[5] == 4 && mBleState != 9) {
                callback.onWriteScaleData(uuid, CmdBuilder.buildOverCmd(deviceType, 0x10));
                // Height comes in tenths: a raw value of 1705 gives 170.5.
                double height = ConvertUtils.bytes2Int(data[11], data[12]) * 0.1;
                BleScaleData scaleData = buildData(weight, new Date(), 0, 0, false);
                scaleData.setHeight(height);
                scaleData.setHeightMode(1);
                changeMeasureState(9);
                callback.onGetCP30AData(new ScaleHeightBean(height, weight));
                callback.onGetData(buildBean(scaleData, mUser), mScale);
            }
        }
    }

    /**
     * The CP30A has no Wi-Fi.
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo) {
        return false;
    }
}
