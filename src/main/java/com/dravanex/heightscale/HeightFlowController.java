package com.dravanex.heightscale;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibProtocolResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.feature.ComposeTask;
import com.dravanex.blecenter.feature.SingleTask;
import com.dravanex.blecenter.feature.TaskResponseCode;
import com.dravanex.blecenter.feature.request.EnableRequest;
import com.dravanex.blecenter.feature.request.WriteRequest;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.utils.CharacteristicUtils;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.heightscale.constant.HeightScaleDataType;
import com.dravanex.heightscale.constant.HeightTaskType;
import com.dravanex.heightscale.model.HeightScaleData;
import com.dravanex.heightscale.model.HeightScaleDevice;
import com.dravanex.heightscale.model.HeightScaleWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 身高秤通讯逻辑总控
 * Handles the height scale protocol. It dispatches incoming notifications by their first byte, and
 * queues unit, time, storage and Wi-Fi pairing writes on the profile executor.
 * Drives the height scale's command flow. After a 0x12 notification it sends unit config (0x13)
 * and then time sync (0x20). The 0x21 reply opens interaction and asks for stored records.
 * Pair-net sends the WiFi, server and OTA settings as one queued composite task.
 * It manages the height scale flow, sends commands to the device and decodes
 * the data received.
 *
 * @see HeightScaleManager
 */
public class HeightFlowController extends HeightFlowControl {

    /**
     * Context, executor and device are handed to the parent. The casts in this class assume the
     * executor and device are the height-scale types.
     */
    protected HeightFlowController(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        super(context, bleProfileExecutor, device);
    }

    protected HeightFlowController(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDecoder decoder, HeightScaleDevice device, Operation operation) {
        super(context, bleProfileExecutor, decoder, device, operation);
    }

