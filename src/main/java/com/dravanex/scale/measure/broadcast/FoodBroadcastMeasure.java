/*
 * Runs a food-scale measurement from advertising packets through a singleton whose package-visible
 * fields are filled in by FoodScanReceiver. startScan creates a presenter and, 500 ms later on the
 * main looper, starts a scan under "FOODFIT_BROADCAST_SCAN_ID". The receiver sets mac, scale and
 * decoder from incoming packets. The decoder reports through the callback methods here, which
 * forward to the presenter or re-send food readings as a local Intent. release stops scanning,
 * drops the presenter, decoder and handler, unregisters the receiver and clears the singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.broadcast.DeviceStateListener;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class FoodBroadcastMeasure implements FoodMeasureCallback, DeviceStateListener {

    private static FoodBroadcastMeasure instance;
    /**
     * These fields are package-private because FoodScanReceiver reads and writes them directly.
     */
    Context context;
    String mac;
    FoodDecoder decoder;
    /**
     * scale and user start as non-null objects, so the receiver can set MAC, model and category on
     * them before building a decoder.
     */
    BleScale scale = new BleScale();
    BleUser user = new BleUser();
    MeasurePresenter presenter;
    /**
     * Read only when the receiver builds the dual decoder.
     */
    boolean oneToOneMode = false;

    private Handler handler;

    private boolean connected;

    private FoodBroadcastMeasure(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // Only three actions are registered; action_scan_fail is not among them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Field initializers run before the constructor body, so the receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver receiver = new FoodScanReceiver(this);

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    /**
     * Protected, so it is callable only from this package or from subclasses.
     */
    protected static FoodBroadcastMeasure getInstance(Context context) {
        if (instance == null) {
            instance = new FoodBroadcastMeasure(context);
        }
        return instance;
    }

    public void startScan(boolean oneToOneMode) {
        this.oneToOneMode = oneToOneMode;
        // The presenter is created with the current mac, which may still be null or empty. The
        // receiver supplies the real address with setDeviceAddress when a matching packet arrives.
        presenter = new MeasurePresenter(mac, context);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(context, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500L);
    }

    /**
     * Removing all callbacks also cancels the delayed scan start if release runs within 500 ms of
     * startScan. The presenter gets state 0 before it is dropped.
     */
    public void release() {
        connected = false;
        BleScanService.stop(context);
        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        if (presenter != null) {
            presenter = null;
        }
        if (decoder != null) {
            decoder = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        if (presenter != null) {
            presenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLb) {
        if (presenter != null) {
            presenter.onGetRealTimeWeight(weight, weightLb);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        // Clearing mac means later packets are processed only after another "KitchenScale" packet
        // sets a MAC again; packets under any other name return early in the receiver.
        mac = "";
        if (presenter != null) {
            presenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (presenter != null) {
            presenter.onGetStoreData(dataList);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel,
                                 boolean isNegative,
                                 boolean isOverload,
                                 double weight,
                                 int foodScaleVersion,
                                 boolean isStable,
                                 ScanResult result) {
        // The address sent is whatever mac holds at that moment, which is empty after onGetData
        // has run.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", foodScaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStable);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDeviceConnected() {
        // Only the first call, while connected is false, sends state 5 and then state 1 to the
        // presenter. Later calls just keep the flag set.
        if (!connected) {
            if (presenter != null) {
                onMeasureStateChange(5);
                presenter.onMeasureStateChange(1);
            }
        }
        connected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        handler.removeCallbacks(timeoutTask);
        release();
    }
}
