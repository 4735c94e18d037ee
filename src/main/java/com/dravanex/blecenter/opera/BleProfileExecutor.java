/*
 * Owns one GATT connection and serializes work on it. After connect, a successful state change
 * triggers service discovery, and onServicesReady binds the needed characteristics to keys through
 * bindCharacteristic. addTask feeds a FIFO queue; a task starts only while connected and nothing
 * else runs, and every write or descriptor completion and every reply passed to onResponseHead
 * goes to that running task. onTaskEnd clears the task and posts the next start, and closeLink
 * tears everything down once, reporting onDisconnected or onConnectFail.
 */
package com.dravanex.blecenter.opera;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.feature.SingleTask;
import com.dravanex.blecenter.model.CharacteristicBean;
import com.dravanex.blecenter.utils.CharacteristicUtils;
import com.dravanex.blecenter.utils.QNLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * One Bluetooth LE connection: it connects GATT, binds the device's characteristics to internal
 * keys, hands notifications to the subclass and runs the queued tasks one at a time.
 */
@SuppressLint("MissingPermission")
public abstract class BleProfileExecutor extends BluetoothGattCallback implements SingleTask.OnTaskEnd {

    private static final String TAG = "BleProfileExecutor";

    protected final Context mContext;
    protected final BaseDevice mBaseDevice;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected BluetoothGatt mBluetoothGatt;
    /**
     * True from the GATT connection until it ends.
     */
    public volatile boolean isConnected;

    private final Map<String, CharacteristicBean> mCharacteristicMap = new HashMap<>();
    /**
     * The queue holds tasks not yet started, and mCurrentTask is the single task between its start
     * and its end; both are guarded by this.
     */
    private final LinkedList<SingleTask> mTaskQueue = new LinkedList<>();
    private SingleTask mCurrentTask;
    /**
     * Set once by closeLink and never cleared, so after a teardown a later teardown on the same
     * executor does nothing.
     */
    private boolean closed;

    protected BleProfileExecutor(Context context, BaseDevice device) {
        mContext = context;
        mBaseDevice = device;
    }

    /**
     * Binds the characteristics the flow needs; false when the device lacks them.
     */
    protected abstract boolean onServicesReady();

    /**
     * A notified characteristic value.
     */
    protected abstract void onDataReceived(BluetoothGattCharacteristic characteristic);

    protected abstract void onConnectFail();

    protected abstract void onDisconnected();

