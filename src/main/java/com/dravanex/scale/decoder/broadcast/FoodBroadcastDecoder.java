/*
 * Decodes food-scale advertising packets and forwards every parsed reading, steady or not, to the
 * FoodMeasureCallback. Each packet also updates the one-to-one flag and the unit in scaleInfo, and
 * the info listener is notified only when the unit changes. No binding check, advertising or
 * de-duplication is done here.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;

import java.util.UUID;

public class FoodBroadcastDecoder extends FoodDecoder {
  private ScaleInfo scaleInfo;

  private FoodMeasureCallback foodCallback;

  public FoodBroadcastDecoder(Context context, BleScale mBleScale, BleUser mBleUser, FoodMeasureCallback mMeasureCallback) {
    super(mBleScale, mBleUser, mMeasureCallback);
    scaleInfo = new ScaleInfo();
    scaleInfo.setScaleCategory(mBleScale.getScaleCategory());

    this.foodCallback = mMeasureCallback;
  }

  @Override
  public void decodeBroadcast(byte[] scanRecord, ScanResult result) {
    // A null parse result, with 123 as the second argument, drops the packet.
    BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecord, 123);
    if (baseBroadcastData == null) {
      return;
    }

    // Bit 4 of byte 10, read as (byte >> 4) & 1, is stored as the device type.
    int oneToOneDevice = scanRecord[10] >> 4 & 0x01;

    scaleInfo.setBroadCastDeviceType(oneToOneDevice);

    int unitType = baseBroadcastData.getUnitType();
    RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
    if (infoListener != null && scaleInfo != null) {
      // Units are compared as sent, with no conversion.
      boolean isChangeUnit = scaleInfo.getScaleUnit() != unitType;
      if (isChangeUnit) {
        scaleInfo.setScaleUnit(unitType);
        infoListener.onScaleInfo(scaleInfo);
      }
    }

    scaleVersion = baseBroadcastData.getScaleVersion();

    double weight = baseBroadcastData.getWeight();
    boolean isPeel = baseBroadcastData.isPeel();
    boolean isNegative = baseBroadcastData.isNegative();
    boolean overload = baseBroadcastData.isOverload();
    boolean stable = baseBroadcastData.isSteady();
    // Called for every parsed packet, so callers get repeats and unsteady readings alike and use
    // the stable flag to tell them apart.
    foodCallback.getFoodScaleData(isPeel, isNegative, overload, weight, scaleVersion, stable, result);
  }

  /**
   * Only decodeBroadcast handles input.
   */
  @Override public void decodeData(UUID uuid, byte[] data) {

  }

}
