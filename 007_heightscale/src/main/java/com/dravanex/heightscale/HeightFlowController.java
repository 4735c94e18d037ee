package com.dravanex.heightscale;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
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
 */
public class HeightFlowController extends HeightFlowControl {
    /**
     * Context, executor and device are handed to the parent. The casts in this class assume the
     * executor and device are the height-scale types.
     */
    protected HeightFlowController(Context context, HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        super(context, bleProfileExecutor, device);
    }

    @Override
    public void decode(BluetoothGattCharacteristic characteristic) {
        if(null == characteristic){
            QNLogger.logE("HeightScale", "Decoder 收到的特征值为 null");
            return;
        }

        UUID uuid = characteristic.getUuid();

        String cUuid = ConvertUtils.uuidClip(characteristic.getUuid());

        byte[] data = characteristic.getValue();

        // A missing value is logged and dropped before byte 0 is read.
        if(null == characteristic.getValue()){
            QNLogger.logE("HeightScale", "Decoder 收到的 data 为 null");
            return;
        }

        QNLogger.logI("HeightScale", cUuid + "       收到: " + ConvertUtils.bytes2HexString(data));

        // Notifications are dispatched on their first byte. Codes not listed here are ignored
        // without a log entry. 18, 16, 35 and 116 are the frames whose decoders are named 0x12,
        // 0x10, 0x23 and 0x74.
        switch (data[0]) {
            // Replies to the unit command (20) and the time command (33) go to the executor. There
            // they complete the pending write whose match list expects that first byte.
            case 20:
            case 33:
                ((HeightScaleProfileExecutorImpl) mProfileExecutor).onResponseHead(data, uuid);
                break;
            case 18:
                ((HeightScaleDecoder)mDecoder).decode0x12(data, (HeightScaleDevice) mDevice);

                // Receiving frame 18 starts the session chain. Units are set first (reply 20),
                // then time is synced (reply 33). The time reply then allows interaction and
                // triggers the storage read. mOperation must already have been passed in, or this
                // call fails.
                setScaleConfig(mOperation.getWeightUnit(), mOperation.getLengthUnit());
                syncScaleTime();
                break;
            case 16:
                HeightScaleData heightScaleData = ((HeightScaleDecoder)mDecoder).decode0x10(data, (HeightScaleDevice) mDevice);
                HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
                QNLogger.logE("HeightScale", "收到测量数据: " + heightScaleData);
                // Only the three final results are acknowledged to the scale, and the
                // acknowledgement is queued before the manager callbacks. Real-time frames and
                // MEASURE_HEART_END get no reply.
                if (heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END || heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END || heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                    replyReceivedData();
                }

                if (null != manager) {
                    if (heightScaleData.getDataType() == HeightScaleDataType.REAL_TIME_WEIGHT) {
                        manager.onGetRealTimeWeightData(heightScaleData, (HeightScaleDevice) mDevice);
                    } else if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAT_END){
                        manager.onGetMeasureFatEndData(heightScaleData, (HeightScaleDevice) mDevice);
                    } else if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEART_END){
                        manager.onGetMeasureHeartEndData(heightScaleData, (HeightScaleDevice) mDevice);
                    } else if(heightScaleData.getDataType() == HeightScaleDataType.REAL_TIME_HEIGHT){
                        manager.onGetRealTimeHeightData(heightScaleData, (HeightScaleDevice) mDevice);
                    } else if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END){
                        manager.onGetMeasureHeightEndData(heightScaleData, (HeightScaleDevice) mDevice);
                    } else if(heightScaleData.getDataType() == HeightScaleDataType.MEASURE_FAIL){
                        manager.onMeasureFail((HeightScaleDevice) mDevice);
                    }
                }

                break;

            case 35:
                List<HeightScaleData> historyDatList = ((HeightScaleDecoder) mDecoder).decode0x23(data, (HeightScaleDevice) mDevice);
                // The decoder may return null or an empty list, and then nothing is delivered.
                if (null != historyDatList && !historyDatList.isEmpty()) {
                    HeightScaleManager historyDecodeManager = HeightScaleManager.getInstance(mContext);
                    if (null != historyDecodeManager) {
                        ((HeightScaleDecoder) mDecoder).clearStorageDataList();
                        historyDecodeManager.onGetStorageData(historyDatList, (HeightScaleDevice) mDevice);
                    }
                }

                break;

            // These odd codes are the replies to the pairing frames 96 to 114. Each request opcode
            // N is answered with N+1, for example 98 with 99 and 114 with 115. They reach the
            // response matcher only on double scales.
            case 97:
            case 99:
            case 101:
            case 103:
            case 105:
            case 107:
            case 111:
            case 113:
            case 115:
                // A missing device, or a device that is not a double scale, drops these replies.
                // Any pairing write waiting on them then gets no reply.
                if (null != mDevice) {
                    if (((HeightScaleDevice)mDevice).isHeightDoubleScale()) {
                        ((HeightScaleProfileExecutorImpl) mProfileExecutor).onResponseHead(data, uuid);
                    }
                }
                break;

            case 116:
                if (null != mDevice) {
                    if (((HeightScaleDevice)mDevice).isHeightDoubleScale()) {
                        boolean result = ((HeightScaleDecoder)mDecoder).decode0x74(data);
                        QNLogger.logD("HeightScale", "配网结果: " + result);
                        HeightScaleManager manager1 = HeightScaleManager.getInstance(mContext);

                        if (null != manager1) {
                            // The pairing result is acknowledged before the success or fail
                            // callback. Like the callbacks, this only happens when a manager is
                            // available.
                            replyReceivedPairNetResult();
                            if (result) {
                                manager1.onPairNetSuccess((HeightScaleDevice) mDevice);
                            } else {
                                manager1.onPairNetFail((HeightScaleDevice) mDevice);
                            }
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

    @Override
    public void setScaleConfig(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit) {
        // The requested weight unit is stored even when support info is missing. In that case
        // nothing is sent and no result callback fires.
        mOperation.setWeightUnit(targetWeightUnit);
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

    @Override
    public void replyReceivedData() {
        // Acknowledges a finished measurement frame by echoing its opcode 16 as payload.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(
                31,
                ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                16
        );
        WriteRequest writeRequest = WriteRequest.buildWriteRequest(
                sendData,
                "type_height_write",
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic
        );

        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);

    }

    @Override
    public void syncScaleTime() {
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(
                32,
                ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                ConvertUtils.secondUtc2Bytes(ConvertUtils.getCurrentSeconds())
        );
        // The reply is matched on first byte 33, which decode hands to the executor.
        WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 33)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    // The task is always completed as SUCCESS. The byte at index 3 only feeds the
                    // log line, so a scale reporting failure still moves the chain on.
                    singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    boolean success = receiveData[3] == 1;
                    QNLogger.logInteriorD("HeightScale", "同步时间是否成功: " + success);

                    // Interaction is allowed, and storage is read, only once the time-sync reply
                    // has arrived. A scale that never sends frame 33 stays blocked.
                    noticeAllowInteract(TaskResponseCode.SUCCESS);
                    readStorageData();
                }
        );
        QNLogger.logInteriorD("HeightScale", "同步秤端时间");
        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void readStorageData() {
        // Only double scales are asked for stored records. The write expects no matched reply,
        // because the records arrive later as frames 35.
        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            byte[] sendData = ConvertUtils.cmdWithCntCheckSum(
                    34,
                    ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType()
            );
            WriteRequest writeRequest = WriteRequest.buildWriteRequest(
                    sendData,
                    "type_height_write",
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic
            );
            QNLogger.logInteriorD("读取存储数据");
            ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
        }
    }

    @Override
    public void sendWifiInfo(HeightScaleWifiInfo heightScaleWifiInfo) {
        QNLogger.logD("HeightScale", "传入配网信息: " + heightScaleWifiInfo);

        WriteRequest writeRequest, secondWriteRequest, thirdWriteRequest, fourthWriteRequest, fifthWriteRequest;

        // ssid
        ArrayList<byte[]> weekSsidList = ConvertUtils.splitArray(
                ConvertUtils.str2Ascii(
                        Base64.encodeToString(
                                heightScaleWifiInfo.getSsid().getBytes(),
                                Base64.NO_WRAP)),
                16, 16);

        // The header frame carries the number of pieces, so the scale knows how many numbered
        // frames follow.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(
                96,
                weekSsidList.size());
        // The SSID header is the only pairing step built as a repeat request, with 400L and 3
        // passed through. Its failure code, PAIR_NET_FAIL_START_ERROR, differs from every later
        // step.
        writeRequest = WriteRequest.buildRepeatResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 97)),
                400L,
                3,
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean success = receiveData[2] == 1;
                    if (success) {
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    } else {
                        singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_START_ERROR);
                    }
                }
        );

        ConcurrentLinkedQueue<WriteRequest> setWifiNameWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiNameWriteRequestQueue.offer(writeRequest);
        // Each piece frame is laid out as opcode, 1-based index, then the piece bytes. The index
        // is cast to a byte, so a count above 127 would send negative indexes.
        for(int i = 0; i < weekSsidList.size(); i++){
            byte[] weekSsid = new byte[weekSsidList.get(i).length + 2];
            weekSsid[0] = 98;
            weekSsid[1] = (byte)(i + 1);
            System.arraycopy(weekSsidList.get(i), 0, weekSsid, 2, weekSsidList.get(i).length);
            sendData = ConvertUtils.cmdWithCntCheckSum(weekSsid);

            WriteRequest setNameWriteRequest = WriteRequest.buildResponseWriteRequest(
                    sendData,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(
                            new Pair<Integer, Byte>(0, (byte) 99)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        boolean success = receiveData[2] == 1;
                        if (success) {
                            singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                        } else {
                            singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                        }
                    }
            );
            setWifiNameWriteRequestQueue.offer(setNameWriteRequest);

        }

        // password
        String pwdStr = heightScaleWifiInfo.getPassword();

        // TextUtils.isEmpty covers both null and "". In either case the fixed password from the
        // comment below is sent.
        if (TextUtils.isEmpty(pwdStr)) {
            // 如果没有密码，就颁发一个 12345678 的密码
            pwdStr = "12345678";
        }
        ArrayList<byte[]> weekPasswordList = ConvertUtils.splitArray(pwdStr.getBytes(StandardCharsets.UTF_8),
                16, 16);

        // The password header also carries the constants 3 and 4, alongside the piece count.
        sendData = ConvertUtils.cmdWithCntCheckSum(
                100,
                weekPasswordList.size(),
                3,
                4);
        secondWriteRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 101)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean success = receiveData[2] == 1;
                    if (success) {
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    } else {
                        singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );

        ConcurrentLinkedQueue<WriteRequest> setWifiPasswordWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiPasswordWriteRequestQueue.offer(secondWriteRequest);
        for(int i = 0; i < weekPasswordList.size(); i++){
            byte[] weekPassword = new byte[weekPasswordList.get(i).length + 2];
            weekPassword[0] = 102;
            weekPassword[1] = (byte)(i + 1);
            System.arraycopy(weekPasswordList.get(i), 0, weekPassword, 2, weekPasswordList.get(i).length);
            sendData = ConvertUtils.cmdWithCntCheckSum(weekPassword);

            WriteRequest setPasswordWriteRequest = WriteRequest.buildResponseWriteRequest(
                    sendData,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(
                            new Pair<Integer, Byte>(0, (byte) 103)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        boolean success = receiveData[2] == 1;
                        if (success) {
                            singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                        } else {
                            singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                        }
                    }
            );
            setWifiPasswordWriteRequestQueue.offer(setPasswordWriteRequest);
        }

        // server url
        ArrayList<byte[]> weekServerList = ConvertUtils.splitArray(heightScaleWifiInfo.getServerUrl().getBytes(StandardCharsets.UTF_8),
                16, 16);

        sendData = ConvertUtils.cmdWithCntCheckSum(
                104,
                weekServerList.size());
        thirdWriteRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 105)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean success = receiveData[2] == 1;
                    if (success) {
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    } else {
                        singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );

        ConcurrentLinkedQueue<WriteRequest> setServerUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setServerUrlWriteRequestQueue.offer(thirdWriteRequest);

        for(int i = 0; i < weekServerList.size(); i++){
            byte[] server = new byte[weekServerList.get(i).length + 2];
            server[0] = 106;
            server[1] = (byte)(i + 1);
            System.arraycopy(weekServerList.get(i), 0, server, 2, weekServerList.get(i).length);
            sendData = ConvertUtils.cmdWithCntCheckSum(server);

            WriteRequest setServerWriteRequest = WriteRequest.buildResponseWriteRequest(
                    sendData,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(
                            new Pair<Integer, Byte>(0, (byte) 107)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        // Server URL piece replies are accepted as success whatever they contain.
                        // The header reply is still checked.
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    }
            );
            setServerUrlWriteRequestQueue.offer(setServerWriteRequest);
        }

        // ota url
        ArrayList<byte[]> weekOtaUrlList = ConvertUtils.splitArray(heightScaleWifiInfo.getOtaUrl().getBytes(StandardCharsets.UTF_8),
                16, 16);
        sendData = ConvertUtils.cmdWithCntCheckSum(
                110,
                weekOtaUrlList.size());

        fourthWriteRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 111)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean success = receiveData[2] == 1;
                    if (success) {
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    } else {
                        singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );

        ConcurrentLinkedQueue<WriteRequest> setOtaUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setOtaUrlWriteRequestQueue.offer(fourthWriteRequest);
        for(int i = 0; i < weekOtaUrlList.size(); i++){
            byte[] ota = new byte[weekOtaUrlList.get(i).length + 2];
            ota[0] = 112;
            ota[1] = (byte)(i + 1);
            System.arraycopy(weekOtaUrlList.get(i), 0, ota, 2, weekOtaUrlList.get(i).length);
            sendData = ConvertUtils.cmdWithCntCheckSum(ota);

            WriteRequest setOtaWriteRequest = WriteRequest.buildResponseWriteRequest(
                    sendData,
                    "type_height_write",
                    "type_height_notification",
                    ConvertUtils.createMatchByteList(
                            new Pair<Integer, Byte>(0, (byte) 113)),
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                    (receiveData, singleTask) -> {
                        // OTA URL piece replies are likewise always accepted as success.
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    }
            );
            setOtaUrlWriteRequestQueue.offer(setOtaWriteRequest);
        }

        // The encryption field goes in a single frame with index 1 and is never split. Its whole
        // UTF-8 length goes into one write.
        byte[] encryptionBytes = heightScaleWifiInfo.getEncryption().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[encryptionBytes.length + 2];
        data[0] = 114;
        data[1] = (byte)1;
        System.arraycopy(encryptionBytes, 0, data, 2, encryptionBytes.length);
        sendData = ConvertUtils.cmdWithCntCheckSum(
                data
        );

        fifthWriteRequest = WriteRequest.buildResponseWriteRequest(
                sendData,
                "type_height_write",
                "type_height_notification",
                ConvertUtils.createMatchByteList(
                        new Pair<Integer, Byte>(0, (byte) 115)),
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic,
                (receiveData, singleTask) -> {
                    boolean success = receiveData[2] == 1;
                    if (success) {
                        singleTask.acceptResponse(TaskResponseCode.SUCCESS);
                    } else {
                        singleTask.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                    }
                }
        );

        // The order matters to the scale. First comes the notification enable, if needed, so that
        // replies can be matched. Then the SSID, password, server URL and OTA URL blocks follow,
        // each with its header first, and the encryption frame comes last.
        List<SingleTask> writeRequestList = new ArrayList<>();

        EnableRequest enableRequest = getEnableRequestIfNeed(
                "type_height_notification");

        if (null != enableRequest) {
            writeRequestList.add(enableRequest);
        }
        while (!setWifiNameWriteRequestQueue.isEmpty()) {
            writeRequestList.add(setWifiNameWriteRequestQueue.poll());
        }

        while (!setWifiPasswordWriteRequestQueue.isEmpty()) {
            writeRequestList.add(setWifiPasswordWriteRequestQueue.poll());
        }

        while (!setServerUrlWriteRequestQueue.isEmpty()) {
            writeRequestList.add(setServerUrlWriteRequestQueue.poll());
        }

        while (!setOtaUrlWriteRequestQueue.isEmpty()) {
            writeRequestList.add(setOtaUrlWriteRequestQueue.poll());
        }


        writeRequestList.add(fifthWriteRequest);

        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(new ComposeTask(writeRequestList));
        // onStartPairNet fires as soon as the steps are queued, not when they finish. The final
        // outcome arrives later as frame 116.
        HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
        if (null != manager) {
            manager.onStartPairNet((HeightScaleDevice) mDevice);
        }
    }

    /**
     * Returns an enable step only for a characteristic not yet enabled. It returns null when
     * notifications are already on, and callers must skip a null.
     */
    protected EnableRequest getEnableRequestIfNeed(String enableInternalKey) {
        // This message is logged on every call, whatever the outcome.
        QNLogger.logE("HeightScale","给定一个enableInternalKey，如果此key对应的特征值未使能，则返回一个对应的EnableRequest");

        BluetoothGattCharacteristic needEnableBgc = ((HeightScaleProfileExecutorImpl) mProfileExecutor)
                .getCharacteristicBeanByKey(enableInternalKey).getBgc();

        if (!CharacteristicUtils.hasEnabled(needEnableBgc)) {
            return EnableRequest.buildEnableRequest(enableInternalKey,
                    ((HeightScaleProfileExecutorImpl) mProfileExecutor)::enableCharacteristic);
        } else {
            return null;
        }
    }

    @Override
    public void replyReceivedPairNetResult() {
        // Reply sent after frame 116, carrying the fixed payload 1.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(
                105,
                1);

        WriteRequest writeRequest = WriteRequest.buildWriteRequest(
                sendData,
                "type_height_write",
                ((HeightScaleProfileExecutorImpl) mProfileExecutor)::writeCharacteristic
        );

        ((HeightScaleProfileExecutorImpl) mProfileExecutor).addTask(writeRequest);
    }
}