    public synchronized void connect() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == bluetoothManager ? null : bluetoothManager.getAdapter();
        // A disabled adapter or a bad MAC reports onConnectFail at once, without creating GATT.
        if (null == adapter || !adapter.isEnabled() || !mBaseDevice.checkValid()) {
            QNLogger.logE(TAG, "cannot connect " + mBaseDevice.getMac());
            onConnectFail();
            return;
        }
        try {
            // autoConnect false requests a direct connection, and TRANSPORT_LE keeps dual-mode
            // devices from being reached over classic Bluetooth.
            mBluetoothGatt = adapter.getRemoteDevice(mBaseDevice.getMac())
                    .connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            QNLogger.logE(TAG, "no permission to connect: " + e.getMessage());
        }
        // A null GATT, whether returned by the call or left by the caught exception, is reported
        // as a failed connection.
        if (null == mBluetoothGatt) {
            onConnectFail();
        }
    }

    public synchronized void disconnect() {
        // While connected, only a disconnect is requested, and closeLink runs later from the state
        // callback; otherwise the link is closed at once.
        if (null != mBluetoothGatt && isConnected) {
            mBluetoothGatt.disconnect();
        } else {
            closeLink();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            closeLink();
        }
    }

    /**
     * Ends the link and every task; reports a disconnection or, if the link never came up, a failed
     * connection.
     */
    private void closeLink() {
        boolean wasConnected;
        SingleTask currentTask;
        // State is swapped under the lock, while the task and the subclass callbacks run outside
        // it, so they can call back into the executor.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasConnected = isConnected;
            isConnected = false;
            currentTask = mCurrentTask;
            mCurrentTask = null;
            // Queued tasks are dropped without ever ending; only the running task hears
            // DEVICE_NOT_CONNECTED.
            mTaskQueue.clear();
            if (null != mBluetoothGatt) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        if (null != currentTask) {
            // For a task queued on this executor, onTaskEnd ignores this end because mCurrentTask
            // is already null, so no next task is posted.
            currentTask.acceptResponse(LibBleResponse.DEVICE_NOT_CONNECTED);
        }
        if (wasConnected) {
            onDisconnected();
        } else {
            onConnectFail();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery or a missing characteristic drops the link through disconnect, which
        // ends in onDisconnected because isConnected is already true.
        if (status != BluetoothGatt.GATT_SUCCESS || !onServicesReady()) {
            QNLogger.logE(TAG, "services missing on " + mBaseDevice.getMac());
            disconnect();
        }
    }

    /**
     * Binds the characteristic of the service to the key; false when the device has no such
     * characteristic.
     */
    protected synchronized boolean bindCharacteristic(String key, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = null == mBluetoothGatt ? null : mBluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = null == service ? null : service.getCharacteristic(characteristicUuid);
        if (null == characteristic) {
            return false;
        }
        mCharacteristicMap.put(key, new CharacteristicBean(key, characteristic));
        return true;
    }

    public synchronized CharacteristicBean getCharacteristicBeanByKey(String key) {
        return mCharacteristicMap.get(key);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onDataReceived(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is ignored, so a failed write still counts as done for the running task.
        onOperationDone();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        onOperationDone();
    }

    private void onOperationDone() {
        SingleTask currentTask;
        synchronized (this) {
            currentTask = mCurrentTask;
        }
        if (null != currentTask) {
            currentTask.onWritten();
        }
    }

    /**
     * Writes data to the characteristic of the key.
     */
    public synchronized boolean writeCharacteristic(String key, byte[] data) {
        CharacteristicBean bean = mCharacteristicMap.get(key);
        if (null == mBluetoothGatt || null == bean) {
            return false;
        }
        // The value is set on the characteristic object before the write; since one task runs at a
        // time, writes made by tasks do not overlap.
        bean.getBgc().setValue(data);
        // True only means the write started; its completion arrives later through
        // onCharacteristicWrite.
        return mBluetoothGatt.writeCharacteristic(bean.getBgc());
    }

    /**
     * Turns on the notifications (or indications) of the characteristic of the key.
     */
    public synchronized boolean enableCharacteristic(String key) {
        CharacteristicBean bean = mCharacteristicMap.get(key);
        if (null == mBluetoothGatt || null == bean) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = bean.getBgc();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CharacteristicUtils.CLIENT_CHARACTERISTIC_CONFIG);
        // Without the client configuration descriptor, or if local notification cannot be turned
        // on, false is returned and no write is made.
        if (null == descriptor || !mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // Notify is chosen whenever the characteristic offers it; a characteristic with only
        // indicate gets the indication value.
        boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Queues a task; a task of a unique type is dropped while another of that type waits or runs.
     */
    public void addTask(SingleTask task) {
        synchronized (this) {
            // Uniqueness is checked by name against the running task and every queued one. A
            // duplicate is dropped without any response, so its listener never hears of it.
            if (null != task.getTaskType() && task.getTaskType().unique()) {
                if (null != mCurrentTask && task.getTaskType().match(mCurrentTask.getTaskType())) {
                    return;
                }
                for (SingleTask queued : mTaskQueue) {
                    if (task.getTaskType().match(queued.getTaskType())) {
                        return;
                    }
                }
            }
            task.setOnTaskEnd(this);
            mTaskQueue.add(task);
        }
        runNextTask();
    }

    private void runNextTask() {
        SingleTask next;
        synchronized (this) {
            // Nothing starts before the link is up, and tasks added earlier wait for the next
            // addTask or task end.
            if (null != mCurrentTask || mTaskQueue.isEmpty() || !isConnected) {
                return;
            }
            next = mTaskQueue.poll();
            mCurrentTask = next;
        }
        // start runs outside the lock. A task that ends inside start reaches onTaskEnd, which
        // posts the next task rather than recursing.
        next.start();
    }

    @Override
    public void onTaskEnd(SingleTask task, LibResponse response) {
        synchronized (this) {
            // Ends from tasks that are no longer current, such as after closeLink, are ignored.
            if (task != mCurrentTask) {
                return;
            }
            mCurrentTask = null;
        }
        if (!response.isSuccess()) {
            QNLogger.logE(TAG, "task ended with " + response);
        }
        // Posting to the main looper keeps the next start off the stack of the callback that ended
        // this task.
        mHandler.post(this::runNextTask);
    }

    /**
     * Offers a notified reply to the running task.
     */
    public void onResponseHead(byte[] data, UUID uuid) {
        SingleTask currentTask;
        String key = null;
        synchronized (this) {
            currentTask = mCurrentTask;
            // If two bound keys share a UUID, the last one seen in map iteration wins. With no
            // match, key stays null and WriteRequest ignores the reply.
            for (CharacteristicBean bean : mCharacteristicMap.values()) {
                if (bean.getBgc().getUuid().equals(uuid)) {
                    key = bean.getKey();
                }
            }
        }
        if (null != currentTask) {
            // Only the running task sees the reply; when no task runs, the reply is dropped.
            currentTask.onResponse(key, data);
        }
    }
}
