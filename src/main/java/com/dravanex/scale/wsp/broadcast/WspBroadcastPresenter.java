/*
 * Turns scale events into local broadcasts for the rest of the app. Each public method builds an
 * Intent with a fixed action, adds the device address and its own payload extras, and posts it
 * through LocalBroadcastManager with the context held by the presenter. Real-time and stored
 * measurements can first pass through recalculateBodyData, which reruns calcSpecialtyBodyData and
 * then restores chosen indicators from the scale. Stored records are not broadcast here; they go
 * to the inherited onGetStoreData. No method keeps state between calls beyond the address and
 * context given at construction.
 */
package com.dravanex.scale.wsp.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Every broadcast carries deviceAddress under EXTRA_DEVICE_ADDRESS, so receivers can tell which scale
 * sent it.
 */
public class WspBroadcastPresenter extends MeasurePresenter {

    /**
     * The deviceAddress and context fields that every send method reads are not declared in this
     * class; they are inherited from MeasurePresenter and set by this call.
     */
    public WspBroadcastPresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * Takes the user's values from calcSpecialtyBodyData but keeps the listed indicators from the
     * scale. The data object is changed in place.
     */
    private void recalculateBodyData(ScaleMeasuredBean scaleMeasuredBean) {
        // The bean must hold non-null data and user objects. The data object read here is the one
        // changed in place, so anyone holding the bean sees the new values.
        BleScaleData bleScaleData = scaleMeasuredBean.getData();
        BleUser bleUser = scaleMeasuredBean.getUser();

        //克隆一份老的数据
        BleScaleData oldData = (BleScaleData) bleScaleData.clone();

        //重新计算数据
        bleScaleData.calcSpecialtyBodyData(bleUser);

        //用老数据中的这些指标覆盖重新计算的结果
        bleScaleData.setBmi(oldData.getBmi());
        bleScaleData.setBodyAge(oldData.getBodyAge());
        bleScaleData.setBodyfat(oldData.getBodyfat());
        bleScaleData.setBodyShape(oldData.getBodyShape());
        bleScaleData.setBone(oldData.getBone());
        bleScaleData.setHeartRate(oldData.getHeartRate());
        bleScaleData.setHeartIndex(oldData.getHeartIndex());
        // Muscle, protein and water are turned into a percentage of weight. For example, a muscle
        // value of 30 with a weight of 60 gives 100 * 30 / 60 = 50.
        bleScaleData.setMuscle(100 * oldData.getMuscle() / oldData.getWeight());
        // Muscle mass is copied as the scale gave it and is not turned into a percentage, unlike
        // the muscle value just above.
        bleScaleData.setMuscleMass(oldData.getMuscleMass());
        // Protein and water divide by the clone's weight, the value from before
        // calcSpecialtyBodyData ran. For example, a protein value of 12 with a weight of 60 gives
        // 100 * 12 / 60 = 20.
        bleScaleData.setProtein(100 * oldData.getProtein() / oldData.getWeight());
        bleScaleData.setWater(100 * oldData.getWater() / oldData.getWeight());
        // Any indicator not copied in this list keeps the value that calcSpecialtyBodyData
        // produced.
        bleScaleData.setVisfat(oldData.getVisfat());

        // bleScaleData is the same object read from the bean, so this sets back the object already
        // changed above.
        scaleMeasuredBean.setData(bleScaleData);
    }

