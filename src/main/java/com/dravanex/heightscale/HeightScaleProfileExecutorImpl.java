/*
 * Sets up and tears down one height-scale session on top of BleProfileExecutor. When services are
 * ready it binds the notify and write characteristics from one of two services and creates the
 * HeightFlowController. It then queues the notification enable and tells HeightScaleManager of the
 * connection, and the controller decodes every notification after that. On failure or disconnect
 * the manager drops this executor. While no controller exists, the public commands answer
 * DEVICE_NOT_ALLOW_INTERACT.
 */
package com.dravanex.heightscale;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.feature.request.EnableRequest;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.heightscale.constant.HeightScaleUUID;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

/**
 * The connection to one height scale. It binds the scale's notify and write characteristics
 * (service 78b2 or abf0), turns on notifications, and hands every notification to its
 * {@link HeightFlowController}.
 */
public class HeightScaleProfileExecutorImpl extends BleProfileExecutor {

    private final HeightScaleDevice mDevice;
    private final Operation mOperation;
    /**
     * Null before services are ready and again after a disconnect; the null check in every method
     * relies on this.
     */
    private HeightFlowController mFlowController;

    public HeightScaleProfileExecutorImpl(Context context, HeightScaleDevice device, Operation operation) {
        super(context, device);
        mDevice = device;
        mOperation = operation;
    }

    @Override
    protected boolean onServicesReady() {
        // Both characteristics must bind from the same service; the 78b2 pair is tried first, and
        // abf0 only when that fails.
        boolean bound = bindCharacteristic("type_height_notification", HeightScaleUUID.HEIGHT_SCALE_SERVICE_78B2.getUUID(),
                HeightScaleUUID.HEIGHT_SCALE_CHARACTERISTIC_8A82.getUUID())
                && bindCharacteristic("type_height_write", HeightScaleUUID.HEIGHT_SCALE_SERVICE_78B2.getUUID(),
                HeightScaleUUID.HEIGHT_SCALE_CHARACTERISTIC_8A83.getUUID());
        if (!bound) {
            bound = bindCharacteristic("type_height_notification", HeightScaleUUID.HEIGHT_SCALE_SERVICE_ABF0.getUUID(),
                    HeightScaleUUID.HEIGHT_SCALE_CHARACTERISTIC_ABF1.getUUID())
                    && bindCharacteristic("type_height_write", HeightScaleUUID.HEIGHT_SCALE_SERVICE_ABF0.getUUID(),
                    HeightScaleUUID.HEIGHT_SCALE_CHARACTERISTIC_ABF2.getUUID());
        }
        if (!bound) {
            // Neither pair was found, so no controller is created and nothing is queued.
            return false;
        }
        // Created before the enable task is queued, so the first notification already has a
        // decoder.
        mFlowController = new HeightFlowController(mContext, this, new HeightScaleDecoder(), mDevice, mOperation);
        // The scale sends its 0x12 frame once notifications are on; that starts the setup flow.
        addTask(EnableRequest.buildEnableRequest("type_height_notification", this::enableCharacteristic));
        HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
        // When getInstance gives null, the connection is not reported.
        if (null != manager) {
            manager.onConnected(mDevice);
        }
        return true;
    }

    @Override
    protected void onDataReceived(BluetoothGattCharacteristic characteristic) {
        // Values that arrive before setup or after a disconnect are dropped.
        if (null != mFlowController) {
            mFlowController.decode(characteristic);
        }
    }

    @Override
    protected void onConnectFail() {
        HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
        if (null != manager) {
            manager.removeDevice(mDevice.getMac(), this);
            manager.onConnectFail(mDevice);
        }
    }

    @Override
    protected void onDisconnected() {
        mDevice.setAllowInteract(false);
        HeightFlowController flowController = mFlowController;
        // The field is nulled before release, so any command issued meanwhile already gets
        // DEVICE_NOT_ALLOW_INTERACT instead of reaching a controller that is being released.
        mFlowController = null;
        if (null != flowController) {
            flowController.release();
        }
        HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
        if (null != manager) {
            manager.removeDevice(mDevice.getMac(), this);
            manager.onDisconnected(mDevice);
        }
    }

    public LibResponse setScaleUnit(WeightUnitEnum weightUnit, LengthEnum lengthUnit) {
        // Without a controller the scale is either not set up yet or already gone.
        if (null == mFlowController) {
            return LibBleResponse.DEVICE_NOT_ALLOW_INTERACT;
        }
        return mFlowController.setScaleUnit(weightUnit, lengthUnit);
    }

    public LibResponse sendWifiInfo(HeightScaleWifiInfo wifiInfo) {
        if (null == mFlowController) {
            return LibBleResponse.DEVICE_NOT_ALLOW_INTERACT;
        }
        return mFlowController.sendWifiInfo(wifiInfo);
    }
}
