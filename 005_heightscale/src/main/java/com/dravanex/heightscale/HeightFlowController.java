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
 * Drives the height scale's command flow. After a 0x12 notification it sends unit config (0x13)
 * and then time sync (0x20). The 0x21 reply opens interaction and asks for stored records.
 * Pair-net sends the WiFi, server and OTA settings as one queued composite task.
 */
public class HeightFlowController extends HeightFlowControl {

    protected HeightFlowController(Context context,
        HeightScaleProfileExecutorImpl bleProfileExecutor, HeightScaleDevice device) {
        super(context, bleProfileExecutor, device);
    }

    @Override
    public void decode(BluetoothGattCharacteristic bgc) {
        if (null == bgc) {
            QNLogger.logE("HeightScale", "Decoder 收到的特征值为 null");
            return;
        }

        final UUID uuid = bgc.getUuid();
        final String shortUUID = ConvertUtils.uuidClip(bgc.getUuid());

        final byte[] data = bgc.getValue();
        if (null == bgc.getValue()) {
            QNLogger.logE("HeightScale", "Decoder 收到的 data 为 null");
            return;
        }

        QNLogger.logI("HeightScale", shortUUID + "       收到: " + ConvertUtils.bytes2HexString(data));

        //指令分发
        switch (data[0]) {
            // 测量数据
            case (byte) 0x10:
                HeightScaleData dataBean = ((HeightScaleDecoder) mDecoder).decode0x10(data, (HeightScaleDevice) mDevice);
                HeightScaleManager manager0x10 = HeightScaleManager.getInstance(mContext);

                QNLogger.logE("HeightScale", "收到测量数据: " + dataBean);
                //测量完成回复秤
                if (dataBean.getDataType() == HeightScaleDataType.MEASURE_FAT_END
                        || dataBean.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END
                        || dataBean.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                    // The scale is acknowledged for fat end, height end and failure only, and
                    // always before the manager is notified. The ack is sent even if no manager
                    // exists. Real-time frames and heart end get no ack.
                    replyReceivedData();
                }
                if (null != manager0x10) {
                    if (dataBean.getDataType() == HeightScaleDataType.REAL_TIME_WEIGHT) {
                        // 实时体重
                        manager0x10.onGetRealTimeWeightData(dataBean, (HeightScaleDevice) mDevice);
                    } else if (dataBean.getDataType() == HeightScaleDataType.MEASURE_FAT_END) {
                        // 测量脂肪结束
                        manager0x10.onGetMeasureFatEndData(dataBean, (HeightScaleDevice) mDevice);
                    } else if (dataBean.getDataType() == HeightScaleDataType.MEASURE_HEART_END) {
                        // 测量心率结束
                        manager0x10.onGetMeasureHeartEndData(dataBean, (HeightScaleDevice) mDevice);
                    } else if (dataBean.getDataType() == HeightScaleDataType.REAL_TIME_HEIGHT) {
                        // 实时身高
                        manager0x10.onGetRealTimeHeightData(dataBean, (HeightScaleDevice) mDevice);
                    }else if (dataBean.getDataType() == HeightScaleDataType.MEASURE_HEIGHT_END) {
                        // 测量身高结束
                        manager0x10.onGetMeasureHeightEndData(dataBean, (HeightScaleDevice) mDevice);
                    }else if (dataBean.getDataType() == HeightScaleDataType.MEASURE_FAIL) {
                        // 测量失败
                        manager0x10.onMeasureFail((HeightScaleDevice) mDevice);
                    }
                }
                break;
            // 解析后设置单位并同步时间
            case 0x12:
                ((HeightScaleDecoder) mDecoder).decode0x12(data, (HeightScaleDevice) mDevice);
                // Order matters here. The config and time requests are queued in this order, and
                // only the time reply (0x21) triggers noticeAllowInteract and the storage read.
                // Reading the operation here requires passOperation to have been called before the
                // first 0x12 arrives.
                setScaleConfig(mOperation.getWeightUnit(), mOperation.getLengthUnit());
                syncScaleTime();
                break;

            // 同步时间
            case 0x21:

                // 设置单位回复
            case 0x14:
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).onResponseHead(data, uuid);
                // 0x21 has no body of its own and falls through, so the time-sync reply and the
                // unit reply (0x14) both go to onResponseHead. That is where the matched response
                // requests receive them.
                break;

            // 读取称端存储回复
            case 0x23:
                List<HeightScaleData> bodyDataList = ((HeightScaleDecoder) mDecoder).decode0x23(data, (HeightScaleDevice) mDevice);
                if (null != bodyDataList && !bodyDataList.isEmpty()) {
                    HeightScaleManager manager0x23 = HeightScaleManager.getInstance(mContext);
                    if (null != manager0x23) {
                        ((HeightScaleDecoder) mDecoder).clearStorageDataList();
                        // The decoder's accumulated list is cleared before the manager is called,
                        // and only when a manager exists. With no manager the records stay in the
                        // decoder.
                        manager0x23.onGetStorageData(bodyDataList, (HeightScaleDevice) mDevice);
                    }
                }
                break;
            case 0x61:
            case 0x63:
            case 0x65:
            case 0x67:
            case 0x69:
            case 0x6b:
            case 0x6f:
            case 0x71:
            case 0x73:
                // These are the replies to the pair-net stages (0x60 to 0x72 plus one). They are
                // forwarded only for a double scale, so on other devices the waiting requests in
                // sendWifiInfo never see them.
                if (null != mDevice && (((HeightScaleDevice) mDevice).isHeightDoubleScale())) {
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).onResponseHead(data, uuid);
                }
                break;

