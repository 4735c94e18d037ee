package com.dravanex.heightscale;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Pair;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.feature.TaskResponseCode;
import com.dravanex.blecenter.feature.request.WriteRequest;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.constant.HeightScaleDataType;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;

import java.util.UUID;

/**
 * Handles the messages sent to and received from the height scale.
 */
public class HeightFlowController extends HeightFlowControl {

    private static final String TAG = "HeightScale";

    /**
     * The executor and device are handed to the base class, which keeps them as
     * mBleProfileExecutor and mDevice.
     */
    protected HeightFlowController(Context context, HeightScaleProfileExecutorImpl profileExecutor, HeightScaleDevice device) {
        super(context, profileExecutor, device);
    }

    /**
     * Decodes a received characteristic value by its command byte.
     */
    @Override
    public void decode(BluetoothGattCharacteristic characteristic) {
        // A null characteristic is logged and dropped, so nothing is decoded or acknowledged.
        if (null == characteristic) {
            QNLogger.logE(TAG, "Decoder \u6536\u5230\u7684\u7279\u5f81\u503c\u4e3a null");
            return;
        }

        UUID uuid = characteristic.getUuid();
        String clipUUID = ConvertUtils.uuidClip(characteristic.getUuid());
        byte[] data = characteristic.getValue();
        // A null value stops here, before the command byte at index 0 is read.
        if (null == characteristic.getValue()) {
            QNLogger.logE(TAG, "Decoder \u6536\u5230\u7684 data \u4e3a null");
            return;
        }

        QNLogger.logI(TAG, clipUUID + "       \u6536\u5230: " + ConvertUtils.bytes2HexString(data));

        // Byte 0 is the command: 0x10 is a measurement, 0x12 is support info and 0x14 is the reply
        // to the 0x13 unit command.
        switch (data[0]) {
            case 0x10:

                HeightScaleDecoder decoder = (HeightScaleDecoder) mDecoder;

                HeightScaleData measureData = decoder.decode0x10(data, (HeightScaleDevice) mDevice);
                HeightScaleManager manager = HeightScaleManager.getInstance(mContext);

                QNLogger.logE(TAG, "\u6536\u5230\u6d4b\u91cf\u6570\u636e: " + measureData);

                // Only fat end, height end and failure frames get the 0x1F acknowledgement.
                // Real-time and heart end frames are passed on without one. The acknowledgement is
                // queued before listeners are called.
                if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAT_END ||
                        measureData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END ||
                        measureData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                    replyReceivedData();
                }

                // getInstance returns null when no application context resolves. The frame is then
                // still acknowledged but reaches no listener.
                if (null != manager) {
                    if (measureData.getDataType() == HeightScaleDataType.REAL_TIME_WEIGHT) {
                        manager.onGetRealTimeWeightData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                        manager.onGetMeasureFatEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_HEART_END) {
                        manager.onGetMeasureHeartEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.REAL_TIME_HEIGHT) {
                        manager.onGetRealTimeHeightData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                        manager.onGetMeasureHeightEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                        manager.onMeasureFail((HeightScaleDevice) mDevice);
                    }
                }


                break;
            // The support info must be stored before setScaleConfig runs, because setScaleConfig
            // returns early while it is null and reads the device type and unit flags from it.
            case 0x12:
                HeightScaleDecoder decoder1 = (HeightScaleDecoder) mDecoder;
                decoder1.decode0x12(data, (HeightScaleDevice) mDevice);
                // mOperation must already be set by passOperation, since its units are read here.
                setScaleConfig(mOperation.getWeightUnit(), mOperation.getLengthUnit());
                break;
            // The unit reply goes to the executor together with the characteristic UUID.
            case 0x14:

                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).onResponseHead(data, uuid);

                break;
            default:
                break;
        }
    }

    @Override
    public void passOperation(Operation operation) {
        // This must be called before any 0x12 frame arrives, because the 0x12 branch and
        // setScaleConfig read mOperation.
        mOperation = operation;
        QNLogger.logD(TAG, "\u4f20\u5165\u7684\u64cd\u4f5c\u7b26: " + mOperation);
    }

    /**
     * Sets the scale configuration; currently only the weight and length units.
     */
    @Override
    public void setScaleConfig(WeightUnitEnum weightUnit, LengthEnum lengthUnit) {
        // The weight unit is stored before the checks below, so it is kept even when no 0x13
        // command is sent. The length unit comes from mOperation, not from the parameter.
        mOperation.setWeightUnit(weightUnit);

        if (null == ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo()) {
            QNLogger.logE(TAG, "setScaleConfig: HeightScaleSupportInfo is null");
            return;
        }

        // Dual scales get no unit command. For them, noticeAllowInteract is not called from here.
        if (!((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            WriteRequest writeRequest;

            // A unit that matches no case is sent as 0.
            int unitValue = 0;
            int lengthUnitValue = 0;

            // Unit codes are single-bit values 1, 2, 4, 8 and 16. An unsupported unit falls back:
            // jin to kg (1), and st+lb or st to lb (2).
            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    unitValue = 1;
                    break;
                case UNIT_LB:
                    unitValue = 2;
                    break;
                case UNIT_JIN:
                    unitValue = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 4 : 1;
                    break;
                case UNIT_ST_LB:
                    unitValue = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 8 : 2;
                    break;
                case UNIT_ST:
                    unitValue = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportSt() ? 16 : 2;
                    break;
                default:
                    break;
            }

            switch (mOperation.getLengthUnit()) {
                case UNIT_CM:
                    lengthUnitValue = 1;
                    break;
                case UNIT_FT_IN:
                    lengthUnitValue = 2;
                    break;
                default:
                    break;
            }

            // Command 0x13 carries the device type, the weight code, the length code and three
            // zero bytes. For example, st on a scale without st support, with ft-in, sends type,
            // 2, 2, 0, 0, 0.
            byte[] writeData = ConvertUtils.cmdWithCntCheckSum(0x13, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                    unitValue, lengthUnitValue, 0, 0, 0);

            // The task completes on a notification whose byte 0 is 0x14.
            writeRequest = WriteRequest.buildResponseWriteRequest(writeData,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair(0, (byte) 0x14)),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        // The reply is accepted as success whatever byte 5 holds. The status is
                        // only logged, and interaction is allowed either way.
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                        boolean status = receiveData[5] == 0x01;
                        QNLogger.logInteriorD(TAG, "\u8bbe\u7f6e\u5355\u4f4d\u662f\u5426\u6210\u529f: " + status);

                        // Only after the unit response is the device ready for interaction
                        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).noticeAllowInteract();
                    });

            QNLogger.logInteriorD(TAG, "\u8bbe\u7f6e\u5355\u4f4d");
            ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
        }
    }

    /**
     * Tells the scale that the measurement data was received.
     */
    @Override
    public void replyReceivedData() {
        // The device type is read from the support info, so this relies on a 0x12 frame having
        // been decoded. The trailing 0x10 matches the measurement command byte.
        byte[] writeData = ConvertUtils.cmdWithCntCheckSum(0x1F, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                0x10);
        WriteRequest writeRequest;

        // Unlike the 0x13 command, this write waits for no reply.
        writeRequest = WriteRequest.buildWriteRequest(writeData,
                "type_height_write",
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic);

        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }
}
