/*
 * The app drives this handler in order. onServiceSearchComplete picks the service family and
 * creates the decoder, onGetBleData feeds each received value into that decoder, and
 * onDisconnected tears it down. The inner Link is both the decoder's callback and a measurement
 * presenter bound to the scale's MAC. Through Link, the decoder's write and read requests leave
 * via the delegate, while battery and measurement results go out as local broadcasts. The legacy
 * flag, set once the services are known, decides which service and characteristics every write
 * uses.
 */
package com.qn.device.out;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * Measures with an ordinary scale (categories 1, 100, 130) over a Bluetooth link that the app runs
 * itself; made by {@link QNBleApi#buildProtocolHandler}. The app connects the scale, enables the
 * notifications of its characteristics and hands in what it finds and receives; the scale's
 * decoder answers through the {@link QNBleProtocolDelegate}, and the states and measurements reach
 * the listener set with {@link QNBleApi#setDataListener}.
 */
public class QNBleProtocolHandler {
    private final BleScale scale;
    private final BleUser user;
    private final QNBleProtocolDelegate delegate;
    private final Link link;
    private QNDecoder decoder;
    /**
     * True when the older service is listed; it then wins even if the newer service is listed as
     * well.
     */
    private boolean legacy;

    QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.scale = scale;
        this.user = user;
        this.delegate = delegate;
        link = new Link(device.getMac(), context);
    }

    /**
     * The link is up and these services were found. Without the scale's service the error 1210
     * goes to the connection listener and nothing starts.
     */
    public void onServiceSearchComplete(List<String> serviceUUIDs) {
        // Each listed string is parsed as a UUID, and a malformed entry makes UUID.fromString
        // throw.
        legacy = has(serviceUUIDs, BleConst.UUID_IBT_SERVICES_1);
        if (!legacy && !has(serviceUUIDs, BleConst.UUID_IBT_SERVICES)) {
            link.onError("scale service not found", CheckException.ERROR_SERVICE_NOT_SUPPORTED);
            return;
        }
        // Worked cases: category 130 gets the dual-mode decoder, category 1 the category-1
        // decoder, and 100 or any other category the default decoder.
        if (scale.getScaleCategory() == 130) {
            decoder = new DoubleDecoderImpl(scale, user, link);
        } else if (scale.getScaleCategory() == 1) {
            decoder = new YolandaDecoderImpl(scale, user, link);
        } else {
            decoder = new QNDecoderImpl(scale, user, link);
        }
        // State 1 is reported only after a decoder exists, so every value that arrives from then
        // on is decoded.
        link.onMeasureStateChange(1);
    }

    /**
     * A value the scale notified, or the value of a characteristic read for the delegate.
     */
    public void onGetBleData(String characteristicUUID, byte[] data) {
        // Values that arrive before the service check, after a failed check or after a disconnect
        // are dropped, because no decoder exists then.
        if (decoder != null) {
            decoder.decode(UUID.fromString(characteristicUUID), data);
        }
    }

    /**
     * The link is down: the measurement ends, and later values are ignored.
     */
    public void onDisconnected() {
        // A second disconnect, or one before any decoder was made, does nothing and sends no
        // state.
        if (decoder == null) return;
        ((BaseDecoder) decoder).doOnDestroy();
        // Clearing the decoder also makes a late onNeedSetFatAndBmiLevel callback send nothing.
        decoder = null;
        // State 0 is sent only after the decoder has been destroyed.
        link.onMeasureStateChange(0);
    }

    private static boolean has(List<String> uuids, UUID uuid) {
        // The list must not be null, since it is iterated directly.
        for (String s : uuids) {
            if (uuid.equals(UUID.fromString(s))) return true;
        }
        return false;
    }

    /**
     * The decoder's side: its writes go to the delegate, its results out as the scale service's
     * broadcasts do.
     */
    private class Link extends MeasurePresenter implements QNDecoderCallback {
        Link(String deviceAddress, Context ctx) {
            super(deviceAddress, ctx);
        }

        private void write(UUID characteristic, byte[] data) {
            // Writes always go to the service the scale was found with, chosen by legacy at the
            // time of the write.
            UUID service = legacy ? BleConst.UUID_IBT_SERVICES_1 : BleConst.UUID_IBT_SERVICES;
            delegate.writeCharacteristicValue(service.toString(), characteristic.toString(), data);
        }

        @Override
        public void onWriteScaleData(UUID uuid, byte[] data) {
            // The decoder's uuid argument is not used here. The target characteristic depends only
            // on legacy, and on legacy scales all three write kinds go to the same characteristic.
            write(legacy ? BleConst.UUID_IBT_WRITE_1 : BleConst.UUID_IBT_WRITE, data);
        }

        @Override
        public void onWriteBleData(UUID uuid, byte[] data) {
            write(legacy ? BleConst.UUID_IBT_WRITE_1 : BleConst.UUID_IBT_BLE_WRITER, data);
        }

        @Override
        public void onWriteModelData(UUID uuid, byte[] data) {
            write(legacy ? BleConst.UUID_IBT_WRITE_1 : BleConst.UUID_IBT_BLE_INTERNAL_MODEL, data);
        }

        @Override
        public boolean isHoltek() {
            // Tells the decoder which service family was found.
            return legacy;
        }

        @Override
        public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean bean) {
            ScaleMeasuredBean generatedBean = bean.generate();
            // Nothing is sent when the bean yields no generated value or when the decoder is gone
            // after a disconnect.
            if (decoder == null || generatedBean == null) return;
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            // Without an app-supplied level adapter, the default one rates body fat and BMI.
            if (adapter == null) adapter = new DefaultFatAndBmiLevelAdapter();
            BleScaleData data = generatedBean.getData();
            decoder.sendFatAndBmiLevel(uuid, data.getBodyfat(), adapter.getBodyfatLevel(data),
                    data.getBmi(), adapter.getBmiLevel(data));
        }

        @Override
        public void readBattery(UUID uuid) {
            // The read always goes to the battery service, with the characteristic the decoder
            // names.
            delegate.readCharacteristicValue(BleConst.UUID_BATTERY_INFO_SERVICE.toString(), uuid.toString());
        }

        @Override
        public void onGetBatteryInfo(int battery) {
            // deviceAddress and context are inherited from MeasurePresenter. The address extra
            // lets receivers keep only this scale's battery level.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // What follows has no listener in the SDK.
        @Override
        public void isHeartRateScale(boolean isSupportHeartRate) {
        }

        @Override
        public void getWriteScaleModel(String mac, String internalModel) {
        }

        @Override
        public void writeScaleModelSuccess() {
        }

        @Override
        public void getStableWeightData(double weightKg) {
        }

        @Override
        public void getScaleInfo(int scaleVersion, int bleVersion) {
        }
    }
}
