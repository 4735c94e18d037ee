/*
 * Turns measurement callbacks for one device into local broadcasts, each with its own action
 * string and extras, sent through LocalBroadcastManager to receivers in the same process. Most
 * methods tag the intent with the device address. Data-bearing ones drop beans whose weight is 0,
 * and most onGetData overloads pass the bean through generate() before sending. Two pairs of
 * fields hold the same address and context: methods taking a BleScale read mDeviceAddress and
 * mCtx, while the older overloads at the end read deviceAddress and context.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {
    protected String mDeviceAddress;
    protected Context mCtx;
    // The same address and context under the names that the older methods below and the WSP
    // presenter use.
    protected String deviceAddress;
    protected Context context;

    public MeasurePresenter(String deviceAddress, Context ctx) {
        mDeviceAddress = deviceAddress;
        mCtx = ctx;
        this.deviceAddress = deviceAddress;
        context = ctx;
    }

    /**
     * 测量状态发生变化的回调
     *
     * @param connectionState 测量状态码
     */
    public void onMeasureStateChange(int connectionState) {
        // The state code goes out unchanged under the connection-state extra.
        final Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", connectionState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 接收到实时体重值的回调
     */
    public void onGetRealTimeWeight(double weightKg, double weightLb, int lbPrecision, BleScale bleScale) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // The connection-state extra is fixed at 1 on every real-time weight broadcast, whatever
        // state was last sent.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weightKg);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLb);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", lbPrecision);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取体重数据
     *
     * @param bean 测量数据体
     */
    public void onGetData(ScaleMeasuredBean bean, BleScale bleScale) {
        // A zero weight is dropped before any other work, so nothing is broadcast and generate()
        // is not called.
        if (bean.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }

        // BMI and bar code are read from the incoming bean first, because the bean variable is
        // replaced by generate()'s result below and these values are put back on it afterwards.
        double bmi = bean.getData().getBmi();
        String barCode = bean.barCode;

        // Category 139 skips generate() and sends the bean as received; every other category sends
        // a generated bean.
        if (bleScale.getScaleCategory() == 139) {
            QNBleLogger.innerD("身高秤 秤端bmi为 " + bmi);
        } else {
            bean = bean.generate();
            if (bean == null) {
                QNBleLogger.e("生成的Bean为空");
                return;
            }
            // For categories 138 and 144 the scale's own BMI overwrites the one on the generated
            // bean, so a scale-side 22.5 is sent as 22.5.
            if (bleScale.getScaleCategory() == 138 ||
                    bleScale.getScaleCategory() == 144
            ) {
                QNBleLogger.innerD("身高秤 秤端bmi为 " + bmi);
                bean.getData().setBmi(bmi);
            }
            QNBleLogger.innerD("生成的Bean为 " + bean);
        }

        // A null or empty bar code leaves the bar code of the bean being sent as it is.
        if (!TextUtils.isEmpty(barCode)) {
            bean.barCode = barCode;
        }
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取体重数据不计算
     *
     * @param bean 测量数据体
     */
    public void onGetDataNoCalc(ScaleMeasuredBean bean, BleScale bleScale) {
        // Same zero filter as onGetData, but the bean is sent without generate(), and no BMI or
        // bar code handling applies.
        if (bean.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }

        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取体重数据
     *
     * @param bean 测量数据体
     */
    public void onGetData(ScaleMeasuredBean bean, int scaleProtocolType, BleScale bleScale) {
        if (bean.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }

        // Only the bean returned by generate() gets the protocol type and is sent. Unlike the
        // two-argument overload there is no category check and no BMI or bar code restore.
        ScaleMeasuredBean generatedBean = bean.generate();
        if (generatedBean == null) {
            QNBleLogger.e("生成的Bean为空");
            return;
        }

        QNBleLogger.innerD("生成的Bean为 " + generatedBean);


        generatedBean.setScaleProtocolType(scaleProtocolType);
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", generatedBean);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 返回稳定体重值
     */
    public void onGetStableWeight(Double stableWeightKg, int lbPrecision) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeightKg);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", lbPrecision);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取存储数据
     */
    public void onGetStoreData(List<ScaleMeasuredBean> list, BleScale bleScale) {
        // A null or empty list sends nothing.
        if (list == null || list.isEmpty()) {
            return;
        }
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        // The cast needs the caller's list to be an ArrayList; any other List implementation
        // throws ClassCastException here.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<ScaleMeasuredBean>) list);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * The unit bytes are forwarded unchanged, with no null or empty check.
     */
    public void onGetSupportUnitList(byte[] list) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_SUPPORT_UNIT_LIST", list);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 发生错误时的回调
     *
     * @param errMsg    错误信息的描述
     * @param errorCode 错误码
     */
    public void onError(String errMsg, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", errMsg);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Writes both address fields, so the newer and the older methods tag broadcasts with the same
     * address. The context pair has no setter and keeps its constructor value.
     */
    public void setDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
        deviceAddress = mDeviceAddress;
    }

    /**
     * Unlike the other broadcasts, this one carries no device address, only the reason code.
     */
    public void onEndAutomation(int reason) {
        final Intent intent = new Intent("com.dravanex.scale.constant.broadcast_action_end_automation");
        intent.putExtra("com.dravanex.scale.constant.extra_end_automation", reason);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取sn
     */
    public void onGetSn(String sn) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SN");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_SN", sn);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onSetScaleMeasureFatResult(boolean isSuccess) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取原始体重数据
     *
     * @param bean 测量数据体
     */
    public void onGetOriginData(ScaleMeasuredBean bean, BleScale bleScale) {
        // After the same zero filter, the origin bean is sent as received, without generate(),
        // under its own action and extra.
        if (bean.getData().getWeight() == 0) {
            QNBleLogger.innerD("过滤掉为0的那些体重数据");
            return;
        }
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_ORIGIN_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ORIGIN_MEASURED_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Older overload: it reads deviceAddress and context and sends neither the lb precision nor
     * the scale.
     */
    public void onGetRealTimeWeight(double weight, double weightLb) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLb);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
    /**
     * Same zero filter and generate() as the newer overloads, but a null result returns without
     * logging and the intent carries no scale extra.
     */
    public void onGetData(ScaleMeasuredBean mBean) {
        //过滤掉重量为0的数据
        if (mBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        mBean = mBean.generate();
        if (mBean == null) return;
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", mBean);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    /**
     * Logs the list size before sending. The same ArrayList cast rule as the two-argument overload
     * applies.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> mStoreBeans) {
        if (mStoreBeans == null || mStoreBeans.isEmpty())
            return;
        QNLogUtils.log("MeasurePresenter", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + mStoreBeans.size());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<? extends Parcelable>) mStoreBeans);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
