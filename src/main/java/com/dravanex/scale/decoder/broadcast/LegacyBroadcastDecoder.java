/*
 * Decodes an older broadcast scale's advertising record by reading fixed byte offsets directly,
 * without BaseBroadcastData. Byte 10 packs the stable, unit and device-type bits. Bytes 5 and 6
 * hold the weight and byte 7 the impedance. Byte 4 is a sequence that lets each steady reading be
 * delivered once.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class LegacyBroadcastDecoder extends BaseDecoder {
  private int lastSequence;
  private ScaleInfo scaleInfo;

  public LegacyBroadcastDecoder(Context context, BleScale mBleScale, BleUser mBleUser,
      MeasureCallback mMeasureCallback) {
    super(mBleScale, mBleUser, mMeasureCallback);
    scaleInfo = new ScaleInfo();
    scaleInfo.setScaleUnit(0);
    scaleInfo.setScaleCategory(mBleScale.getScaleCategory());
    // Below every sequence byte, so the first stable packet is delivered whatever its sequence.
    lastSequence = Integer.MIN_VALUE;
  }

  @Override public void decodeData(UUID uuid, byte[] scanRecord) {
    if (scanRecord == null) return;

    // Records shorter than 17 bytes are ignored; every offset read below lies within that length.
    if (scanRecord.length < 17) return;
    // The unsigned byte is multiplied by 10, so a byte of 0x2D (45) gives 450.
    int impedance = (int) (scanRecord[7] & 0xff) * 10;

    int targetDevice = (scanRecord[10] & 0x08) >> 3;

    scaleInfo.setBroadCastDeviceType(targetDevice);

    // Bits 1 and 2 of byte 10: a byte of 0x05 gives (5 >> 1) & 3 = 2, and a value of 0 is treated
    // as 1.
    int unitType = scanRecord[10] >> 1 & 0x03;
    if (unitType == 0) {
      unitType = 1;
    }
    RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
    if (infoListener != null && scaleInfo != null) {
      boolean isChangeUnit = scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType);
      if (isChangeUnit) {
        scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
        infoListener.onScaleInfo(scaleInfo);
      }
    }

    boolean isStabilized = false;
    if ((scanRecord[10] & 0x01) == 0x01) {
      isStabilized = true;
    }

    double weight = decodeWeight(ConvertUtils.bytes2Int(scanRecord[5], scanRecord[6]), 100);//精度到两位小数
    // Any impedance sets state 7, on unsteady packets too.
    if (impedance > 0) {
      changeMeasureState(7);
    }
    if (isStabilized) {
      // A record is built for each steady packet but delivered only when byte 4 differs from the
      // previous steady packet's. Unsteady packets leave lastSequence unchanged.
      ScaleMeasuredBean scaleMeasuredBean =
          buildBean(buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false), mUser);
      if (lastSequence != scanRecord[4]) {
        mCallback.onGetData(scaleMeasuredBean);
        changeMeasureState(9);
      }
      lastSequence = scanRecord[4];
    } else {
      mCallback.onGetRealTimeWeight(weight, 0);
      changeMeasureState(6);
    }
  }
}
