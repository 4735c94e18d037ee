/*
 * Drives the GATT link to a WSP scale. On connect, the callback object looks up the scale's
 * services and characteristics and enables notifications and indications. It then forwards every
 * value it receives to WspBleCallbacks, together with the last user index sent. Outgoing WspCmd
 * objects are addressed by a characteristic UUID string and go out one at a time. pendingData
 * marks a write in flight, later commands wait in commandQueue, and each read, write or
 * descriptor-write completion calls sendNextCommand to send the next one. Disconnect drops the
 * characteristic references, so writes to them start nothing until the next connection looks them
 * up again.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WspBleManager extends BleManager<WspBleManager.WspBleCallbacks> implements WspCommandSender {

    private String logTag = "ScaleWspBleManager";
    private BluetoothGattService currentTimeService;
    private BluetoothGattCharacteristic currentTimeCharacteristic;
    private BluetoothGattService userDataService;
    private BluetoothGattCharacteristic userControlPoint;
    private BluetoothGattCharacteristic userInfoCharacteristic;
    private BluetoothGattCharacteristic heightCharacteristic;
    private BluetoothGattCharacteristic dateOfBirthCharacteristic;
    private BluetoothGattCharacteristic genderCharacteristic;
    private BluetoothGattCharacteristic vendorCharacteristic;
    private BluetoothGattService weightScaleService;
    private BluetoothGattCharacteristic weightMeasurementCharacteristic;
    private BluetoothGattCharacteristic weightScaleControlCharacteristic;
    private BluetoothGattService bodyCompositionService;
    private BluetoothGattCharacteristic bodyCompositionMeasurementCharacteristic;
    private BluetoothGattCharacteristic bodyCompositionFeatureCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic dataWriteCharacteristic;
    private BluetoothGattService customService;
    private BluetoothGattService deviceInfoService;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    /**
     * Holds the user index of the last command that carried one (any value but -1). Every incoming
     * value is reported with it, so a notification is tagged with whatever index was current when
     * it arrived.
     */
    private int userIndex;
    /**
     * Holds commands that arrived while pendingData was set, in arrival order. One is taken off
     * per completion callback.
     */
    private ConcurrentLinkedQueue<WspCmd> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a command with a payload is in flight. While it is set, sendCommand() queues instead
     * of writing.
     */
    private byte[] pendingData;

    public WspBleManager(Context context) {
        super(context);
    }

    /**
     * Owns the whole connection lifecycle: the service lookup, the initial subscriptions, the
     * release on disconnect, and the completion callbacks that advance the command queue.
     */
    private BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Besides the time characteristic, this service supplies the fff1/fff2 pair, which
            // serves as the fallback notify and write characteristics.
            currentTimeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (currentTimeService != null) {
                currentTimeCharacteristic = currentTimeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
                notifyCharacteristic = currentTimeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                writeCharacteristic = currentTimeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }
            userDataService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (userDataService != null) {
                userControlPoint = userDataService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userInfoCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                heightCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                dateOfBirthCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                genderCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                vendorCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }
            weightScaleService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (weightScaleService != null) {
                weightMeasurementCharacteristic = weightScaleService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightScaleControlCharacteristic = weightScaleService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }
            bodyCompositionService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (bodyCompositionService != null) {
                bodyCompositionMeasurementCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyCompositionFeatureCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));
                // These assignments are overwritten below whenever customService exists.
                dataCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                dataWriteCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }
            deviceInfoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (deviceInfoService != null) {
                serialNumberCharacteristic = deviceInfoService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }
            // When customService exists, its ffe1/ffe2 replace the data pair taken from
            // bodyCompositionService. They also become notifyCharacteristic and
            // writeCharacteristic. If ffe1 is missing from it, dataCharacteristic ends up null and
            // the check below fails even though bodyCompositionService had one.
            customService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (customService != null) {
                dataCharacteristic = customService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                dataWriteCharacteristic = customService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
                notifyCharacteristic = dataCharacteristic;
                writeCharacteristic = dataWriteCharacteristic;
            }
            // Support needs all 14 of these characteristics. vendorCharacteristic and
            // serialNumberCharacteristic are optional, and their commands just start nothing when
            // they are absent.
            return currentTimeCharacteristic != null
                    && userControlPoint != null
                    && userInfoCharacteristic != null
                    && heightCharacteristic != null
                    && dateOfBirthCharacteristic != null
                    && genderCharacteristic != null
                    && weightMeasurementCharacteristic != null
                    && weightScaleControlCharacteristic != null
                    && bodyCompositionMeasurementCharacteristic != null
                    && bodyCompositionFeatureCharacteristic != null
                    && writeCharacteristic != null
                    && notifyCharacteristic != null
                    && dataCharacteristic != null
                    && dataWriteCharacteristic != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Builds the requests in order: time notifications, then user control point
            // indications, then data notifications. Each is skipped when its characteristic is
            // null.
            final LinkedList<Request> requests = new LinkedList<>();
            if (currentTimeCharacteristic != null) {
                requests.add(Request.newEnableNotificationsRequest(currentTimeCharacteristic));
            }
            if (userControlPoint != null) {
                requests.add(Request.newEnableIndicationsRequest(userControlPoint));
            }
            // With customService, notifyCharacteristic is the same object as dataCharacteristic,
            // so it is enabled only once. Without it, fff1 and ffe1 are enabled separately.
            if (customService != null) {
                if (dataCharacteristic == null) {
                    return requests;
                } else {
                    requests.add(Request.newEnableNotificationsRequest(dataCharacteristic));
                }
            } else {
                if (notifyCharacteristic != null) {
                    requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
                }
                if (dataCharacteristic == null) {
                    return requests;
                } else {
                    requests.add(Request.newEnableNotificationsRequest(dataCharacteristic));
                }
            }
            return requests;
        }

        // Drops the characteristic references so that sendCommand's null checks skip writes while
        // disconnected. The next connection fills them in again in isRequiredServiceSupported.
        @Override
        protected void onDeviceDisconnected() {
            // 释放 characteristics
            currentTimeCharacteristic = null;
            userControlPoint = null;
            userInfoCharacteristic = null;
            heightCharacteristic = null;
            dateOfBirthCharacteristic = null;
            genderCharacteristic = null;
            weightMeasurementCharacteristic = null;
            weightScaleControlCharacteristic = null;
            bodyCompositionMeasurementCharacteristic = null;
            bodyCompositionFeatureCharacteristic = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;
            dataCharacteristic = null;
            dataWriteCharacteristic = null;
            serialNumberCharacteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications only report data. They do not call sendNextCommand, so
            // they never release a queued command.
            mCallbacks.onCharacteristicData(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicData(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicData(characteristic, userIndex);
            byte[] value = characteristic.getValue();
            QNLogUtils.logAndWrite(logTag, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(value));
            // A finished read counts as a completion and releases the next queued command.
            sendNextCommand();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicWritten(characteristic);
            // The owner hears about the write first, and then the next queued command is sent.
            sendNextCommand();
        }

        @Override
        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // A finished descriptor write, such as the indication setup for the 00002a9d or
            // 00002a9c commands, also moves the queue along.
            sendNextCommand();
        }
    };

    /**
     * Runs on every completion. An empty queue clears pendingData, so the next sendCommand() writes
     * straight away.
     */
    private void sendNextCommand() {
        if (!commandQueue.isEmpty()) {
            WspCmd cmd = commandQueue.poll();
            // Calls the private overload directly. pendingData still holds the finished command's
            // payload, so the public overload would only queue this command again.
            sendCommand(cmd.getUuid(), cmd.getData(), cmd.getUserIndex());
        } else {
            pendingData = null;
        }
    }

    /**
     * Maps the UUID string to a cached characteristic and starts a write, a read or an indication
     * setup. An unknown UUID or a missing characteristic leaves result false.
     */
    private void sendCommand(String uuid, byte[] data, int userNum) {
        // A command without a payload does not mark the link busy. So after a read, a command sent
        // before the read completes is written at once instead of being queued.
        if (data != null) {
            pendingData = data;
        }
        boolean result = false;
        switch (uuid) {
            // Once customService has been found, writeCharacteristic is the same object as
            // dataWriteCharacteristic. This case and the next one then write the same
            // characteristic.
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (writeCharacteristic != null) {
                    writeCharacteristic.setValue(data);
                    result = writeCharacteristic(writeCharacteristic);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if (dataWriteCharacteristic != null) {
                    dataWriteCharacteristic.setValue(data);
                    result = writeCharacteristic(dataWriteCharacteristic);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (userControlPoint != null) {
                    userControlPoint.setValue(data);
                    result = writeCharacteristic(userControlPoint);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (userInfoCharacteristic != null) {
                    userInfoCharacteristic.setValue(data);
                    result = writeCharacteristic(userInfoCharacteristic);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if (heightCharacteristic != null) {
                    heightCharacteristic.setValue(data);
                    result = writeCharacteristic(heightCharacteristic);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if (dateOfBirthCharacteristic != null) {
                    dateOfBirthCharacteristic.setValue(data);
                    result = writeCharacteristic(dateOfBirthCharacteristic);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (genderCharacteristic != null) {
                    genderCharacteristic.setValue(data);
                    result = writeCharacteristic(genderCharacteristic);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (vendorCharacteristic != null) {
                    vendorCharacteristic.setValue(data);
                    result = writeCharacteristic(vendorCharacteristic);
                    // Reports whether the write started, before any completion.
                    // onCharacteristicWritten follows later if it finishes.
                    mCallbacks.onWriteResult(result);
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                // onIndicationsEnabled is raised right after the request is issued, whatever
                // result holds.
                result = enableIndications(weightMeasurementCharacteristic);
                mCallbacks.onIndicationsEnabled();
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (weightScaleControlCharacteristic != null) {
                    result = readCharacteristic(weightScaleControlCharacteristic);
                }
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (bodyCompositionMeasurementCharacteristic != null) {
                    result = enableIndications(bodyCompositionMeasurementCharacteristic);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (bodyCompositionFeatureCharacteristic != null) {
                    result = readCharacteristic(bodyCompositionFeatureCharacteristic);
                }
                break;
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (currentTimeCharacteristic != null) {
                    currentTimeCharacteristic.setValue(data);
                    result = writeCharacteristic(currentTimeCharacteristic);
                }
                break;
            case "00002a25-0000-1000-8000-00805f9b34fb":
                if (serialNumberCharacteristic != null) {
                    result = readCharacteristic(serialNumberCharacteristic);
                }
                break;
        }
        QNLogUtils.logAndWrite(logTag, "sendResult=" + result);
        // If nothing started, no completion callback will come to clear pendingData. Without
        // clearing it here, every later sendCommand() would be queued and never sent.
        if (!result) {
            pendingData = null;
        }
        // -1 keeps the current index. For example, a command with index 3 tags every later
        // incoming value with 3 until a command with another index other than -1 is sent.
        if (-1 != userNum) {
            userIndex = userNum;
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * For example, command A with a payload goes out at once and sets pendingData. Command B then
     * arrives and waits in commandQueue. A's write completion sends B, and B's completion finds
     * the queue empty and clears pendingData.
     */
    @Override
    public void sendCommand(WspCmd wspCmd) {
        if (pendingData == null) {
            sendCommand(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            commandQueue.offer(wspCmd);
        }
    }

    /**
     * Goes straight to the base manager without using commandQueue or pendingData.
     */
    public void disableWeightIndications() {
        if (weightMeasurementCharacteristic != null) {
            disableIndications(weightMeasurementCharacteristic);
        }
        if (bodyCompositionMeasurementCharacteristic != null) {
            disableIndications(bodyCompositionMeasurementCharacteristic);
        }
    }

    /**
     * Events raised to the owner: incoming characteristic data with its user index, indication
     * setup, the vendor write start result and each completed write.
     */
    public interface WspBleCallbacks extends BleManagerCallbacks {
        void onCharacteristicData(BluetoothGattCharacteristic characteristic, int userIndex);

        void onIndicationsEnabled();

        void onWriteResult(boolean result);

        /**
         * A write to the scale completed (OTA progress counts these).
         */
        void onCharacteristicWritten(BluetoothGattCharacteristic characteristic);
    }

}
