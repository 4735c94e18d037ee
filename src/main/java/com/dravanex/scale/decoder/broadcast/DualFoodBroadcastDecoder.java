/*
 * Decodes food-scale advertising packets and passes weights to the FoodMeasureCallback. In
 * one-to-one mode it first decides whether the scale is bound to this phone. The scale reports an
 * app MAC, which is compared with the last three octets of the phone's MAC in reverse order. A
 * match or "FFFFFF" reports a connect; any other value stops advertising and reports a disconnect.
 * A static main-thread handler, shared by every instance, runs resetAdvertiseTask, and in
 * one-to-one mode the phone keeps advertising the configured unit.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.MacUtils;

import java.util.Arrays;
import java.util.UUID;

public class DualFoodBroadcastDecoder extends FoodDecoder implements AdvertiseStatusCallback {
  private ScaleInfo scaleInfo;
  private Context context;
  /**
   * Static, so all instances share one handler and one queue of posted tasks on the main thread.
   */
  private static Handler handler = new Handler(Looper.getMainLooper());
  private FoodMeasureCallback foodCallback;
  /**
   * Set to true by every packet that passes the binding checks; only such a packet reaches the
   * weight callback.
   */
  private boolean connected = false;
  private boolean oneToOneMode;
  private DeviceStateListener deviceListener;

  /**
   * Posted in one-to-one mode, this task reschedules itself every 3 seconds. Only the removal when
   * the scale reports this phone's MAC stops it.
   */
  private Runnable resetAdvertiseTask = new Runnable() {
    @Override public void run() {
      QNAdvertiseManager.getInstance(DualFoodBroadcastDecoder.this).setResetAdvertise(true);
      handler.postDelayed(this, 3 * 1000);
    }
  };

  public DualFoodBroadcastDecoder(Context context, BleScale mBleScale, BleUser mBleUser, Boolean oneToOneMode,
      FoodMeasureCallback mMeasureCallback, DeviceStateListener deviceListener) {
    super(mBleScale, mBleUser, mMeasureCallback);
    this.context = context;
    scaleInfo = new ScaleInfo();
    scaleInfo.setScaleCategory(mBleScale.getScaleCategory());

    this.foodCallback = mMeasureCallback;
    this.oneToOneMode = oneToOneMode;
    this.deviceListener = deviceListener;
    if (oneToOneMode) {
      // A decoder is built for every packet, so only the newest one keeps the task running.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(resetAdvertiseTask, 3 * 1000);
    }
  }

  @Override public void decodeBroadcast(byte[] scanRecord, ScanResult result) {
    BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecord, 125);
    if (baseBroadcastData == null) {
      return;
    }

    // Bit 4 of byte 10 flags a one-to-one device, read as (b >> 4) & 1 because >> binds tighter
    // than &; a byte of 0x1A gives 1.
    int oneToOneDevice = scanRecord[10] >> 4 & 0x01;

    scaleInfo.setBroadCastDeviceType(oneToOneDevice);

    int unitType = baseBroadcastData.getUnitType();
    RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
    if (infoListener != null && scaleInfo != null) {
      // The unit is compared and stored as sent, with no conversion.
      boolean isChangeUnit = scaleInfo.getScaleUnit() != unitType;
      if (isChangeUnit) {
        scaleInfo.setScaleUnit(unitType);
        infoListener.onScaleInfo(scaleInfo);
      }
    }
    String phoneMac = MacUtils.getMacFromHardware();
    // Needs at least six colon-separated parts; with octets p0 to p5, the match string is p5 + p4
    // + p3.
    String[] splitArr = phoneMac.split(":");
    String matchMac = splitArr[5] + splitArr[4] + splitArr[3];

    QNLogUtils.logAndWrite("BroadcastFoodietDoubleDecoderImpl",
        "scaleMac=" + baseBroadcastData.getAppMac() + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(splitArr));

    if (oneToOneMode) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (BleUtils.isSupportAdvertiser(context)) {
          // A match or "FFFFFF" connects. The next check sends every other value to a stop and an
          // early return, so the weight callback is not reached.
          if (baseBroadcastData.getAppMac().equals(matchMac) || baseBroadcastData.getAppMac().equals("FFFFFF")) {
            deviceListener.onDeviceConnected();
            connected = true;
            QNLogUtils.logAndWrite("一对一厨房秤已连接");
          }
          if (!baseBroadcastData.getAppMac().equals("FFFFFF") && !baseBroadcastData.getAppMac().equals(matchMac)) {
            stopAdvertise();
            QNLogUtils.logAndWrite("一对一厨房秤已被其他设备连接");
            deviceListener.onDeviceDisconnected();
            return;
          }
        } else {
          // Without advertiser support, or below API 21, the binding cannot be checked, and the
          // scale counts as connected on every packet.
          deviceListener.onDeviceConnected();
          connected = true;
          QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一厨房秤直接连接");
        }
      } else {
        deviceListener.onDeviceConnected();
        connected = true;
        QNLogUtils.logAndWrite("低于5.0的Android系统一对一厨房秤直接连接");
      }

      // A "FFFFFF" app MAC connects but leaves the reset task posting.
      if (baseBroadcastData.getAppMac().equals(matchMac)) {
        handler.removeCallbacks(resetAdvertiseTask);
      }
    } else {
      deviceListener.onDeviceConnected();
      connected = true;
    }
    double weight = baseBroadcastData.getWeight();
    boolean isPeel = baseBroadcastData.isPeel();
    boolean isNegative = baseBroadcastData.isNegative();
    boolean overload = baseBroadcastData.isOverload();
    boolean stable = baseBroadcastData.isSteady();
    scaleVersion = baseBroadcastData.getScaleVersion();

    // Advertising repeats on every one-to-one packet, with the configured unit passed as stored.
    if (oneToOneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
      QNAdvertiseManager.getInstance(this)
          .advertiseFoodiet(context, mScale.getMac(), mScale.getModelId(), config.getScaleUnit());
    }

    if (!connected) {
      return;
    }

    foodCallback.getFoodScaleData(isPeel, isNegative, overload, weight, scaleVersion, stable, result);
  }

  /**
   * Packets arrive through decodeBroadcast; this entry point ignores its input.
   */
  @Override public void decodeData(UUID uuid, byte[] data) {

  }

  /**
   * Returns false without stopping anything below API 21; otherwise it returns the manager's
   * result.
   */
  public boolean stopAdvertise() {
    boolean stopAdvertise = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      stopAdvertise = QNAdvertiseManager.getInstance(this).stop(context);
      QNLogUtils.log("BroadcastFoodietDoubleDecoderImpl", "stopAdvertise:" + stopAdvertise);
    }
    return stopAdvertise;
  }

  @Override public void onStartSuccess() {

  }

  /**
   * A failed advertising start is followed by a stop.
   */
  @Override public void onStartFailure() {
    stopAdvertise();
  }
}