    /**
     * Steps run in a fixed order: the zero-weight filter, then the optional recalculation, then
     * one broadcast of the whole bean. The filter calls getData() first, so the bean and its data
     * must not be null.
     */
    public void sendRealTimeData(ScaleMeasuredBean scaleMeasuredBean, boolean isEightElectrode) {
        // Zero-weight readings are dropped before any recalculation, so the percentage divisions
        // never see a zero weight on this path.
        if (scaleMeasuredBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // Only eight-electrode readings are recalculated; other readings are broadcast exactly as
        // decoded.
        if (isEightElectrode) {
            recalculateBodyData(scaleMeasuredBean);
        }
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", scaleMeasuredBean);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When isEightElectrode is false, the list goes to onGetStoreData unchanged, even if it is null or
     * empty. When it is true, a null or empty list returns without calling onGetStoreData at all.
     */
    public void sendStoredData(List<ScaleMeasuredBean> scaleMeasuredBeans, boolean isEightElectrode) {
        if (isEightElectrode) {
            if (scaleMeasuredBeans == null || scaleMeasuredBeans.isEmpty()) {
                return;
            }
            List<ScaleMeasuredBean> scaleMeasuredBeanList = new ArrayList<>();
            for (ScaleMeasuredBean scaleMeasuredBean : scaleMeasuredBeans) {
                // Each bean in the list must have a non-null user, because its index is read
                // before any check.
                BleUser bleUser = scaleMeasuredBean.getUser();
                //用户序号为0xFF或不大于0时不重新计算
                if (bleUser.getUserIndex() == 0xFF || bleUser.getUserIndex() <= 0) {
                    //ignore
                } else {
                    // Users with an index of 0 or below, or exactly 255, skip recalculation. For
                    // example, index 3 is recalculated, while 0, -1 and 255 are passed on as
                    // decoded.
                    recalculateBodyData(scaleMeasuredBean);
                }
                // Every record is kept, in the original order, whether or not it was recalculated.
                scaleMeasuredBeanList.add(scaleMeasuredBean);
            }

            // The new list holds the same bean objects, some of them changed in place.
            scaleMeasuredBeans = scaleMeasuredBeanList;
        }
        // Gets either the caller's own list, on the non-eight-electrode path, or the rebuilt list
        // holding the same beans.
        super.onGetStoreData(scaleMeasuredBeans);
    }

    /**
     * Posts the registration result under its own action so that receivers can tell it apart from
     * the visit and delete results.
     */
    public void sendUserRegisterResult(UserRegisterResult scaleUserRegisterResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", scaleUserRegisterResult);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts the visit result with the device address under the visit action.
     */
    public void sendUserVisitResult(UserVisitResult userVisitResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", userVisitResult);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as a boolean extra, so receivers must read it with getBooleanExtra.
     */
    public void sendWifiConnectStatus(boolean status) {
        Intent intent = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", status);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no payload besides the device address; the action alone is the signal.
     */
    public void sendReadyReadWeight() {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts the delete result for a user-defined entry, tagged with the device address.
     */
    public void sendUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDefinedDeleteResult);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All three payload values go under separate keys, and receivers read each with the matching
     * type: a String, an int and a boolean.
     */
    public void sendSyncUserInfoComplete(String userId, int userIndex, boolean success) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        // The userIndex argument is sent under the USER_INDEX key, so receivers must read it from
        // there.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        // Receivers read success as a boolean, next to the user id and index, to learn how the
        // sync of that user ended.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", success);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A Double argument selects the Serializable overload of putExtra. A null is stored as null,
     * and a later getDoubleExtra read then returns its default.
     */
    public void sendStableWeight(Double weightKg) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weightKg);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag travels as a boolean extra under the bow-location key.
     */
    public void sendWspBowLocation(boolean isLocationSynced) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", isLocationSynced);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null serial number is stored as null in the extras, and a later getStringExtra then
     * returns null.
     */
    public void sendWspBowSn(String wspBowSn) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", wspBowSn);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Goes through send, which adds the device address before posting, so only the result flag is
     * set here.
     */
    public void sendResetResult(boolean success) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT")
                .putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", success));
    }

    /**
     * Like the reset result, only the success flag is set here and send adds the address.
     */
    public void sendIdentifyWeightResult(boolean success) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT")
                .putExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", success));
    }

    /**
     * The config result flag is posted through the same send helper as the two methods above.
     */
    public void sendUserScaleConfigResult(boolean success) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT")
                .putExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", success));
    }

    /**
     * The scale has begun a firmware update.
     */
    public void sendScaleInOta() {
        // Carries no extra of its own; send adds only the device address.
        send(new Intent("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA"));
    }

    /**
     * Callers set the action and their own extras first; this helper adds the address and posts
     * the Intent right away.
     */
    private void send(Intent intent) {
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The connection-state extra is set to 1 on every real-time weight broadcast, whatever the
     * arguments are.
     */
    public void sendRealTimeWeight(double weight, boolean isPregnantWoman, double weightLeft) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        // Both weight and weightLeft are primitive double extras, so receivers read them with
        // getDoubleExtra and a default.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN", isPregnantWoman);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }
}
