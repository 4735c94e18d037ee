/*
 * Wraps a GATT connection to the scale. On service discovery it looks up the characteristics of
 * either the legacy service layout or the newer one, plus the optional battery and OTA ones, then
 * enables notifications and queues setup reads and writes. Incoming reads, notifications and
 * indications all go to one callback, onReceiveData. Outgoing data, ble and OTA writes are
 * serialised through pendingData and commandQueue: a send goes out at once only when no write is
 * outstanding, otherwise it waits in the queue, and each write completion releases the next one.
 * Model writes go out directly and stay outside that queue.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleBleGattManager extends BleManager<ScaleBleGattManager.ScaleBleManagerCallbacks> {

    /**
     * The characteristic fields are filled during service discovery and all set back to null on
     * disconnect, so each send method checks its characteristic and silently drops the data when
     * it is absent.
     */
    private BluetoothGattCharacteristic bleWriteCharacteristic;
    private BluetoothGattCharacteristic dataWriteCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic indicateCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic modelCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic otaCharacteristic;

    /**
     * Non-null while a write has been issued through sendCharacteristicValue and its completion
     * has not yet arrived; this busy mark is what makes the send methods queue instead of writing.
     */
    private byte[] pendingData;
    /**
     * Writes waiting behind the outstanding one, drained one per completed write by
     * sendNextCommand.
     */
    private ConcurrentLinkedQueue<BleCmd> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * Package-private; created by ScaleBleServiceManager.initializeManager, which keeps a single
     * instance.
     */
    ScaleBleGattManager(Context context) {
        super(context);
    }

    /*回调接口*/
    public interface ScaleBleManagerCallbacks extends BleManagerCallbacks {
        /**
         * Reported during discovery when the legacy service is present, before its characteristics
         * are looked up.
         */
        void onLegacyServiceFound();

        void onOtaServiceFound();

        /**
         * Receives the characteristic for reads, notifications and indications alike; the receiver
         * takes the value and UUID from it.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        /**
         * Fired when a write to the OTA characteristic has been issued, not when it completes, and
         * also when the stack refused it.
         */
        void onOtaPacketWritten();
    }

    /*获取BluetoothGattCallback*/
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }


    /*设置服务特征，初始化回调*/
    /*Services and characteristics are usually grouped together in logical sets called “profiles”.
     * A “peripheral” or BluetoothGattServer can be composed of one or more services (ex: “Heart Rate Monitor” may include a “Heart Rate”, “Battery”, etc).
     * */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        /**
         * Called when services has been discovered.
         * @param gatt 服务的GATT
         * @return returns true if all required services found, false otherwise
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // The layout is decided only by whether the first legacy service is present; the
            // legacy branch looks up just notify and data-write, so the indicate, ble-write, name
            // and model fields stay null there.
            final boolean legacy = gatt.getService(BleConst.UUID_IBT_SERVICES_1) != null;

            // The battery characteristic is looked up in both layouts; readBatteryLevel returns
            // false when it is missing.
            batteryCharacteristic = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);

            if (legacy) {
                mCallbacks.onLegacyServiceFound();

                notifyCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                dataWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                notifyCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                dataWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);

                indicateCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                bleWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                nameCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                modelCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }

            // OTA is optional and independent of the layout; the characteristic is set before
            // onOtaServiceFound runs, so an OTA send made from that callback finds it.
            if (gatt.getService(BleConst.UUID_OTA_SERVICES) != null) { //OTA 服务
                otaCharacteristic = getCharacteristic(gatt, BleConst.UUID_OTA_SERVICES, BleConst.UUID_OTA_WRITE);
                mCallbacks.onOtaServiceFound();
            }

            // Only the notify and data-write characteristics are required; discovery fails when
            // either is missing, whatever else was found.
            return notifyCharacteristic != null && dataWriteCharacteristic != null;
        }

        // Builds the setup requests run after discovery, in this order: notifications on the
        // notify characteristic always, then, only when found in the newer layout, indications, a
        // read of the name (which reaches onReceiveData) and a fixed write to the model
        // characteristic.
        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
            if (indicateCharacteristic != null) {
                requests.add(Request.newEnableIndicationsRequest(indicateCharacteristic));
            }
            if (nameCharacteristic != null) {
                requests.add(Request.newReadRequest(nameCharacteristic));
            }
            if (modelCharacteristic != null) {
                requests.add(Request.newWriteRequest(modelCharacteristic, new byte[]{0x42, 0x04}));
            }
            return requests;
        }

        /**
         * Called when the device has been disconnected
         * 当设备断开连接时调用
         */
        @Override
        protected void onDeviceDisconnected() {
            // Clearing the characteristics makes every send and battery read a no-op until the
            // next discovery fills them again.
            notifyCharacteristic = null;
            dataWriteCharacteristic = null;
            indicateCharacteristic = null;
            bleWriteCharacteristic = null;
            nameCharacteristic = null;
            modelCharacteristic = null;
            batteryCharacteristic = null;
            otaCharacteristic = null;
            // A write in flight when the link dropped never completes, so its mark goes with the
            // writes queued behind it, and the first send after a reconnect goes out directly.
            pendingData = null;
            commandQueue.clear();
        }

        /**
         * 读取蓝牙特征后被调用
         *
         * @param gatt           GATT客户端调用读取。
         * @param characteristic 读取蓝牙特征
         */
        @Override
        protected void onCharacteristicRead(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 调用表特征的通知启用后被调用。蓝牙特征更新时调用（设置通知/更新的权限）
         *
         * @param gatt           GATT客户端调用读取。
         * @param characteristic 表征数值已更新
         */
        @Override
        protected void onCharacteristicNotified(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 调用指定特征的命令指示启用后调用。蓝牙特征更新时调用（设置通知/更新的权限）
         *
         * Callback reporting the result of a characteristic indication.
         *
         * @param gatt           GATT客户端
         * @param characteristic 表征数值已更新
         */
        @Override
        protected void onCharacteristicIndicated(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 写入蓝牙特征后被调用，继续发送队列中的下一条命令
         */
        @Override
        protected void onCharacteristicWrite(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            // Every completed write, except model writes that bypass the queue, releases the
            // next queued command.
            if (characteristic == modelCharacteristic) return;
            sendNextCommand();
        }
    };


    /**
     * Marks the link busy before writing, so a send arriving before this write completes is
     * queued; a null payload leaves the previous mark unchanged.
     */
    private void sendCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (data != null) {
            pendingData = data;
        }
        characteristic.setValue(data);
        boolean accepted = writeCharacteristic(characteristic);
        // If the stack refuses the write, no completion callback will release the queue, so the
        // busy mark is dropped and the next send goes out directly.
        if (!accepted) pendingData = null;
        // OTA writes are recognised by comparing UUID strings; the progress callback fires once
        // per issued OTA write, whatever writeCharacteristic returned.
        if (characteristic.getUuid().toString().equals(BleConst.UUID_OTA_WRITE.toString())) {
            mCallbacks.onOtaPacketWritten();
        }
    }

    //消息队列
    private void sendNextCommand() {
        // Takes at most one command per completion; when nothing is waiting, the busy mark is
        // cleared so the next send goes out directly instead of waiting in a queue nobody drains.
        if (!commandQueue.isEmpty()) {
            BleCmd cmd = commandQueue.poll();
            sendCharacteristicValue(cmd.getCharacteristics(), cmd.getData());
        } else {
            pendingData = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendData(final byte[] data) {
        BluetoothGattCharacteristic characteristic;
        characteristic = dataWriteCharacteristic;
        if (characteristic != null) {
            // A null mark means no write is outstanding, so this one goes out now; otherwise it is
            // queued with its target characteristic and sent when an earlier write completes.
            if (pendingData == null) {
                sendCharacteristicValue(characteristic, data);
            } else {
                characteristic.setValue(data);
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(dataWriteCharacteristic);
                cmd.setData(data);
                commandQueue.add(cmd);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendBleData(final byte[] data) {
        BluetoothGattCharacteristic characteristic;
        characteristic = bleWriteCharacteristic;
        // Falls back to the data-write characteristic when the ble-write one is absent, as in the
        // legacy layout, so ble data still reaches the scale.
        if (characteristic == null) characteristic = dataWriteCharacteristic;
        if (characteristic != null) {
            if (pendingData == null) {
                sendCharacteristicValue(characteristic, data);
            } else {
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(characteristic);
                cmd.setData(data);
                commandQueue.add(cmd);
            }
        }
    }

    public void sendOtaData(final byte[] data) {
        BluetoothGattCharacteristic characteristic;
        characteristic = otaCharacteristic;
        // With no OTA service found the packet is dropped without notice, and no progress callback
        // fires.
        if (characteristic != null) {
            if (pendingData == null) {
                sendCharacteristicValue(characteristic, data);
            } else {
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(otaCharacteristic);
                cmd.setData(data);
                commandQueue.add(cmd);
            }
        }
    }

    /**
     * 发送蓝牙型号数据
     * @param data {@code byte[]}数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendModelData(final byte[] data) {
        // Writes straight away, ignoring the busy mark and the queue; onCharacteristicWrite skips
        // model-characteristic completions so this write does not release a queued command. When
        // the model characteristic is absent it falls back to data-write, whose completion is not
        // skipped.
        BluetoothGattCharacteristic characteristic;
        characteristic = modelCharacteristic;
        if (characteristic == null) characteristic = dataWriteCharacteristic;
        if (characteristic != null) {
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBatteryLevel() {
        // Returns whether the read was started; the value arrives later through
        // onCharacteristicRead and onReceiveData.
        if (batteryCharacteristic != null) {
            return readCharacteristic(batteryCharacteristic);
        } else {
            return false;
        }
    }
}
