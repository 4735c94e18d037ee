/*
 * Decodes advertising packets from a broadcast body scale into live weight and finished records
 * for the MeasureCallback. Each packet is parsed by BaseBroadcastData, and its versions and unit
 * are copied into scaleInfo. On API 21 and up, the phone advertises the configured unit back to
 * the scale on every packet. Steady packets are delivered once per measure code; all other packets
 * go out as real-time weight.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastWeightDecoder extends BaseDecoder implements AdvertiseStatusCallback { //广播体脂秤解码
  /**
   * Measure code of the last delivered steady packet. Unsteady packets leave it unchanged, so the
   * same code seen again after unsteady packets is still dropped.
   */
  private int lastMeasureCode;
  private Context context;
  private ScaleInfo scaleInfo;

  public BroadcastWeightDecoder(Context context, BleScale mBleScale, BleUser mBleUser,
      MeasureCallback mMeasureCallback) {
    super(mBleScale, mBleUser, mMeasureCallback);
    this.context = context;

    scaleInfo = new ScaleInfo();
    scaleInfo.setScaleCategory(mBleScale.getScaleCategory());
    // No code yet, so the first steady packet is delivered even with code 0.
    lastMeasureCode = -1;
  }

  @Override public void decodeData(UUID uuid, byte[] scanRecord) {
    // When parsing with 121 yields null, the packet is skipped before any state changes.
    BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecord, 121);
    if (baseBroadcastData == null) {
      return;
    }

    boolean isStabilized = baseBroadcastData.isSteady();
    int unitType = baseBroadcastData.getUnitType();
    bleVersion = baseBroadcastData.getBleVersion();
    scaleInfo.setBleVersion(bleVersion);
    scaleVersion = baseBroadcastData.getScaleVersion();
    scaleInfo.setScaleVersion(scaleVersion);

    RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
    // The listener hears only unit changes, compared after mapping the broadcast unit to the BLE
    // form.
    if (infoListener != null && scaleInfo != null) {
      boolean isChangeUnit = scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType);
      if (isChangeUnit) {
        scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
        infoListener.onScaleInfo(scaleInfo);
      }
    }
    // Advertising is repeated on every packet, sending this scale's MAC and model with the
    // configured unit converted to broadcast form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
      int scaleUnit = UnitTransform.bleToBroadcast(config.getScaleUnit());
      QNAdvertiseManager.getInstance(this).advertise(context, mScale.getMac(), mScale.getModelId(), scaleUnit);
    }

    double weight = baseBroadcastData.getWeight();
    if (isStabilized) {
      int measureCode = baseBroadcastData.getMeasureCode();
      // Example: steady codes 3, 3, 4 deliver the first 3, drop the second and deliver 4.
      if (lastMeasureCode == measureCode) {
        return;
      }
      lastMeasureCode = measureCode;

      int impedance = baseBroadcastData.getResistanceValue();
      // State 7 is set before delivery only when the packet carries impedance. The record passes
      // that impedance as the first resistance, with 0 and false for the rest.
      if (impedance > 0) {
        changeMeasureState(7);
      }
      ScaleMeasuredBean scaleMeasuredBean =
          buildBean(buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false), mUser);
      mCallback.onGetData(scaleMeasuredBean);
      // Here the record is delivered before state 9 is set.
      changeMeasureState(9);
    } else {
      mCallback.onGetRealTimeWeight(weight, 0);
      changeMeasureState(6);
    }
  }

  /**
   * Advertising results are not acted on by this decoder.
   */
  @Override public void onStartSuccess() {

  }

  @Override public void onStartFailure() {

  }
}