            // 配网结果
            case 0x74:
                if (null != mDevice && (((HeightScaleDevice) mDevice).isHeightDoubleScale())) {
                    boolean isSuccess = ((HeightScaleDecoder) mDecoder).decode0x74(data);
                    QNLogger.logD("HeightScale", "配网结果: " + isSuccess);
                    HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
                    if (null != manager) {
                        // The ack goes out before the success or fail callback, and only when a
                        // manager exists. A result with no manager is neither acknowledged nor
                        // reported.
                        replyReceivedPairNetResult();
                        if (isSuccess) {
                            manager.onPairNetSuccess((HeightScaleDevice) mDevice);
                        } else {
                            manager.onPairNetFail((HeightScaleDevice) mDevice);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void passOperation(Operation operation) {
        // This is read by decode() on 0x12 and by setScaleConfig, so it must be set before either
        // runs.
        mOperation = operation;
        QNLogger.logD("HeightScale", "传入的操作符: " + operation);
    }


    @Override
    public void setScaleConfig(WeightUnitEnum targetWeightUnit, LengthEnum targetLengthUnit) {
        // Only the weight unit is written back to the operation, and it is stored even when the
        // support-info check below returns early. The length unit is always read from the
        // operation.
        mOperation.setWeightUnit(targetWeightUnit);

        if (null == ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo()) {
            QNLogger.logE("HeightScale", "setScaleConfig: HeightScaleSupportInfo is null");
            return;
        }

        byte[] sendData;

        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            // 备忘  0x01 KG  0x02 LB  0x04 斤  0x08 ST:LB
            int weightUnit = 0x01;
            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    weightUnit = 0x01;
                    break;

                case UNIT_LB:
                    weightUnit = 0x02;
                    break;
                case UNIT_JIN:
                    // An unsupported unit falls back rather than being sent: jin falls back to kg
                    // (0x01) and ST:LB to LB (0x02).
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 0x04 : 0x01;
                    break;

                case UNIT_ST_LB:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 0x08 : 0x02;
                    break;

                default:
            }

            // The double scale takes no length unit, so the byte after weight is 0x00. A weight
            // unit outside the switch keeps the kg default 0x01.
            sendData = ConvertUtils.cmdWithCntCheckSum
                    (0x13, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), weightUnit, 0x00, 0x00, 0x00, 0x00);
        } else {
            // 备忘  0x01 KG  0x02 LB  0x04 斤  0x08 ST:LB  0x10 ST
            int weightUnit = 0x00;
            int lengthUnit = 0x00;
            switch (mOperation.getWeightUnit()) {
                case UNIT_KG:
                    weightUnit = 0x01;
                    break;

                case UNIT_LB:
                    weightUnit = 0x02;
                    break;
                case UNIT_JIN:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportJin() ? 0x04 : 0x01;
                    break;

                case UNIT_ST_LB:
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportStLb() ? 0x08 : 0x02;
                    break;
                case UNIT_ST:
                    // Plain ST is offered only on the non-double path; if unsupported it falls
                    // back to LB (0x02).
                    weightUnit = ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().isSupportSt() ? 0x10 : 0x02;
                    break;
                default:
            }
            // LengthUnit  0x01 CM  0x02 FT/IN
            switch (mOperation.getLengthUnit()) {
                case UNIT_CM:
                    lengthUnit = 0x01;
                    break;
                case UNIT_FT_IN:
                    lengthUnit = 0x02;
                    break;
                default:
            }

            // On this path an unmatched weight or length unit stays 0x00, so the scale receives a
            // zero unit byte.
            sendData = ConvertUtils.cmdWithCntCheckSum
                    (0x13, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),weightUnit, lengthUnit, 0x00, 0x00, 0x00);

        }


