/*
 * Wraps the GATT link to the scale. Once services are found it keeps the notify and write
 * characteristics of the scale service and enables notifications on the notify one. Outgoing bytes
 * go out through the write one. Every incoming value, whether read, notified or indicated, is
 * handed unchanged to LefuBleManagerCallbacks.onReceiveData. The two characteristic fields are
 * shared by the GATT callback and sendData: discovery sets them and disconnect clears them, so
 * writes only go out between those points.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.other.lefu.LefuConstant;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 蓝牙连接管理类
 * 处理与蓝牙秤的连接、断开，以及与蓝牙秤的数据通信等
 */
public class LefuBleManager extends BleManager<LefuBleManager.LefuBleManagerCallbacks> {
    /* 对应一个或多个需要处理的GATT服务的特征值 **/
    private BluetoothGattCharacteristic notifyCharacteristic, dataWriteCharacteristic;

    /**
     * 构造函数
     *
     * @param context application context
     */
    LefuBleManager(final Context context) {
        super(context);
    }

    /**
     * The base manager gets its GATT callback here, and it is the same final instance on every
     * call.
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving
     * notifications, etc.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        /**
         * 查找特征值
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The device only counts as supported when both characteristics are found. If the
            // service is missing, the fields keep what they held, which is null after a
            // disconnect.
            if (gatt.getService(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES) != null) {
                // 具体服务里面的通知特征值
                notifyCharacteristic = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES, LefuConstant.UUID_LEFU_HEALTH_NOTIFY);
                // 具体服务里面的写数据特征值
                dataWriteCharacteristic = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES, LefuConstant.UUID_LEFU_HEALTH_WRITE);
            }
            return notifyCharacteristic != null && dataWriteCharacteristic != null;
        }

        /**
         * 服务查找完成后的流程<br>
         * 在此为专用数据服务监听{@link BluetoothGattCharacteristic#PROPERTY_NOTIFY}属性的特征值
         */
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // This queues a single request, which turns on notifications for the notify
            // characteristic so the scale's frames reach onCharacteristicNotified.
            requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing both fields makes sendData do nothing until the next service discovery.
            dataWriteCharacteristic = null;
            notifyCharacteristic = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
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
    };

    /**
     * 向ble写入数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendData(byte[] data) {
        // Data sent before discovery or after a disconnect is dropped without any error or
        // callback.
        if (dataWriteCharacteristic != null) {
            dataWriteCharacteristic.setValue(data);
            writeCharacteristic(dataWriteCharacteristic);
        }
    }

    public interface LefuBleManagerCallbacks extends BleManagerCallbacks {
        /**
         * 回调数据
         */
        void onReceiveData(final BluetoothGattCharacteristic characteristic);
    }
}
