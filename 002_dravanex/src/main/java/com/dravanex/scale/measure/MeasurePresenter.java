package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns measurement callbacks into LocalBroadcastManager intents tagged with deviceAddress, so
 * only receivers in the same process get them.
 */
public class MeasurePresenter {
    protected String deviceAddress;
    protected Context context;

    public MeasurePresenter(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("MeasurePresenter", "onMeasureStateChange--newState:" + newState);
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double weight, double weightNotHeldByLeftFootInLBS) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Real-time weight intents always carry connection state 1.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightNotHeldByLeftFootInLBS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void onGetData(ScaleMeasuredBean mBean) {
        //过滤掉重量为0的数据
        if (mBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The bean returned by generate() is what gets broadcast. A null result sends nothing.
        mBean = mBean.generate();
        if (mBean == null) return;
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", mBean);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    public void onGetStoreData(List<ScaleMeasuredBean> mStoreBeans) {
        // A null or empty list sends nothing.
        if (mStoreBeans == null || mStoreBeans.isEmpty())
            return;
        QNLogUtils.log("MeasurePresenter", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + mStoreBeans.size());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        // The list must be an ArrayList, or the cast throws ClassCastException. The decoder always
        // passes one.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<? extends Parcelable>) mStoreBeans);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onError(String message, int code) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
