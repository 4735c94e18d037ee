/*
 * A plain value holder whose fields are filled from a scan result and then only read. Nothing here
 * checks that the advertisement really is a broadcast scale.
 */
package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A broadcast scale (types 120 and 121) built from its advertisement, for apps that scan on
 * their own.
 */
public class QNBleBroadcastDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;

    /**
     * Overwrites all four fields on each call, so one object can be refreshed with a newer
     * advertisement. The model id is decoded from the advertising data.
     */
    public void buildData(Context context, ScanResult scanResult) {
        mac = scanResult.getMac();
        bluetoothName = scanResult.getLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        rssi = scanResult.getRssi();
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }
}
