/*
 * Routes food-scan local broadcasts into the FoodBroadcastMeasure it was built with, reading and
 * writing that object's fields directly. Each action is first mapped to an index and then handled
 * by that index. A packet named "KitchenScale" sets the target MAC, model and category and builds
 * a new decoder. Any packet from the target MAC is then reported as state 5 and decoded.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.broadcast.DualFoodBroadcastDecoder;
import com.dravanex.scale.decoder.broadcast.FoodBroadcastDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;

class FoodScanReceiver extends BroadcastReceiver {
    final FoodBroadcastMeasure measure;

    FoodScanReceiver(FoodBroadcastMeasure measure) {
        this.measure = measure;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // 65535 matches none of the indexes 0 to 3, so an unlisted action falls through to
        // default.
        char actionIndex = 65535;
        // Each case also checks equals, so a string that only shares a hash with a listed action
        // keeps the default index.
        switch (action.hashCode()) {
            case -1122904623:
                if (action.equals("action_stop_scan")) {
                    actionIndex = 1;
                    break;
                }
                break;
            case -1016585757:
                if (action.equals("action_start_scan")) {
                    actionIndex = 0;
                    break;
                }
                break;
            case -283706153:
                if (action.equals("action_scan_fail")) {
                    actionIndex = 2;
                    break;
                }
                break;
            case 1480735061:
                if (action.equals("action_device_appear")) {
                    actionIndex = 3;
                    break;
                }
                break;
        }
        switch (actionIndex) {
            case 0:
                String scanIdNew = intent.getStringExtra("extra_scan_id");
                if (scanIdNew == null) {
                    return;
                }
                // Only the start of this module's own scan reports state 5.
                if (scanIdNew.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                    this.measure.onMeasureStateChange(5);
                    return;
                }
                return;
            case 1:
                String scanIdStop = intent.getStringExtra("extra_scan_id");
                if (scanIdStop != null && scanIdStop.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                    return;
                }
                return;
            case 2:
                int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                if (failType == 0) {
                    return;
                }
                return;
            case 3:
                ScanResult result = (ScanResult) intent.getParcelableExtra("extra_device_appear");
                if (result == null) {
                    return;
                }
                // Each "KitchenScale" packet builds a fresh decoder, so nothing a decoder holds
                // carries over from one such packet to the next.
                if ("KitchenScale".equals(result.getLocalName())) {
                    this.measure.mac = result.getMac();
                    // A packet without a MAC stops here, before the presenter or the scale is
                    // touched.
                    if (TextUtils.isEmpty(this.measure.mac)) {
                        return;
                    }
                    this.measure.presenter.setDeviceAddress(this.measure.mac);
                    this.measure.scale.setMac(this.measure.mac);
                    this.measure.scale.setModelId(ScaleBleUtils.decodeInternalModel(result));
                    this.measure.scale.setScaleCategory(ScaleBleUtils.checkScaleType(result));
                    // Category 125 gets the dual decoder, which also receives oneToOneMode. Every
                    // other category gets the plain one.
                    if (this.measure.scale.getScaleCategory() == 125) {
                        FoodBroadcastMeasure target = this.measure;
                        Context measureContext = this.measure.context;
                        BleScale bleScale = this.measure.scale;
                        BleUser user = this.measure.user;
                        FoodBroadcastMeasure callback = this.measure;
                        // The measure object is passed twice, once as each callback role, along
                        // with oneToOneMode.
                        target.decoder = new DualFoodBroadcastDecoder(measureContext, bleScale, user, this.measure.oneToOneMode, callback, callback);
                    } else {
                        this.measure.decoder = new FoodBroadcastDecoder(this.measure.context, this.measure.scale, this.measure.user, this.measure);
                    }
                }
                // Packets under any other name reach this point too and are decoded only if their
                // MAC equals the current target. For example, after onGetData has set mac to "",
                // such a packet returns here.
                if (TextUtils.isEmpty(this.measure.mac)) {
                    return;
                }
                if (!result.getMac().equals(this.measure.mac)) {
                    return;
                }
                // State 5 is reported for every matching packet, before decoding and even when its
                // record is empty.
                this.measure.onMeasureStateChange(5);
                byte[] broadcastData = result.getScanRecord().getBytes();
                if (broadcastData != null && broadcastData.length > 0) {
                    // The decoder gets both the raw bytes and the full ScanResult.
                    this.measure.decoder.decodeBroadcastData(broadcastData, result);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