    /**
     * Decodes a received characteristic value by its command byte.
     */
    @Override
    public void decode(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (null == bluetoothGattCharacteristic) {
            QNLogger.logE("HeightScale", "Decoder 收到的特征值为 null");
            return;
        }
        UUID uuid = bluetoothGattCharacteristic.getUuid();
        String uuidClip = ConvertUtils.uuidClip(bluetoothGattCharacteristic.getUuid());
        byte[] data = bluetoothGattCharacteristic.getValue();
        // A missing value is logged and dropped before byte 0 is read.
        if (null == bluetoothGattCharacteristic.getValue()) {
            QNLogger.logE("HeightScale", "Decoder 收到的 data 为 null");
            return;
        }
        QNLogger.logI("HeightScale", uuidClip + "       收到: " + ConvertUtils.bytes2HexString(data));
        // The opcode is the first byte of the frame. Opcodes not listed here are ignored.
        //指令分发
        switch (data[0]) {
            // 测量数据
            case 0x10:
                HeightScaleData measureData = ((HeightScaleDecoder) mDecoder).decode0x10(data, (HeightScaleDevice) mDevice);
                QNLogger.logE("HeightScale", "收到测量数据: " + measureData);
                // Only fat-end, height-end and failure frames are acknowledged with 0x1F.
                // Real-time frames and heart-end frames are passed on without any reply. The
                // acknowledgement is queued even when no device manager is set.
                if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAT_END
                        || measureData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END
                        || measureData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                    //测量完成回复秤
                    replyReceivedData();
                }
                if (null != getDeviceManager()) {
                    if (measureData.getDataType() == HeightScaleDataType.REAL_TIME_WEIGHT) {
                        // 实时体重
                        getDeviceManager().onGetRealTimeWeightData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                        // 测量脂肪结束
                        getDeviceManager().onGetMeasureFatEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_HEART_END) {
                        // 测量心率结束
                        getDeviceManager().onGetMeasureHeartEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.REAL_TIME_HEIGHT) {
                        // 实时身高
                        getDeviceManager().onGetRealTimeHeightData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                        // 测量身高结束
                        getDeviceManager().onGetMeasureHeightEndData(measureData, (HeightScaleDevice) mDevice);
                    } else if (measureData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                        // 测量失败
                        getDeviceManager().onMeasureFail((HeightScaleDevice) mDevice);
                    }
                }

                break;
            case 0x12:
                ((HeightScaleDecoder) mDecoder).decode0x12(data, (HeightScaleDevice) mDevice);

                // A 0x12 frame starts the setup sequence: automatic unit set, then time sync, then
                // the allow-interact notice, then the storage read. Each step is queued from the
                // reply callback of the one before, so they run in this order. The units reused
                // here are the ones last stored in mOperation.
                // 解析后设置单位并同步时间
                setScaleUnit(HeightTaskType.AUTO_SET_SCALE_UNIT, mOperation.getWeightUnit(), mOperation.getLengthUnit());
                break;
            // 0x14 and 0x21 are the replies that setScaleUnit and syncScaleTime wait for. The
            // executor matches them by their first byte and completes the pending task.
            // 设置单位回复
            case 0x14:
            case 0x21:
                ((HeightScaleProfileExecutorImpl) mProfileExecutor).onResponseHead(data, uuid);
                break;
            // 读取称端存储回复
            case 0x23:
                List<HeightScaleData> storageDataList = ((HeightScaleDecoder) mDecoder).decode0x23(data, (HeightScaleDevice) mDevice);
                // The decoder's storage list is cleared only when it is handed to a manager. With
                // no manager, or an empty result, nothing is cleared and nothing is reported.
                if (null != storageDataList && !storageDataList.isEmpty() && null != getDeviceManager()) {
                    ((HeightScaleDecoder) mDecoder).clearStorageDataList();
                    getDeviceManager().onGetStorageData(storageDataList, (HeightScaleDevice) mDevice);
                }
                break;
            // These odd opcodes are the replies to the Wi-Fi pairing frames sent by sendWifiInfo.
            // They are routed only for double scales, the only kind sendWifiInfo accepts.
            case 0x61:
            case 0x63:
            case 0x65:
            case 0x67:
            case 0x69:
            case 0x6b:
            case 0x6f:
            case 0x71:
            case 0x73:
                if (null != mDevice && ((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor).onResponseHead(data, uuid);
                }
                break;
            // 配网结果
            case 0x74:
                if (null != mDevice && ((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
                    boolean isPairSuccess = ((HeightScaleDecoder) mDecoder).decode0x74(data);
                    QNLogger.logD("HeightScale", "配网结果: " + isPairSuccess);

                    // The 0x75 acknowledgement of the pair result is sent only when a device
                    // manager is present.
                    if (null != getDeviceManager()) {
                        replyReceivedPairNetResult();

                        if (isPairSuccess) {
                            getDeviceManager().onPairNetSuccess((HeightScaleDevice) mDevice);
                        } else {
                            getDeviceManager().onPairNetFail((HeightScaleDevice) mDevice);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Must be called before frame 18 arrives, because setScaleConfig reads and writes mOperation.
     */
    @Override
    public void passOperation(Operation operation) {
        this.mOperation = operation;
        QNLogger.logD("HeightScale", "传入的操作符: " + operation);
    }

    /**
     * Sets the scale configuration; currently only the weight and length units.
     */
    @Override
    public void setScaleConfig(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit) {
        // The requested units are stored even when support info is missing. In that case
        // nothing is sent and no result callback fires.
        mOperation.setWeightUnit(targetWeightUnit);
        mOperation.setLengthUnit(targetLengthUnit);
        if (null == ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo()) {
            QNLogger.logE("HeightScale", "setScaleConfig: HeightScaleSupportInfo is null");
            return;
        }

        byte[] sendData = null;
        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            // On double scales the length byte is always 0 and UNIT_ST has no mapping. An unmapped
            // unit keeps the starting value 1, the same code as UNIT_KG.
            int weightUnit = 1;
            switch (mOperation.getWeightUnit()){
                case UNIT_KG:
                    weightUnit = 1;
                    break;
                case UNIT_LB:
                    weightUnit = 2;
                    break;
                case UNIT_JIN:
                    // Units the scale does not support fall back to a supported code. Jin falls
                    // back to the kg code, and st:lb to the lb code.
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 4 : 1;
                    break;
                case UNIT_ST_LB:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 8 : 2;

                    break;
                default:
                    break;
            }
            sendData = ConvertUtils.cmdWithCntCheckSum(
                    19,
                    ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                    weightUnit,
                    0,
                    0,
                    0,
                    0);
        } else {
            // On other scales an unmapped unit leaves 0 in the frame, unlike the double-scale
            // branch.
            int weightUnit = 0;
            switch (mOperation.getWeightUnit()){
                case UNIT_KG:
                    weightUnit = 1;
                    break;
                case UNIT_LB:
                    weightUnit = 2;
                    break;
                case UNIT_JIN:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 4 : 1;
                    break;
                case UNIT_ST_LB:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 8 : 2;
                    break;
                case UNIT_ST:
                    // UNIT_ST is only offered on this branch and falls back to the lb code 2 when
                    // unsupported.
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportSt() ? 16 : 2;
                    break;
                default:
                    break;
            }

            int lengthUnit = 0;
            switch (mOperation.getLengthUnit()){
                case UNIT_CM:
                    lengthUnit = 1;
                    break;
                case UNIT_FT_IN:
                    lengthUnit = 2;
                    break;

                default:
                    break;
            }
            sendData = ConvertUtils.cmdWithCntCheckSum(
                    19,
                    ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                    weightUnit,
                    lengthUnit,
                    0,
                    0,
                    0);
        }

        WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 20)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    // Byte 5 of reply 20 equal to 1 means success. The manager hears the result
                    // either way.
                    boolean success = receiveData[5] == 1;
                    TaskResponseCode taskResponseCode = success ? TaskResponseCode.SUCCESS : TaskResponseCode.SET_UNIT_FAIL;
                    singleTask.acceptResponse(taskResponseCode);
                    QNLogger.logInteriorD("HeightScale", "设置单位是否成功: " + success);

                    HeightScaleManager manager = HeightScaleManager.getInstance(mContext);

                    if (null != manager) {
                        manager.onSetUnitResult(taskResponseCode, (HeightScaleDevice) mDevice);
                    }
                }
        );
        // Queued like the other writes, so it runs after any task already in the executor queue.
        QNLogger.logInteriorD("HeightScale", "设置单位");
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }

    /**
     * A user-facing unit change, checked against isAllowInteract and reported through
     * onSetUnitResult.
     */
    @Override
    public LibResponse setScaleUnit(@NonNull WeightUnitEnum targetWeightUnit, @NonNull LengthEnum targetLengthUnit) {
        return setScaleUnit(HeightTaskType.SET_SCALE_UNIT, targetWeightUnit, targetLengthUnit);
    }

    @Override
    public LibResponse setScaleUnit(@NonNull HeightTaskType taskType, @NonNull WeightUnitEnum targetWeightUnit, @NonNull LengthEnum targetLengthUnit) {
        // The automatic call runs during setup, before syncScaleTime's reply calls
        // noticeAllowInteract, so only user-requested calls are checked against isAllowInteract.
        if (!taskType.match(HeightTaskType.AUTO_SET_SCALE_UNIT)) {
            if (!((HeightScaleDevice) mDevice).isAllowInteract()) {
                return LibBleResponse.DEVICE_NOT_ALLOW_INTERACT;
            }
        }

        // 不支持，退出
        if (null == ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo()) {
            return LibBleResponse.ILLEGAL_DEVICE;
        }

        // The requested units are stored before any frame is built or sent. They stay in
        // mOperation even if the scale later rejects them, and the next automatic set after a 0x12
        // frame reuses them.
        mOperation.setWeightUnit(targetWeightUnit);
        mOperation.setLengthUnit(targetLengthUnit);
        byte[] sendData;

        // Double scales have no UNIT_ST case, so stone falls to the default kg code. The length
        // byte is always 0x00 here, so the length unit is stored but not sent.
        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            // 备忘  0x01 KG  0x02 LB  0x04 斤  0x08 ST:LB
            int weightSendData;

            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    weightSendData = 0x1;
                    break;
                case UNIT_LB:
                    weightSendData = 0x2;
                    break;
                case UNIT_JIN: // 市斤
                    // If the scale does not support jin, this falls back to the kg code. ST_LB
                    // falls back to lb in the same way.
                    weightSendData = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 0x4 : 0x1;
                    break;
                case UNIT_ST_LB: // 英石和磅
                    weightSendData = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 0x8 : 0x2;
                    break;
                default:
                    weightSendData = 0x1;
                    break;
            }
            sendData = ConvertUtils.cmdWithCntCheckSum(0x13, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), weightSendData, 0x00, 0x00, 0x00, 0x00);
        } else {
            // Unit codes are single-bit values 1, 2, 4, 8 and 16. An unsupported unit falls back:
            // jin to kg (1), and st+lb or st to lb (2).
            // 备忘  0x01 KG  0x02 LB  0x04 斤  0x08 ST:LB  0x10 ST
            int weightSendData;

            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    weightSendData = 0x1;
                    break;
                case UNIT_LB:
                    weightSendData = 0x2;
                    break;
                case UNIT_JIN: // 市斤
                    weightSendData = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 0x4 : 0x1;
                    break;
                case UNIT_ST_LB: // 英石和磅
                    weightSendData = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 0x8 : 0x2;
                    break;
                case UNIT_ST: // 英石
                    // If the scale does not support stone, this falls back to the lb code. Any
                    // unit not listed sends 0x0, and so does any length other than cm or ft+in.
                    weightSendData = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportSt() ? 0x10 : 0x2;
                    break;
                default:
                    weightSendData = 0x0;
                    break;
            }

            // LengthUnit  0x01 CM  0x02 FT/IN
            int lengthSendData;

            switch (mOperation.getLengthUnit()) {
                case UNIT_CM:
                    lengthSendData = 0x1;
                    break;
                case UNIT_FT_IN: // 英尺+英寸
                    lengthSendData = 0x2;
                    break;
                default:
                    lengthSendData = 0x0;
                    break;
            }
            // Command layout: 0x13, device type, weight unit, length unit, then three zero bytes.
            sendData = ConvertUtils.cmdWithCntCheckSum(0x13, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), weightSendData, lengthSendData, 0x00, 0x00, 0x00);
        }

        WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                taskType,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x14)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {

                    // The unit reply carries its status in byte 5, and 0x1 means the scale
                    // accepted the unit.
                    // 设置单位是否成功
                    boolean setSucc = (receiveData[5] == 0x1);

                    // On the automatic path the task is completed even when the unit was rejected,
                    // and the time sync is always queued next. A failed unit never stops the setup
                    // sequence.
                    if (taskType.match(HeightTaskType.AUTO_SET_SCALE_UNIT)) {
                        singleTask.acceptResponse(setSucc ? LibCommonResponse.SUCCESS : LibProtocolResponse.SET_UNIT_FAIL);
                        syncScaleTime();
                    } else if (taskType.match(HeightTaskType.SET_SCALE_UNIT)) {
                        LibResponse response = setSucc ? LibCommonResponse.SUCCESS : LibProtocolResponse.SET_UNIT_FAIL;
                        singleTask.acceptResponse(response);

                        if (null != getDeviceManager()) {
                            getDeviceManager().onSetUnitResult(response, (HeightScaleDevice) mDevice);
                        }
                    }
                }
        );
        QNLogger.logInteriorD("HeightScale", "设置单位");
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
        // SUCCESS only means the write was queued. A manual call reports the scale's answer later
        // through onSetUnitResult.
        return LibCommonResponse.SUCCESS;
    }

    /**
     * Tells the scale that the measurement data was received.
     */
    @Override
    public void replyReceivedData() {
        // This acknowledgement is written without waiting for any reply.
        // The device type is read from the support info, so this relies on a 0x12 frame having
        // been decoded. The trailing 0x10 matches the measurement command byte.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x1F, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), 0x10);
        WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData,
                "type_height_write",
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic);
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void syncScaleTime() {
        // The frame carries the current time in seconds, as produced by secondUtc2Bytes.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x20, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), ConvertUtils.secondUtc2Bytes(ConvertUtils.getCurrentSeconds()));
        WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x21)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    // 任务成功
                    singleTask.acceptResponse(LibCommonResponse.SUCCESS);

                    // Byte 3 of the 0x21 reply is only logged. The task is accepted as SUCCESS
                    // either way, so interaction is allowed and storage is read even when the time
                    // sync fails.
                    // 同步时间是否成功
                    boolean syncSucc = (receiveData[3] == 0x1);

                    QNLogger.logInteriorD("HeightScale", "同步时间是否成功: " + syncSucc);
                    // 允许其他的操作
                    noticeAllowInteract(LibCommonResponse.SUCCESS, (HeightScaleDevice) mDevice);

                    // 读取存储数据
                    readStorageData();
                }
        );
        QNLogger.logInteriorD("HeightScale", "同步秤端时间");
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void readStorageData() {
        // Only double scales are asked for stored data. The records arrive later as 0x23
        // notifications handled in decode, not as a task response.
        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x22, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType());
            WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData,
                    "type_height_write",
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic);
            QNLogger.logInteriorD("读取存储数据");
            ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
        }
    }

    @Override
    public LibResponse sendWifiInfo(@NonNull HeightScaleWifiInfo wifiInfo) {
        QNLogger.logD("HeightScale", "传入配网信息: " + wifiInfo);

        if (!((HeightScaleDevice) mDevice).isAllowInteract()) {
            return LibBleResponse.DEVICE_NOT_ALLOW_INTERACT;
        }

        if (!((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            return LibBleResponse.ILLEGAL_DEVICE;
        }

        if (!wifiInfo.checkValid()) {
            return LibCommonResponse.PARAMETER_INVALID;
        }

        // ssid
        // 0x60: Base64 encodeToString  ascii
        // 进行拆包
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(ConvertUtils.str2Ascii(Base64.encodeToString(wifiInfo.getSsid().getBytes(), Base64.NO_WRAP)), 16, 16);

        // The header frame carries the number of chunks that follow. If splitArray yields 3
        // chunks, 0x60 carries 3, and then three 0x62 frames follow with index bytes 1, 2 and 3.
        byte[] sendData0x60 = ConvertUtils.cmdWithCntCheckSum(0x60, nameList.size());
        // Only this opening frame is built as a repeat request, with the arguments 400L and 3.
        // Every later frame is a plain response request. A failed start is reported as
        // PAIR_NET_FAIL_START_ERROR, while failures in later steps are reported as
        // PAIR_NET_FAIL_CONNECT_ERROR.
        WriteRequest writeRequest0X60 = WriteRequest.buildRepeatResponseWriteRequest(sendData0x60,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x61)),
                400L, 3,
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {

                    // In every pairing reply the status is byte 2, and 0x1 means the step
                    // succeeded.
                    boolean startSucc = (receiveData[2] == 0x1);

                    if (startSucc) {
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    } else {
                        singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_START_ERROR);
                    }
                }
        );
        ConcurrentLinkedQueue<WriteRequest> setWifiNameWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiNameWriteRequestQueue.offer(writeRequest0X60);
        for (int i = 0; i < nameList.size(); i++) {

            // Each fragment payload is the command byte, a 1-based index, then the fragment bytes.
            // For example, a 16-byte third fragment becomes 0x62 0x03 plus 16 bytes, 18 in all,
            // before cmdWithCntCheckSum. The index is cast to a byte, so it wraps after fragment
            // 255.
            byte[] temp = new byte[nameList.get(i).length + 2];
            temp[0] = 0x62;
            // The chunk index starts at 1, not 0, and must match the position of the chunk in the
            // list.
            temp[1] = (byte) (i + 1);
            System.arraycopy(nameList.get(i), 0, temp, 2, nameList.get(i).length);
            byte[] sendData0x62 = ConvertUtils.cmdWithCntCheckSum(temp);
            WriteRequest writeRequest0X62 = WriteRequest.buildResponseWriteRequest(sendData0x62,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x63)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {

                        boolean setSucc = (receiveData[2] == 0x1);

                        if (setSucc) {
                            singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                        } else {
                            singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                        }
                    }
            );
            setWifiNameWriteRequestQueue.offer(writeRequest0X62);
        }

        // password
        String calcPassword = wifiInfo.getPassword();
        // An empty or null password is replaced with a fixed default, so the password header
        // always announces at least one chunk.
        if (TextUtils.isEmpty(calcPassword)) {
            // 如果没有密码，就颁发一个 12345678 的密码
            calcPassword = "12345678";
        }

        ArrayList<byte[]> passwordList = ConvertUtils.splitArray(calcPassword.getBytes(StandardCharsets.UTF_8), 16, 16);

        // The password header also carries the constants 3 and 4, alongside the piece count.
        byte[] sendData0x64 = ConvertUtils.cmdWithCntCheckSum(0x64, passwordList.size(), 0x03, 0x04);
        WriteRequest writeRequest0X64 = WriteRequest.buildResponseWriteRequest(sendData0x64,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x65)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean setSucc = (receiveData[2] == 0x01);

                    if (setSucc) {
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    } else {
                        singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );
        ConcurrentLinkedQueue<WriteRequest> setWifiPasswordWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiPasswordWriteRequestQueue.offer(writeRequest0X64);
        for (int i = 0; i < passwordList.size(); i++) {

            byte[] temp = new byte[passwordList.get(i).length + 2];
            temp[0] = 0x66;
            temp[1] = (byte) (i + 1);
            System.arraycopy(passwordList.get(i), 0, temp, 2, passwordList.get(i).length);
            byte[] sendData0x66 = ConvertUtils.cmdWithCntCheckSum(temp);
            WriteRequest writeRequest0X66 = WriteRequest.buildResponseWriteRequest(sendData0x66,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x67)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {

                        boolean setSucc = (receiveData[2] == 0x1);

                        if (setSucc) {
                            singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                        } else {
                            singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                        }
                    }
            );
            setWifiPasswordWriteRequestQueue.offer(writeRequest0X66);
        }

        // The server and OTA URLs are dereferenced directly, so they must not be null when this
        // runs.
        // server url
        ArrayList<byte[]> serverUrlList = ConvertUtils.splitArray(wifiInfo.getServerUrl().getBytes(StandardCharsets.UTF_8), 16, 16);

        byte[] sendData0x68 = ConvertUtils.cmdWithCntCheckSum(0x68, serverUrlList.size());
        WriteRequest writeRequest0X68 = WriteRequest.buildResponseWriteRequest(sendData0x68,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x69)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {

                    boolean setSucc = (receiveData[2] == 0x1);

                    if (setSucc) {
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    } else {
                        singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );
        ConcurrentLinkedQueue<WriteRequest> setServerUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setServerUrlWriteRequestQueue.offer(writeRequest0X68);
        for (int i = 0; i < serverUrlList.size(); i++) {

            byte[] temp = new byte[serverUrlList.get(i).length + 2];
            temp[0] = 0x6A;
            temp[1] = (byte) (i + 1);
            System.arraycopy(serverUrlList.get(i), 0, temp, 2, serverUrlList.get(i).length);
            byte[] sendData0x6A = ConvertUtils.cmdWithCntCheckSum(temp);
            WriteRequest writeRequest0X6A = WriteRequest.buildResponseWriteRequest(sendData0x6A,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x6B)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {

                        // Server URL chunk replies are accepted as SUCCESS without reading any
                        // status byte. OTA URL chunk replies (0x71) are handled the same way.
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    }
            );
            setServerUrlWriteRequestQueue.offer(writeRequest0X6A);
        }

        // ota url
        ArrayList<byte[]> otaUrlList = ConvertUtils.splitArray(wifiInfo.getOtaUrl().getBytes(StandardCharsets.UTF_8), 16, 16);

        byte[] sendData0x6E = ConvertUtils.cmdWithCntCheckSum(0x6E, otaUrlList.size());
        WriteRequest writeRequest0X6E = WriteRequest.buildResponseWriteRequest(sendData0x6E,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x6F)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {

                    boolean setSucc = (receiveData[2] == 0x1);

                    if (setSucc) {
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    } else {
                        singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );
        ConcurrentLinkedQueue<WriteRequest> setOtaUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setOtaUrlWriteRequestQueue.offer(writeRequest0X6E);
        for (int i = 0; i < otaUrlList.size(); i++) {

            byte[] temp = new byte[otaUrlList.get(i).length + 2];
            temp[0] = 0x70;
            temp[1] = (byte) (i + 1);
            System.arraycopy(otaUrlList.get(i), 0, temp, 2, otaUrlList.get(i).length);
            byte[] sendData0x70 = ConvertUtils.cmdWithCntCheckSum(temp);
            WriteRequest writeRequest0X70 = WriteRequest.buildResponseWriteRequest(sendData0x70,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x71)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {

                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    }
            );
            setOtaUrlWriteRequestQueue.offer(writeRequest0X70);
        }

        // The encryption value is sent whole in a single frame with index 0x01. It is not chunked,
        // and no header frame comes before it.
        byte[] encryptionBytes = wifiInfo.getEncryption().getBytes(StandardCharsets.UTF_8);
        byte[] temp = new byte[encryptionBytes.length + 2];
        temp[0] = 0x72;
        temp[1] = 0x01;
        System.arraycopy(encryptionBytes, 0, temp, 2, encryptionBytes.length);
        byte[] sendData0x72 = ConvertUtils.cmdWithCntCheckSum(temp);
        WriteRequest writeRequest0X72 = WriteRequest.buildResponseWriteRequest(sendData0x72,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x73)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {

                    boolean setSucc = (receiveData[2] == 0x01);

                    if (setSucc) {
                        singleTask.acceptResponse(LibCommonResponse.SUCCESS);
                    } else {
                        singleTask.acceptResponse(LibProtocolResponse.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );

        // The order matters. The notification is enabled first, so that no reply is missed. Then
        // the SSID, password, server URL and OTA URL groups are added, each header first and then
        // its chunks, and the encryption frame comes last. All of them run as one ComposeTask.
        List<SingleTask> writeRequests = new ArrayList<>();

        // Stage replies arrive on the notification characteristic. If it is not yet enabled,
        // enabling is queued first, ahead of every write.
        EnableRequest enableRequest = getEnableRequestIfNeed("type_height_notification");
        if (null != enableRequest) {
            writeRequests.add(enableRequest);
        }
        while (!setWifiNameWriteRequestQueue.isEmpty()) {
            writeRequests.add(setWifiNameWriteRequestQueue.poll());
        }
        while (!setWifiPasswordWriteRequestQueue.isEmpty()) {
            writeRequests.add(setWifiPasswordWriteRequestQueue.poll());
        }
        while (!setServerUrlWriteRequestQueue.isEmpty()) {
            writeRequests.add(setServerUrlWriteRequestQueue.poll());
        }
        while (!setOtaUrlWriteRequestQueue.isEmpty()) {
            writeRequests.add(setOtaUrlWriteRequestQueue.poll());
        }
        writeRequests.add(writeRequest0X72);

        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(new ComposeTask(writeRequests));
        // onStartPairNet fires as soon as the frames are queued, before the scale has answered.
        // The final result arrives later as a 0x74 frame in decode.
        if (null != getDeviceManager()) {
            getDeviceManager().onStartPairNet((HeightScaleDevice) mDevice);
        }
        return LibCommonResponse.SUCCESS;
    }

    // 给定一个enableInternalKey，如果此key对应的特征值未使能，则返回一个对应的EnableRequest
    /**
     * Returns null when the characteristic behind the key is already enabled, so the caller adds
     * nothing.
     */
    protected EnableRequest getEnableRequestIfNeed(String enableInternalKey) {
        // This message is logged on every call, whatever the outcome.
        QNLogger.logE("HeightScale", "给定一个enableInternalKey，如果此key对应的特征值未使能，则返回一个对应的EnableRequest");
        BluetoothGattCharacteristic needEnableBgc = ((HeightScaleProfileExecutorImpl) mProfileExecutor).getCharacteristicBeanByKey(enableInternalKey).getBgc();
        if (!CharacteristicUtils.hasEnabled(needEnableBgc)) {
            return EnableRequest.buildEnableRequest(enableInternalKey,
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::enableCharacteristic);
        }
        return null;
    }

    @Override
    public void replyReceivedPairNetResult() {
        // This acknowledges the 0x74 pair result. Unlike the 0x1F acknowledgement, it carries no
        // device-type byte.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x75, 0x01);
        WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData,
                "type_height_write",
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic);
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }
}
