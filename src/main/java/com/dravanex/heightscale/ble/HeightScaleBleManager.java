/*
 * Manages the GATT link of a height scale through BleManager. When services are found it picks the
 * characteristic pair by the cp30A flag, and enabling notifications is the only init step.
 * Notified, indicated and read values all go to the owner's onReceiveData. Outgoing commands go
 * through a queue that the write completion callback drains, so at most one write is in flight.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The GATT link of a height scale: notifications from abf1 and commands to abf2 (service abf0),
 * or 8A82 / 8A83 (service 78B2) on a CP30A. Commands are written one at a time, the next when the
 * last one completed.
 */
public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.ScaleBleManagerCallback> {

    /**
     * Read only during service discovery, so it must be set before connect to take effect.
     */
    private boolean cp30A;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private final ConcurrentLinkedQueue<byte[]> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while a write has started and its completion has not yet arrived; addCmd starts the
     * queue only when this is false.
     */
    private boolean writing;

    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    public HeightScaleBleManager(Context context) {
        super(context);
    }

    /**
     * Chooses the CP30A service for the next connection.
     */
    public void setCp30A(boolean cp30A) {
        this.cp30A = cp30A;
    }

    /**
     * Writes the command now, or after the ones before it.
     */
    public void addCmd(byte[] data) {
        // Commands sent before the services are found or after a disconnect are dropped, not kept.
        if (writeCharacteristic == null) {
            return;
        }
        commandQueue.add(data);
        if (!writing) {
            sendNextCommand();
        }
    }

    /**
     * Reads the battery level; false when the scale has no battery service.
     */
    public boolean readBatteryLevel() {
        return readCharacteristic(batteryCharacteristic);
    }

    private void sendNextCommand() {
        byte[] data = commandQueue.poll();
        // True only when a command was taken and its write actually started.
        writing = data != null && writeCharacteristic != null && writeCharacteristic.setValue(data)
                && writeCharacteristic(writeCharacteristic);
        if (data != null && !writing) {
            // A command whose write could not start is discarded and the next one is tried; an
            // empty queue ends the recursion with writing false.
            sendNextCommand();
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Both characteristics come from the same service, chosen by the flag.
            if (cp30A) {
                notifyCharacteristic = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES,
                        HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ);
                writeCharacteristic = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES,
                        HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
            } else {
                notifyCharacteristic = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                        HeightScaleConstant.UUID_HEIGHT_SCALE_READ);
                writeCharacteristic = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                        HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
            }
            // Optional: a missing battery service leaves this null and does not fail the check.
            batteryCharacteristic = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            // Only the notify and write characteristics are required; without either, the link is
            // refused.
            return notifyCharacteristic != null && writeCharacteristic != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            // The device becomes ready once this notification enable completes.
            requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            notifyCharacteristic = null;
            writeCharacteristic = null;
            batteryCharacteristic = null;
            // Pending commands are cleared and writing is reset, so the next connection starts
            // with an empty, idle queue.
            commandQueue.clear();
            writing = false;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads, such as the battery level, reach the same callback as notifications; the
            // receiver tells them apart by the characteristic.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only completions on the command characteristic advance the queue. BleManager calls
            // this whatever the write status, so the queue moves on even after a failed write.
            if (characteristic == writeCharacteristic) {
                sendNextCommand();
            }
        }
    };
}