        // The reply is matched on first byte 0x14, the byte decode() routes to onResponseHead. The
        // task is accepted as SUCCESS regardless of data[5], which is only logged.
        final WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(sendData,
                "type_height_write", "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x14)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {
            // 任务成功
            task.acceptResponse(TaskResponseCode.SUCCESS);

            // 设置单位是否成功
            boolean isSuccessSetUnit = (1 == data[5]);
            QNLogger.logInteriorD("HeightScale", "设置单位是否成功: " + isSuccessSetUnit);

        });
        QNLogger.logInteriorD("HeightScale", "设置单位");
        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void replyReceivedData() {
        // This measurement ack is sent without waiting for any reply.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum
                (0x1f, ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(), 0x10);

        final WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData, "type_height_write",
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic);

        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void syncScaleTime() {
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x20,
                ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType(),
                ConvertUtils.secondUtc2Bytes(ConvertUtils.getCurrentSeconds()));

        final WriteRequest writeRequest = WriteRequest.buildResponseWriteRequest(sendData,
                "type_height_write", "type_height_notification",
                ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x21)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {

            // 任务成功
            task.acceptResponse(TaskResponseCode.SUCCESS);

            // 同步时间是否成功
            boolean isSuccessSetUnit = (1 == data[3]);
            // The task is accepted as SUCCESS whatever data[3] says; the flag is only logged.
            // Interaction is opened and storage is read even when the scale reports a failed time
            // sync.
            QNLogger.logInteriorD("HeightScale", "同步时间是否成功: " + isSuccessSetUnit);

            // 允许其他的操作
            ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).noticeAllowInteract();
            // 读取存储数据
            readStorageData();

        });
        QNLogger.logInteriorD("HeightScale", "同步秤端时间");
        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }

    @Override
    public void readStorageData() {
        // Only a double scale is asked for storage, and no reply is matched. The records come back
        // as 0x23 notifications through decode().
        if (((HeightScaleDevice) mDevice).isHeightDoubleScale()) {
            byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x22,
                    ((HeightScaleDevice) mDevice).getHeightScaleSupportInfo().getDeviceType());

            final WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData,
                    "type_height_write", ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic);

            QNLogger.logInteriorD("读取存储数据");
            ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
        }
    }

    @Override
    public void sendWifiInfo(HeightScaleWifiInfo info) {
        QNLogger.logD("HeightScale", "传入配网信息: " + info);

        // 进行拆包
        ArrayList<byte[]> ssidNameList = ConvertUtils.splitArray(
                ConvertUtils.str2Ascii(Base64.encodeToString(info.getSsid().getBytes(), Base64.NO_WRAP)), 16, 16);

        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x60, ssidNameList.size());

        // This is the only stage sent as a repeat request, with 400 and 3 passed through. A
        // rejected header gives PAIR_NET_FAIL_START_ERROR, while the later stages report
        // PAIR_NET_FAIL_CONNECT_ERROR.
        final WriteRequest writeRequest0X60 = WriteRequest.buildRepeatResponseWriteRequest(sendData, "type_height_write",
                "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x61)),
                400, 3, ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {

            boolean isSuccessSetSSID = (1 == data[2]);
            if (isSuccessSetSSID) {
                task.acceptResponse(TaskResponseCode.SUCCESS);
            } else {
                task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_START_ERROR);
            }
        });

        ConcurrentLinkedQueue<WriteRequest> setWifiNameWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiNameWriteRequestQueue.offer(writeRequest0X60);

        for (int i = 0; i < ssidNameList.size(); i++) {
            // Each fragment payload is the command byte, a 1-based index, then the fragment bytes.
            // For example, a 16-byte third fragment becomes 0x62 0x03 plus 16 bytes, 18 in all,
            // before cmdWithCntCheckSum. The index is cast to a byte, so it wraps after fragment
            // 255.
            byte[] temp = new byte[2 + ssidNameList.get(i).length];
            temp[0] = 0x62;
            temp[1] = (byte) (i + 1);
            System.arraycopy(ssidNameList.get(i), 0, temp, 2, ssidNameList.get(i).length);
            byte[] sendData0X62 = ConvertUtils.cmdWithCntCheckSum(temp);


            final WriteRequest writeRequest0X62 = WriteRequest.buildResponseWriteRequest(sendData0X62, "type_height_write",
                    "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x63)),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {
                boolean isSuccess = (1 == data[2]);
                if (isSuccess) {
                    task.acceptResponse(TaskResponseCode.SUCCESS);
                } else {
                    task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                }
            });
            setWifiNameWriteRequestQueue.offer(writeRequest0X62);
        }

        ArrayList<byte[]> wifiPasswordList;
        String str = info.getPassword();
        // An empty or null password is replaced by a fixed default before splitting.
        if (TextUtils.isEmpty(info.getPassword())) {
            str = ("12345678");
        }

        wifiPasswordList = ConvertUtils.splitArray(str.getBytes(StandardCharsets.UTF_8), 16, 16);
        byte[] sendData0X64 = ConvertUtils.cmdWithCntCheckSum(0x64, wifiPasswordList.size(), 0x03, 0x04);
        final WriteRequest writeRequest0X64 = WriteRequest.buildResponseWriteRequest(sendData0X64, "type_height_write",
                "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x65)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {
            boolean isSuccess = (1 == data[2]);
            if (isSuccess) {
                task.acceptResponse(TaskResponseCode.SUCCESS);
            } else {
                task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
            }

        });


        ConcurrentLinkedQueue<WriteRequest> setWifiPasswordWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setWifiPasswordWriteRequestQueue.offer(writeRequest0X64);

        for (int i = 0; i < wifiPasswordList.size(); i++) {
            byte[] temp = new byte[2 + wifiPasswordList.get(i).length];
            temp[0] = 0x66;
            temp[1] = (byte) (i + 1);
            System.arraycopy(wifiPasswordList.get(i), 0, temp, 2, wifiPasswordList.get(i).length);
            byte[] sendData0X66 = ConvertUtils.cmdWithCntCheckSum(temp);


            final WriteRequest writeRequest0X66 = WriteRequest.buildResponseWriteRequest(sendData0X66, "type_height_write",
                    "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x67)),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {
                boolean isSuccess = (1 == data[2]);

                if (isSuccess) {
                    task.acceptResponse(TaskResponseCode.SUCCESS);
                } else {
                    task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
                }
            });
            setWifiPasswordWriteRequestQueue.offer(writeRequest0X66);
        }

        ArrayList<byte[]> serverUrlList = ConvertUtils.splitArray(info.getServerUrl().getBytes(StandardCharsets.UTF_8), 16, 16);

        byte[] sendData0X68 = ConvertUtils.cmdWithCntCheckSum(0x68, serverUrlList.size());

        final WriteRequest writeRequest0X68 = WriteRequest.buildResponseWriteRequest(sendData0X68, "type_height_write",
                "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x69)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {
            boolean isSuccess = (1 == data[2]);
            if (isSuccess) {
                task.acceptResponse(TaskResponseCode.SUCCESS);
            } else {
                task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
            }

        });

        ConcurrentLinkedQueue<WriteRequest> setServerUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setServerUrlWriteRequestQueue.offer(writeRequest0X68);

        for (int i = 0; i < serverUrlList.size(); i++) {
            byte[] temp = new byte[2 + serverUrlList.get(i).length];
            temp[0] = 0x6a;
            temp[1] = (byte) (i + 1);
            System.arraycopy(serverUrlList.get(i), 0, temp, 2, serverUrlList.get(i).length);
            byte[] sendData0X6A = ConvertUtils.cmdWithCntCheckSum(temp);


            // Server URL fragments are accepted as SUCCESS without reading the reply byte. The OTA
            // URL fragments below behave the same way.
            final WriteRequest writeRequest0X6A = WriteRequest.buildResponseWriteRequest(sendData0X6A, "type_height_write",
                    "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x6B)),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> task.acceptResponse(TaskResponseCode.SUCCESS));

            setServerUrlWriteRequestQueue.offer(writeRequest0X6A);
        }

        ArrayList<byte[]> otaUrlList = ConvertUtils.splitArray(info.getOtaUrl().getBytes(StandardCharsets.UTF_8), 16, 16);

        byte[] sendData0X6E = ConvertUtils.cmdWithCntCheckSum(0x6e, otaUrlList.size());

        final WriteRequest writeRequest0X6E = WriteRequest.buildResponseWriteRequest(sendData0X6E, "type_height_write",
                "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x6f)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {

            boolean isSuccess = (1 == data[2]);

            if (isSuccess) {
                task.acceptResponse(TaskResponseCode.SUCCESS);
            } else {
                task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
            }
        });
        ConcurrentLinkedQueue<WriteRequest> setOtaUrlWriteRequestQueue = new ConcurrentLinkedQueue<>();
        setOtaUrlWriteRequestQueue.offer(writeRequest0X6E);

        for (int i = 0; i < otaUrlList.size(); i++) {
            byte[] temp = new byte[2 + otaUrlList.get(i).length];
            temp[0] = 0x70;
            temp[1] = (byte) (i + 1);
            System.arraycopy(otaUrlList.get(i), 0, temp, 2, otaUrlList.get(i).length);
            byte[] sendData0X70 = ConvertUtils.cmdWithCntCheckSum(temp);


            final WriteRequest writeRequest0X70 = WriteRequest.buildResponseWriteRequest(sendData0X70, "type_height_write",
                    "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) (0x71))),
                    ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> task.acceptResponse(TaskResponseCode.SUCCESS));

            setOtaUrlWriteRequestQueue.offer(writeRequest0X70);
        }
        byte[] encryptionBytes = info.getEncryption().getBytes(StandardCharsets.UTF_8);
        // The encryption value is not split; it goes whole in one 0x72 packet with index 0x01,
        // however long it is.
        byte[] temp = new byte[2 + encryptionBytes.length];
        temp[0] = 0x72;
        temp[1] = 0x01;
        System.arraycopy(encryptionBytes, 0, temp, 2, encryptionBytes.length);

        byte[] sendData0X72 = ConvertUtils.cmdWithCntCheckSum(temp);


        final WriteRequest writeRequest0X72 = WriteRequest.buildResponseWriteRequest(sendData0X72, "type_height_write",
                "type_height_notification", ConvertUtils.createMatchByteList(new Pair<>(0, (byte) 0x73)),
                ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic, (data, task) -> {

            boolean isSuccess = (1 == data[2]);
            if (isSuccess) {
                task.acceptResponse(TaskResponseCode.SUCCESS);
            } else {
                task.acceptResponse(TaskResponseCode.PAIR_NET_FAIL_CONNECT_ERROR);
            }
        });



        List<SingleTask> writeRequests = new ArrayList<>();

        // Stage replies arrive on the notification characteristic. If it is not yet enabled,
        // enabling is queued first, ahead of every write.
        final EnableRequest enableRequest = getEnableRequestIfNeed("type_height_notification");
        if (null != enableRequest) {
            writeRequests.add(enableRequest);
        }

        // Stage order is fixed: SSID, password, server URL, OTA URL, encryption. Each stage sends
        // its header with the fragment count, then the fragments in index order.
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

        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(new ComposeTask(writeRequests));
        // The manager is told pairing started as soon as the composite task is queued, not when
        // the scale confirms any stage.
        HeightScaleManager manager = HeightScaleManager.getInstance(mContext);
        if (null != manager) {
            manager.onStartPairNet((HeightScaleDevice) mDevice);
        }

    }

    /**
     * Returns null when the characteristic behind the key is already enabled, so the caller adds
     * nothing.
     */
    protected EnableRequest getEnableRequestIfNeed(String enableInternalKey) {
        // 给定一个 enableInternalKey 如果此 key 对应的特征值未使能, 则返回一个对应的 EnableRequest
        QNLogger.logE("HeightScale", "给定一个enableInternalKey，如果此key对应的特征值未使能，则返回一个对应的EnableRequest");
        final BluetoothGattCharacteristic needEnableBgc = ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).getCharacteristicBeanByKey(enableInternalKey).getBgc();
        if (!CharacteristicUtils.hasEnabled(needEnableBgc)) {
            return EnableRequest.buildEnableRequest(enableInternalKey, ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::enableCharacteristic);
        }
        return null;
    }


    @Override
    public void replyReceivedPairNetResult() {
        // The pair-net ack carries no device-type byte, unlike the other commands built here, and
        // no reply is awaited.
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(0x69, 0x01);

        final WriteRequest writeRequest = WriteRequest.buildWriteRequest(sendData,
                "type_height_write", ((HeightScaleProfileExecutorImpl) mBleProfileExecutor)::writeCharacteristic);

        ((HeightScaleProfileExecutorImpl) mBleProfileExecutor).addTask(writeRequest);
    }
}
