/*
 * Connects one device through a BleManager that a subclass builds, and turns that manager's link
 * callbacks into local broadcasts. The constructor builds the manager and registers this object as
 * its callbacks, so its events land in the onDevice methods here. onStart checks the address,
 * starts the connect and arms a timeout on the main looper; onDeviceConnected disarms it, and
 * onDestroy drops it along with any other posted work. mConnected records whether state 1 was
 * sent, so state 0 goes out at most once per connection.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Owner of one device's link: builds its {@link BleManager} (in the constructor, so subclasses can
 * set it up before {@link #onStart}), connects by address, and reports the link as local
 * broadcasts with the device address ({@code com.dravanex.ble.EXTRA_DEVICE_ADDRESS}):
 * {@code BROADCAST_CONNECTION_STATE} 1 connected and 0 disconnected, {@code
 * BROADCAST_SERVICES_DISCOVERED}, {@code DEVICE_READY}, {@code BROADCAST_ON_START_INTERACTING},
 * {@code BROADCAST_CONNECT_OUTTIME} when no link came up within the scan config's connect time,
 * and {@code BROADCAST_ERROR} (see {@link CheckException}).
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {
    private static final String TAG = "BleProfileServiceManager";

    protected Context mContext;
    protected String mDeviceAddress;
    protected boolean mConnected;
    protected Handler mHandler;
    /**
     * Typed to this interface so every callback lands here; set once in the constructor and never
     * replaced.
     */
    private BleManager<BleManagerCallbacks> mBleManager;
    /**
     * Runs on the main looper unless onDeviceConnected removes it first; it broadcasts the timeout
     * and closes the link, e.g. with a connect time of 10000 it fires ten seconds after onStart.
     */
    private final Runnable mConnectTimeout = () -> {
        QNLogUtils.logAndWrite(TAG, "connect timeout " + mDeviceAddress);
        sendBroadcast("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        mBleManager.close();
    };

    @SuppressWarnings("unchecked")
    protected BleProfileServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        // initializeManager runs inside this super constructor, before the subclass's own field
        // initializers and constructor body, so it must not rely on subclass fields.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    /**
     * Builds the link manager; called once, from the constructor.
     */
    protected abstract BleManager initializeManager();

    /**
     * Connects to the device with this address.
     */
    protected void onStart(String address) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        // A missing adapter and a malformed address both end here with code 1211, with no connect
        // attempt and no timeout armed.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            CheckException.sendCheckException(mContext, address, CheckException.ERROR_INVALID_ADDRESS);
            return;
        }
        QNLogUtils.logAndWrite(TAG, "connect " + address);
        mBleManager.connect(adapter.getRemoteDevice(address));
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        // Removing first keeps a single pending timeout when onStart is called again for a new
        // connect.
        mHandler.removeCallbacks(mConnectTimeout);
        // No config, or a connect time of zero or less, means this connect is never timed out.
        if (config != null && config.getConnectOutTime() > 0) {
            mHandler.postDelayed(mConnectTimeout, config.getConnectOutTime());
        }
    }

    @Override
    public void onDeviceConnected() {
        mHandler.removeCallbacks(mConnectTimeout);
        mConnected = true;
        sendConnectionState(1);
    }

    @Override
    public void onServicesDiscovered() {
        sendBroadcast("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
    }

    @Override
    public void onDeviceNotSupported() {
        CheckException.sendCheckException(mContext, mDeviceAddress, CheckException.ERROR_SERVICE_NOT_SUPPORTED);
    }

    @Override
    public void onDeviceReady() {
        sendBroadcast("com.dravanex.ble.DEVICE_READY");
    }

    /**
     * The device may now be talked to (scales that say so themselves).
     */
    protected void noticeAllowInteract() {
        sendBroadcast("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
    }

    /**
     * The link went down. State 0 is reported here only while the link counted as connected;
     * a manager that ends the link itself reports it.
     */
    @Override
    public void onDeviceDisconnected() {
        if (mConnected) {
            mConnected = false;
            sendConnectionState(0);
        }
    }

    /**
     * Drops the link and the pending timeout.
     */
    public void onDestroy() {
        // Null as the token removes every callback and message on this handler, the timeout
        // included.
        mHandler.removeCallbacksAndMessages(null);
        mBleManager.close();
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Every broadcast of this class carries the same address extra, read from mDeviceAddress when
     * it is sent.
     */
    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
