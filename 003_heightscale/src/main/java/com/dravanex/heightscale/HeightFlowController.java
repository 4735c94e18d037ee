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
 * This is a child class of the class {@link HeightFlowControl}.
 * <p>
 * It manages the height scale flow, sends commands to the device and decodes
 * the data received.
 *
 * @see HeightScaleManager
 */
public class HeightFlowController extends HeightFlowControl {

    protected HeightFlowController(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        super(context, bleProfileExecutor, device);
    }

    @Override
    public void decode(BluetoothGattCharacteristic characteristic) {
        // A null characteristic or value is only logged, and nothing is replied or delivered.
        if (null == characteristic) {
            QNLogger.logE("HeightScale", "Decoder 收到的特征值为 null");
            return;
        }

        UUID uuid = characteristic.getUuid();
        String uuidShort = ConvertUtils.uuidClip(characteristic.getUuid());

        byte[] data = characteristic.getValue();
        if (null == characteristic.getValue()) {
            QNLogger.logE("HeightScale", "Decoder 收到的 data 为 null");
            return;
        }
        QNLogger.logI("HeightScale", uuidShort + "       收到: " + ConvertUtils.bytes2HexString(data));

        try {
            // An empty value throws here and, like any decode error below, is caught and only
            // logged.
            byte controlWord = data[0];
            switch (controlWord) {
                case 0x12: {
                    ((HeightScaleDecoder) mDecoder).decode0x12(data, mDevice);

                    // The 0x12 frame is what fills the support info, so the unit command can only
                    // be built after it is decoded.
                    setScaleConfig(mOperation.getWeightUnit(), mOperation.getLengthUnit());
                    break;
                }
                // 0x14 is the reply to the unit command; the executor matches it against the
                // pending request queued in setScaleConfig.
                case 0x14: {
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).onResponseHead(data, uuid);
                    break;
                }

                case 0x10: {
                    HeightScaleData heightScaleData = ((HeightScaleDecoder) mDecoder).decode0x10(data, mDevice);

                    HeightScaleManager manager = HeightScaleManager.getInstance(mContext);

                    QNLogger.logE("HeightScale", "收到测量数据: " + heightScaleData);

                    // Only final results and failures are acknowledged; real-time frames and the
                    // heart-rate result get no reply.
                    if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END
                            || heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END
                            || heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                        replyReceivedData();
                    }

                    // Without a manager the acknowledgement is still sent, but the result is not
                    // delivered.
                    if (null != manager) {
                        if (heightScaleData.getDataType() == HeightScaleDataType.REAL_TIME_WEIGHT) {
                            manager.onGetRealTimeWeightData(heightScaleData, (HeightScaleDevice) mDevice);
                        } else if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                            manager.onGetMeasureFatEndData(heightScaleData, (HeightScaleDevice) mDevice);
                        } else if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEART_END) {
                            manager.onGetMeasureHeartEndData(heightScaleData, (HeightScaleDevice) mDevice);
                        } else if (heightScaleData.getDataType() == HeightScaleDataType.REAL_TIME_HEIGHT) {
                            manager.onGetRealTimeHeightData(heightScaleData, (HeightScaleDevice) mDevice);
                        } else if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                            manager.onGetMeasureHeightEndData(heightScaleData, (HeightScaleDevice) mDevice);
                        } else if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                            manager.onMeasureFail((HeightScaleDevice) mDevice);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            QNLogger.logE("HeightScale", "Decode error: " + e);
        }
    }

    @Override
    public void passOperation(Operation operation) {
        mOperation = operation;
        QNLogger.logD("HeightScale", "传入的操作符: " + operation);
    }

    @Override
    public void setScaleConfig(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit) {
        // The weight unit is stored even when no support info exists yet and nothing is sent.
        mOperation.setWeightUnit(targetWeightUnit);
        if (null == ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo()) {
            return;
        }

        // Double scales get no unit command at all.
        if (!((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            int weightUnit = 0x00;
            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    weightUnit = 0x01;
                    break;
                case UNIT_LB:
                    weightUnit = 0x02;
                    break;
                case UNIT_JIN:
                    // A scale without jin support gets kg (0x01) instead.
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 0x04 : 0x01;
                    break;
                case UNIT_ST_LB:
                    // A scale without st+lb support gets lb (0x02) instead.
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 0x03 : 0x02;
                    break;
                // Any other weight unit leaves 0x00 in the command.
                default:
            }

            int lengthUnit = 0x00;
            switch (mOperation.getLengthUnit()) {
                case UNIT_CM:
                    lengthUnit = 0x01;
                    break;
                case UNIT_FT:
                    lengthUnit = 0x02;
                    break;
                default:
            }

            // Command layout: 0x13, device type, weight unit, length unit, then three zero bytes.
            byte[] sendData = ConvertUtils.cmdWithCntCheckSum(new Object[]{
                    0x13,
                    ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                    weightUnit, lengthUnit,
                    0x00, 0x00, 0x00});


            WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(
                    sendData, "type_height_write", "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x14)),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        // The response is accepted before the reply is read, so the task ends even
                        // if byte 5 is missing.
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);

                        // Byte 5 of the 0x14 reply is 1 on success; the result is only logged.
                        boolean isSuccess = receiveData[5] == 1;
                        QNLogger.logInteriorD("HeightScale", "设置单位是否成功: " + isSuccess);

                        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).noticeAllowInteract();
                    }
            );

            QNLogger.logInteriorD("HeightScale", "设置单位");
            ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
        }
    }

    @Override
    public void replyReceivedData() {
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(new Object[]{
                0x1F,
                ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), 0x10});
        WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData, "type_height_write",
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic);
        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }
}
