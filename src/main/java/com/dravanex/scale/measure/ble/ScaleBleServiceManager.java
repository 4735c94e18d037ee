/*
 * Runs one scale connection as a process-wide singleton: startConnection records the scale and
 * user and starts the profile connection, onDeviceConnected picks a decoder by scale category, and
 * bytes from ScaleBleGattManager flow through onReceiveData into that decoder. The decoder calls
 * back here both to send commands, which go to the GATT manager's write methods, and to report
 * results, which go to MeasurePresenter or out as local broadcasts. When the scale has an OTA
 * service and firmware, getScaleInfo queues the whole update at once and onOtaPacketWritten
 * broadcasts progress. onDestroy tears everything down and drops the singleton.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.ota.FirmwareSplitter;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 体脂称蓝牙连接管理器
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleGattManager.ScaleBleManagerCallbacks, QNDecoderCallback {
    private static final String TAG = "ScaleBleServiceManager";

    /**
     * Created by getInstance and set back to null at the end of onDestroy, so the static
     * setMeasureFatMode sees no instance after a teardown.
     */
    private static ScaleBleServiceManager sInstance;
    private ScaleBleGattManager scaleManager;

    // 数据解码器
    private QNDecoder mQNDecoder;
    // 用户和体脂秤
    private BleUser mBleUser;
    private BleScale mBleScale;

    /**
     * Set when discovery finds the legacy service, reset by startConnection, and exposed through
     * isHoltek.
     */
    private boolean mHoltek;

    // OTA参数
    private byte[] firmwareData;
    private FirmwareSplitter firmwareSplitter;
    private boolean isSupportOTA;
    /**
     * Number of OTA writes issued since the current firmware send began; reset in getScaleInfo.
     */
    private int otaWriteCount = 0;

    private MeasurePresenter mMeasurePresenter;

    /**
     * Built lazily; the context is used only when no instance exists, including after onDestroy
     * has cleared it.
     */
    protected static ScaleBleServiceManager getInstance(final Context context) {
        if (sInstance == null)
            sInstance = new ScaleBleServiceManager(context);
        return sInstance;
    }

    /* 私有构造函数*/
    private ScaleBleServiceManager(final Context context) {
        super(context);
    }

    /*初始化Gatt*/
    @Override
    protected BleManager initializeManager() {
        // Keeps a single ScaleBleGattManager for the life of this instance.
        if (scaleManager == null) {
            scaleManager = new ScaleBleGattManager(mContext);
        }
        return scaleManager;
    }

    /**
     * 主动连接
     */
    public void startConnection(Context context, BleScale bleScale, BleUser bleUser) {

        // A missing user or scale cancels instead of connecting: with no GATT manager yet the
        // whole manager is destroyed, otherwise only the link is dropped.
        if (bleUser == null || bleScale == null) {
            if (scaleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                scaleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }

        QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
        mBleUser = bleUser;
        mBleScale = bleScale;
        // The services and firmware of the scale connected before are not this one's.
        mHoltek = false;
        isSupportOTA = false;
        firmwareData = null;
        // mDeviceAddress is inherited; it tags several broadcasts and is handed to the presenter,
        // which is reused across connections.
        mDeviceAddress = bleScale.getMac();
        if (mMeasurePresenter == null) {
            mMeasurePresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mMeasurePresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void stopConnection() {
        this.onDestroy();
    }

    /**
     * Asks the connected scale to measure the body fat or not; its answer comes as
     * BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT.
     *
     * @return false while no scale that can is connected
     */
    static boolean setMeasureFatMode(boolean closeFat) {
        // Short-circuits to false without touching the decoder when there is no instance, no
        // connection or no decoder yet; otherwise the decoder's own answer is returned.
        return sInstance != null && sInstance.mConnected && sInstance.mQNDecoder != null
                && sInstance.mQNDecoder.setMeasureFat(closeFat);
    }

    @Override
    public void onSetMeasureFatResult(boolean success) {
        if (mMeasurePresenter != null)
            mMeasurePresenter.onSetScaleMeasureFatResult(success);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder is chosen here rather than in startConnection, so onReceiveData drops any
        // data arriving before the connection is reported. Category 130 also registers its decoder
        // with DecoderAdapterManager, which onDestroy undoes for the same category.
        if (mBleScale.getScaleCategory() == 130) {
            DoubleDecoderImpl decoder = new DoubleDecoderImpl(mBleScale, mBleUser, this);
            mQNDecoder = decoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(decoder);
        } else if (mBleScale.getScaleCategory() == 1) {
            mQNDecoder = new YolandaDecoderImpl(mBleScale, mBleUser, this);
        } else {
            mQNDecoder = new QNDecoderImpl(mBleScale, mBleUser, this);
        }

    }

    /*BleManagerCallbacks回调接口实现*/
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(final BluetoothGattCharacteristic characteristic) {

        if (mQNDecoder == null) return;

        QNLogUtils.logAndWrite( "收到 " + QNLogUtils.byte2hex(characteristic.getValue()));

        // The characteristic's UUID is passed along so the decoder can tell which characteristic
        // the bytes came from.
        mQNDecoder.decode(characteristic.getUuid(), characteristic.getValue());

    }

    @Override
    public void onLegacyServiceFound() { //Hoteik 的设备
        mHoltek = true;
    }

    @Override
    public void onOtaServiceFound() {
        isSupportOTA = true;
        // Firmware is taken from the scale given to startConnection; it may be null or empty,
        // which getScaleInfo checks before starting an update.
        firmwareData = mBleScale.getFirmwareData();
        firmwareSplitter = new FirmwareSplitter();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // Clearing the decoder first makes onReceiveData ignore data that still arrives during
        // teardown.
        mQNDecoder = null;
        if (mBleScale != null && mBleScale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        // Disconnects only while connected; the presenter then gets state 0 before it is dropped,
        // and the instance is cleared only after super.onDestroy has run.
        if (scaleManager != null && mConnected) {
            scaleManager.disconnect();
        }
        mConnected = false;
        if (mMeasurePresenter != null)
            mMeasurePresenter.onMeasureStateChange(0);

        if (firmwareSplitter != null) {
            firmwareSplitter.clear();
            firmwareSplitter = null;
        }
        mDeviceAddress = null;
        mMeasurePresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        sInstance = null;
    }

    /**
     * 请求蓝牙给体脂秤数据
     *
     * @param characteristic 特征
     * @param data           {@code byte[]}
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID characteristic, byte[] data) {
        QNLogUtils.logAndWrite( "发送 " + QNLogUtils.byte2hex(data));

        // The UUID argument is not used; ScaleBleGattManager picks the data-write characteristic
        // and queues the bytes behind any outstanding write.
        scaleManager.sendData(data);
    }

    @Override
    public boolean isHoltek() {
        return mHoltek;
    }

    /**
     * 请求蓝牙给体脂秤蓝牙数据
     *
     * @param characteristic 特征
     * @param data           {@code byte[]}
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(UUID characteristic, byte[] data) {
        QNLogUtils.logAndWrite( "发送 " + QNLogUtils.byte2hex(data));

        scaleManager.sendBleData(data);
    }

    /**
     * 请求蓝牙给体脂秤型号数据
     *
     * @param characteristic 特征
     * @param data           {@code byte[]}
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(UUID characteristic, byte[] data) {
        QNLogUtils.logAndWrite( "发送型号命令: " + QNLogUtils.byte2hex(data));

        // Model commands skip the write queue in ScaleBleGattManager and go out immediately.
        scaleManager.sendModelData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes reported after the link is gone are dropped, since onDestroy has already
        // sent state 0.
        if (!mConnected)
            return;
        if (mMeasurePresenter != null)
            mMeasurePresenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLb) {
        if (mMeasurePresenter != null)
            mMeasurePresenter.onGetRealTimeWeight(weight, weightLb);
    }

    @Override
    public void onGetData(ScaleMeasuredBean measuredBean) {
        if (mMeasurePresenter != null)
            mMeasurePresenter.onGetData(measuredBean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> data) {
        if (mMeasurePresenter != null)
            mMeasurePresenter.onGetStoreData(data);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID characteristic, ScaleMeasuredBean bean) {
        // The bean is generated before the decoder check; only when a decoder exists and the
        // generated bean is non-null are the body-fat and BMI values and their levels, from the
        // registered level adapter or the default one, sent back to the scale.
        ScaleMeasuredBean generatedBean = bean.generate();
        if (mQNDecoder != null) {
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (adapter == null){
                adapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (generatedBean != null) {
                BleScaleData generatedData = generatedBean.getData();
                mQNDecoder.sendFatAndBmiLevel(characteristic, generatedData.getBodyfat(),
                        adapter.getBodyfatLevel(generatedData),
                        generatedData.getBmi(), adapter.getBmiLevel(generatedData));
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery(UUID characteristic) {
        // Logs false when there is no GATT manager or no battery characteristic; a started read
        // comes back through onReceiveData to the decoder.
        boolean readStarted = scaleManager != null && scaleManager.readBatteryLevel();
        QNLogUtils.log(TAG, "readBattery:" + readStarted);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // Battery, stable-weight, OTA info and progress broadcasts carry the device address so
        // receivers can tell scales apart; the heart-rate and model broadcasts do not carry this
        // extra.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isSupportHeartRate) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupportHeartRate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getWriteScaleModel(String mac, String internalModel) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void writeScaleModelSuccess() {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double weightData) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weightData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getScaleInfo(int scaleVersion, int bleVersion) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        // OTA support is reported alongside the versions so receivers know whether an update can
        // follow.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", isSupportOTA);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // An update starts only with OTA support and non-empty firmware; the mode request, every
        // packet and the end packet are all handed to sendOtaData here, where the first goes out
        // at once if nothing is outstanding and the rest wait in the GATT manager's queue, each
        // released by the previous write's completion.
        if (firmwareData != null && isSupportOTA && firmwareData.length > 0) {
            firmwareSplitter.setFirmware(firmwareData);
            otaWriteCount = 0;
            /*顺序如下
             * ***第一步*********
             * 请求进入OTA模式
             * 0x01 0xff
             * ***第二步*********
             * 连续发送数据包
             * OTA DATA CMD
             * ***第三步********
             * 结束标识+校验
             * */
            byte[] otaModeRequest = new byte[]{0x01, (byte) 0xff};
            scaleManager.sendOtaData(otaModeRequest);

            byte[] pack;
            while (firmwareSplitter.hasNext()) {
                pack = firmwareSplitter.nextPacket();
                scaleManager.sendOtaData(pack);
                if (firmwareSplitter.isLastPacket()) {
                    byte[] endPack = new byte[8];
                    int length = firmwareSplitter.getLength();
                    endPack[0] = (byte) 0x02;
                    endPack[1] = (byte) 0xff;
                    // The length goes in little-endian, followed by its bitwise complement, also
                    // little-endian; for length 0x1234, bytes 2 to 5 are 0x34, 0x12, 0xCB, 0xED.
                    endPack[2] = (byte) (length & 0xff);
                    endPack[3] = (byte) ((length >> 8) & 0xff);
                    endPack[4] = (byte) (~length & 0xff);
                    endPack[5] = (byte) ((~length >> 8) & 0xff);
                    // The checksum is computed by the splitter from the last packet and written
                    // into the end packet before it is queued.
                    int checkSum = firmwareSplitter.calculateChecksum(pack);
                    firmwareSplitter.writeChecksum(endPack, checkSum);
                    scaleManager.sendOtaData(endPack);
                }
            }
        }
    }

    @Override
    public void onOtaPacketWritten() {
        // Each OTA write, including the mode request and end packets, advances otaWriteCount. For
        // example, with 50 packets the first write reports floor(1 / 50 * 100) = 2 percent.
        if (firmwareSplitter != null && firmwareSplitter.getPacketCount() > 0) {
            QNLogUtils.logAndWrite(TAG, "已发送数量=" + otaWriteCount + "，总数量=" + firmwareSplitter.getPacketCount());
            otaWriteCount++;
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            // The floored percentage of issued writes over the packet count; the surrounding guard
            // keeps the packet count above zero, so the division is always defined.
            intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_PROGRESS", (int) Math.floor(otaWriteCount * 1.0 / firmwareSplitter.getPacketCount() * 100));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
