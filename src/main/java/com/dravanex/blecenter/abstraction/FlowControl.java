/*
 * Base of the per-device protocol flow that sits between an executor and a manager. Subclasses get
 * notified characteristics through decode and queue their requests on mProfileExecutor. They
 * report readiness through noticeAllowInteract, which first updates the device flag and then calls
 * the manager's onDeviceAllowInteract.
 */
package com.dravanex.blecenter.abstraction;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleProfileExecutor;

/**
 * The protocol flow of one connected device: it decodes what the device notifies and queues the
 * writes on the executor of that connection.
 *
 * @param <E> the executor of the connection
 * @param <D> the decoder of the protocol
 * @param <V> the device
 * @param <M> the manager that reports to the app
 */
public abstract class FlowControl<E extends BleProfileExecutor, D extends Decoder, V extends BaseDevice,
        M extends DeviceManager<E, V>> {

    protected Context mContext;
    protected E mProfileExecutor;
    protected D mDecoder;
    protected V mDevice;

    /**
     * Leaves every field null and does not call initOperation.
     */
    protected FlowControl() {
    }

    protected FlowControl(Context context, E profileExecutor, D decoder, V device, Operation operation) {
        mContext = context;
        mProfileExecutor = profileExecutor;
        mDecoder = decoder;
        mDevice = device;
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers and constructor body and must not depend on them.
        initOperation(operation);
    }

    /**
     * Keeps the operation that the flow works with; called by the constructor.
     */
    protected abstract void initOperation(Operation operation);

    /**
     * Handles one notified characteristic value.
     */
    public abstract void decode(BluetoothGattCharacteristic characteristic);

    public abstract M getDeviceManager();

    /**
     * Called when the connection ends.
     */
    public void release() {
    }

    /**
     * Marks whether the device may take commands now and tells the manager.
     */
    protected void noticeAllowInteract(LibResponse response, V device) {
        // A null device still reaches the manager; only the flag update is skipped. The flag
        // follows isSuccess, so any failure response clears it.
        if (null != device) {
            device.setAllowInteract(response.isSuccess());
        }
        M deviceManager = getDeviceManager();
        if (null != deviceManager) {
            deviceManager.onDeviceAllowInteract(response, device);
        }
    }
}
