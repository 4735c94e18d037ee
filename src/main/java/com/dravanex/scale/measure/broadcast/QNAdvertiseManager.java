/*
 * Runs non-connectable BLE advertising whose payload is a single service UUID built from the scale
 * MAC, model id and unit, and for the QS1 and food variants also the phone's hardware MAC. The
 * three start methods share one AdvertiseCallback and one advertising flag, so starting any kind
 * first stops whatever is running. Each start method remembers its own last payload and returns
 * true without restarting when the new UUID matches, unless setResetAdvertise(true) has armed a
 * one-shot forced restart. A successful stop() stops the advertiser and forgets every remembered
 * payload, so the next start call restarts. Start results from the system are relayed to the
 * AdvertiseStatusCallback most recently passed to getInstance.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.MacUtils;

import java.util.UUID;

/**
 * Single shared instance; every getInstance call replaces the static status callback, so only the
 * last caller hears start results.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {
    private static final String TAG = "QNAdvertiseManager";

    /**
     * The holder class is initialised only when getInstance first reads INSTANCE, so the JVM's
     * class initialisation creates the one instance lazily.
     */
    private static class InstanceHolder {
        private static QNAdvertiseManager INSTANCE = new QNAdvertiseManager();
    }
    /**
     * Static rather than per-instance, and read by advertiseCallback whenever the system reports a
     * start result.
     */
    private static AdvertiseStatusCallback statusCallback;
    private QNAdvertiseManager () {
    }
    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        statusCallback = callback;
        return InstanceHolder.INSTANCE;
    }
    /**
     * One-shot flag: the next start call that builds its payload skips the duplicate check and
     * clears it, and stop() also clears it.
     */
    private boolean forceRestart = false;   // 强制重新启动广播
    /**
     * Set once startAdvertising has been requested, before the system confirms it, and cleared
     * only by a successful stop().
     */
    private boolean advertising;            // 当前是否在进行广播
    /**
     * Each remembered payload is compared only by its own start method: lastData by advertise,
     * qs1Data by advertiseQS1, foodietData by advertiseFoodiet.
     */
    private AdvertiseData lastData;         // 上一次广播的数据
    private AdvertiseData qs1Data;// QS1-上一次广播的数据
    private AdvertiseData foodietData;// foodiet-上一次广播的数据

    /**
     * Non-connectable, low-latency, high-power settings; a timeout of 0 means the advertisement
     * runs until it is stopped.
     */
    private AdvertiseSettings buildSettings() {
        return new AdvertiseSettings.Builder()
            .setConnectable(false)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setTimeout(0)
            .build();
    }

    /**
     * The packet carries only the UUID, with no device name and no TX power. A null UUID from
     * ConvertUtils makes this return null, which the caller treats as a failure.
     */
    private AdvertiseData buildScanData(String mac, String modelId, int unit) {
        UUID uuid = ConvertUtils.buildUuid(mac, modelId, unit);
        if (uuid == null) {
            QNLogUtils.logAndWrite(TAG, "buildScanData失败，mac:" + mac + ";modelId:" + modelId
                + ";unit:" + unit);
            return null;
        }
        return new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(new ParcelUuid(uuid))
            .setIncludeTxPowerLevel(false)
            .build();
    }
    /**
     * 构建QS一对一扫描广播数据
     * @return 广播数据，构建失败时为null
     */
    private AdvertiseData buildScanDataQS1(String mac, String modelId, int unit, boolean steadyAck, boolean storeAck, int storeCount) {
        // The phone's own MAC is read on every build and passed to buildUuidQS1 together with the
        // scale's MAC.
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidQS1(mac, appMac,modelId, unit,steadyAck,storeAck,storeCount);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanDataQS1，mac:" + mac + ";modelId:" + modelId
                + ";unit:" + unit);
            return null;
        }
        return new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(new ParcelUuid(uuid))
            .setIncludeTxPowerLevel(false)
            .build();
    }
    /**
     * 构建餐食一对一扫描广播数据
     * @param unit      单位
     * @return 广播数据，构建失败时为null
     */
    private AdvertiseData buildScanDataFoodiet(String mac, String modelId, int unit) {
        // As in the QS1 build, the phone's MAC is read on every call and passed alongside the
        // scale's MAC.
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidFoodiet(mac, appMac,modelId, unit);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanDataFoodiet，mac:" + mac + ";modelId:" + modelId
                + ";unit:" + unit);
            return null;
        }
        return new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(new ParcelUuid(uuid))
            .setIncludeTxPowerLevel(false)
            .build();
    }

    /**
     * Empty scan response used by every start call, again without device name or TX power.
     */
    private AdvertiseData buildDefaultData() {
        return new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build();
    }
    // 比较两份广播数据的UUID，忽略最后8个字符
    private boolean isSameUuidPrefix(AdvertiseData myData,AdvertiseData newData){
        // Returns false when either payload or its UUID list is null, and compares only the first
        // UUID. For two 36-character UUID strings, the first 28 characters are compared, so UUIDs
        // differing only in their final 8 hex digits count as the same.
        if(myData != null && newData != null  && myData.getServiceUuids() != null && newData.getServiceUuids() != null) {
            String myUuid = myData.getServiceUuids().get(0).toString();
            String newUuid = newData.getServiceUuids().get(0).toString();
            if(myUuid.length() > 8 && newUuid.length() > 8 && myUuid.substring(0,myUuid.length() - 8).equals(newUuid.substring(0,newUuid.length() - 8))){
                return true;
            }
        }
        return false;
    }
    /**
     * 开始广播
     * <p>
     * 广播数据与上一次相同时，不重新启动广播
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        // Adapter, enabled state and advertiser are checked in that order, and each failure
        // returns false without touching any field. Any exception also returns false and leaves
        // the state unchanged.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData response = buildDefaultData();
            AdvertiseData data = buildScanData(mac, modelId, unit);
            if (data == null) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，构建扫描数据失败");
                return false;
            }
            // The forced restart is consumed here, before startAdvertising runs, so it is spent
            // even if the start later throws.
            if (forceRestart) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                // The whole UUID string must match for a skip. For example, the same mac, model
                // and unit twice gives equal UUIDs, and the call returns true while the current
                // advertisement keeps running.
                if (lastData != null) {
                    String lastUuid = lastData.getServiceUuids().get(0).toString();
                    String uuid = data.getServiceUuids().get(0).toString();
                    if (lastUuid.equals(uuid)) {
                        // 发送重复广播数据，无需重新启动
                        QNLogUtils.log(TAG, "advertise 发送广播时，发送的重复广播数据，无需重新启动");
                        return true;
                    }
                }
            }

            // Required because advertiseCallback is reused, and Android refuses a start with a
            // callback that is already advertising. stop() also clears every remembered payload
            // and forceRestart, so the payload stored below becomes the only one remembered.
            if (advertising) {
                // 停止广播
                stop(context);
            }
            // The result arrives asynchronously through advertiseCallback, so returning true means
            // the request was made, not that advertising succeeded.
            advertiser.startAdvertising(settings, data, response, advertiseCallback);
            // Only lastData is updated here; the QS1 and food payloads survive unless the stop
            // above cleared them.
            lastData = data;
            advertising = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * QS1
     * 开始广播
     * <p>
     * 广播数据与上一次相同时，不重新启动广播
     */
    public boolean advertiseQS1(Context context, String mac, String modelId, int unit,boolean steadyAck, boolean storeAck, int storeCount) {
        // Follows the same sequence as advertise, but stores the payload in qs1Data and logs each
        // early exit and any exception.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙已关闭");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();

            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData response = buildDefaultData();
            AdvertiseData data = buildScanDataQS1(mac, modelId, unit,steadyAck,storeAck,storeCount);
            if (data == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，构建扫描数据失败");
                return false;
            }
            if (forceRestart) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                // Unlike the other two start methods, this uses the prefix comparison, so a new
                // UUID that changes only its last 8 characters leaves the running advertisement
                // untouched and returns true.
                if (isSameUuidPrefix(qs1Data,data)) {
                    // 发送重复广播数据，无需重新启动
                    QNLogUtils.log(TAG, "advertiseQS1 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }
            if (advertising) {
                // 停止广播
                stop(context);
            }
            advertiser.startAdvertising(settings, data, response, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 开启一对一广播发送");
            qs1Data = data;
            advertising = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时失败，错误为："+e.getMessage());
        }
        return false;
    }

    /**
     * 餐食
     * 开始广播
     * <p>
     * 广播数据与上一次相同时，不重新启动广播
     */
    public boolean advertiseFoodiet(Context context, String mac, String modelId, int unit) {
        // Same sequence as advertiseQS1, but stores the payload in foodietData.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙已关闭");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData response = buildDefaultData();
            // 餐食一对一广播
            AdvertiseData data = buildScanDataFoodiet(mac, modelId, unit);
            if (data == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，构建扫描数据失败");
                return false;
            }
            if (forceRestart) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                // Full-string comparison, as in advertise, against the last food payload only.
                if (foodietData != null) {
                    String lastUuid = foodietData.getServiceUuids().get(0).toString();
                    String uuid = data.getServiceUuids().get(0).toString();
                    if (lastUuid.equals(uuid)) {
                        // 发送重复广播数据，无需重新启动
                        QNLogUtils.log(TAG, "advertiseFoodiet 发送广播时，发送的重复广播数据，无需重新启动");
                        return true;
                    }
                }
            }
            if (advertising) {
                // 停止广播
                stop(context);
            }
            advertiser.startAdvertising(settings, data, response, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 开启一对一广播发送");
            foodietData = data;
            advertising = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时失败，错误为："+e.getMessage());
        }
        return false;
    }

    /**
     * 停止广播
     */
    public boolean stop(Context context) {
        // Stops through the shared advertiseCallback, so it ends whichever kind of advertising was
        // started last. When Bluetooth is off or no advertiser exists, it returns false and every
        // flag and payload stays as it was.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙未打开");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，advertiser为null");
                return false;
            }
            advertiser.stopAdvertising(advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "停止广播发送");
            advertising = false;
            forceRestart = false;
            // Clearing all three payloads means none of the start methods can treat its next call
            // as a duplicate.
            qs1Data = null;
            foodietData = null;
            lastData = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "停止广播时失败，错误为："+e.getMessage());
        }
        return false;
    }

    /**
     * 重新开始广播
     */
    public void setResetAdvertise(boolean forceRestart) {
        // Arms (or disarms) the one-shot restart consumed by the next start call that gets past
        // building its data.
        this.forceRestart = forceRestart;
    }

    /**
     * Relays system start results to statusCallback; the failure error code is only logged, not
     * passed on.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            statusCallback.onStartSuccess();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            statusCallback.onStartFailure();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };
}
