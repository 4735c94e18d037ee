/*
 * Turns the SDK's local measurement broadcasts into QNScaleDataListener calls for one session. The
 * holder is built with a device, a user and a listener, and is subscribed only by register. After
 * that, each onReceive filters by address and dispatches by action. setDevice and setUser can swap
 * the device and user between broadcasts, which changes both the filter and how later data is
 * converted.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The data receiver: passes the measurement broadcasts of the connected device on to the data
 * listener (state changes, live weight, the final data, stored data, battery level). Once a
 * device is set, broadcasts of other addresses are dropped.
 */
public class DeviceSessionHolder extends BroadcastReceiver {
    /**
     * May be null; then no broadcast is filtered by address and the listener receives a null
     * device.
     */
    private QNBleDevice device;
    private QNUser user;
    private final QNScaleDataListener listener;

    public DeviceSessionHolder(Context context, QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * The constructor does not subscribe; only this call does, and only with the in-process
     * LocalBroadcastManager, so system-wide broadcasts of these actions never reach onReceive.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no address extra passes the filter even when a device is set. For
        // example, with device AA, a broadcast for BB is dropped, while one for AA or one with no
        // address is handled.
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (listener == null || intent.getAction() == null
                || (device != null && address != null && !address.equals(device.getMac()))) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra reads as 0.
                listener.onScaleStateChange(device, intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0));
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                listener.onGetUnsteadyWeight(device, intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0));
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                ScaleMeasuredBean bean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                listener.onGetScaleData(device, toScaleData(bean, user));
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> beans = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                List<QNScaleData> stored = new ArrayList<>();
                // The list passed on can be shorter than the broadcast's, or even empty, because
                // records that yield no data are skipped.
                for (ScaleMeasuredBean storedBean : beans) {
                    // A WSP scale's record (protocol type 1) keeps the body values the scale sent
                    // and the slot it was measured for; other scales send weight and resistances.
                    if (storedBean.getScaleProtocolType() == 1) {
                        // A fresh QNUser is filled from the record's BleUser, so the conversion
                        // uses the slot's profile rather than the holder's user.
                        QNUser slotUser = new QNUser();
                        slotUser.fillFromBleUser(storedBean.getUser());
                        stored.add(toScaleData(storedBean, slotUser));
                        continue;
                    }
                    // On a null result the record is left out of the stored list.
                    ScaleMeasuredBean generated = storedBean.generate();
                    if (generated != null) {
                        stored.add(toScaleData(generated, user));
                    }
                }
                listener.onGetStoredScale(device, stored);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                // -1 is the value for a missing extra, and negative levels are never passed on.
                int level = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", -1);
                if (level >= 0) {
                    listener.onGetBatteryLevel(device, level, level < 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always converts against the holder's current device, so even a WSP slot's stored record
     * reports the connected device.
     */
    private QNScaleData toScaleData(ScaleMeasuredBean bean, QNUser user) {
        QNScaleData data = new QNScaleData();
        data.convertData(device, bean.getData(), user);
        return data;
    }
}
