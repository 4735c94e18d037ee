/*
 * Bridges the tape ruler's Bluetooth link to in-process broadcasts. TapeBleService calls connect
 * or releaseConnection on a lazily created singleton, initializeManager hands the base class a
 * TapeBleManager, and received frames come back through onReceiveData. mDeviceAddress, set in
 * connect, is the state shared by both directions, since it is stamped on every length broadcast.
 */
package com.dravanex.tape.ble;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.tape.model.TapeUser;

/**
 * Connects the tape ruler by its MAC and broadcasts each length it measures. The ruler frames its
 * values like the QN scales: opcode, length, type, then the value big-endian; opcode 0x10 carries
 * the length in millimetres in [3..4]. The length goes out in centimetres as
 * {@code com.dravanex.tape.constant.BROADCAST_GET_LENGTH}, with the device address; the link
 * states go out as the framework's connection broadcasts.
 */
public class TapeBleServiceManager extends BleProfileServiceManager implements TapeBleManager.TapeBleManagerCallbacks {
    private static final String TAG = "TapeBleServiceManager";
    private static TapeBleServiceManager instance;

    /**
     * Created on first use with the given context. Later calls return the same instance and ignore
     * their context until releaseConnection clears it.
     */
    static TapeBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TapeBleServiceManager(context);
        }
        return instance;
    }

    private TapeBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        return new TapeBleManager(mContext);
    }

    public void connect(TapeUser tapeUser) {
        // The address must be stored before onStart, since onReceiveData reads it to tag each
        // broadcast.
        mDeviceAddress = tapeUser.getMac();
        onStart(mDeviceAddress);
    }

    /**
     * Drops the link, tells the listeners it is down, and lets the next connect start afresh.
     */
    public void releaseConnection() {
        onDeviceDisconnected();
        onDestroy();
        // Clearing the static makes the next getInstance build a new manager instead of reusing
        // the destroyed one.
        instance = null;
    }

    @Override
    public void onReceiveData(byte[] data) {
        QNLogUtils.logAndWrite(TAG, "收到 " + QNLogUtils.byte2hex(data));
        // Drops null, short or non-length frames. Six bytes are required, although the value uses
        // only indices 3 and 4.
        if (data == null || data.length < 6 || data[0] != 0x10) {
            return;
        }
        Intent intent = new Intent("com.dravanex.tape.constant.BROADCAST_GET_LENGTH");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // For example, bytes 0x04 0xD2 give 1234 mm, sent as 123.4 cm. The extra is a double.
        intent.putExtra("com.dravanex.tape.constant.EXTRA_LENGTH", ConvertUtils.bytes2Int(data[3], data[4]) / 10.0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
