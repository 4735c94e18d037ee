/*
 * Decodes notifications from a body-composition scale and drives its Wi-Fi provisioning over
 * Bluetooth GATT. handleNotify routes each characteristic by UUID: a feature reply sets the
 * featureBit fields, a weight packet creates a BleScaleData and BleUser in storeData/storeUser or
 * measureData/measureUser, and body-composition fragments are queued, joined and passed to
 * parseMeasureResult, which fills that same record and reports it. Any other characteristic goes
 * to handleCommandResponse, which reads data[0] as an opcode. sendWIFIInfo splits the Wi-Fi name,
 * password and URLs into chunks, which the opcode replies then send one at a time through
 * callback.onRawData, tracked by wifiChunkIndex and urlChunkIndex.
 */
package com.dravanex.scale.wsp.broadcast;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * WSP协议解码
 */

public class WspDoubleDecoder extends BaseDecoder implements DoubleWspDecoderAdapter {

    private static final String TAG = "WspDoubleDecoderImpl";

    /**
     * Stored measurements collected until a live measurement arrives; parseMeasureResult then
     * hands a copy to onGetStoreData and clears this list.
     */
    private List<ScaleMeasuredBean> storedBeans = new ArrayList<>();

    /**
     * The same object passed to super, kept here with its WspCallback type for the WSP-specific
     * callbacks.
     */
    private WspCallback callback;
    private ScaleInfo scaleInfo;

    /**
     * Both are passed to WspUtils.transWeightKGRatio: defaultWeightRatio for the weight packet,
     * measureWeightRatio for the mass fields of the composition packet. Nothing in this class
     * changes either from 4.
     */
    private int defaultWeightRatio = 4;
    private int measureWeightRatio = 4;

    /**
     * Each flag starts at 1 and is replaced by one bit of the feature reply in handleNotify, so
     * until that reply arrives all of them read as set. Bit 6, bits 9 to 17 and bit 25 have no
     * field.
     */
    private int featureBit0 = 0x01;
    private int featureBit1 = 0x01;
    private int featureBit2 = 0x01;
    private int featureBit3 = 0x01;
    private int featureBit4 = 0x01;
    private int featureBit5 = 0x01;
    private int featureBit7 = 0x01;
    private int featureBit8 = 0x01;
    private int featureBit18 = 1;
    private int featureBit19 = 1;
    private int featureBit20 = 1;
    private int featureBit21 = 1;
    private int featureBit22 = 1;
    private int featureBit23 = 1;
    private int featureBit24 = 1;
    private int featureBit26 = 1;
    private int featureBit27 = 1;

    /**
     * Set from the flag byte of every weight packet. isStoreData also decides in
     * parseMeasureResult whether the next composition result fills storeData or measureData, so a
     * weight packet must come before its composition packets.
     */
    private boolean realTimeData = false;
    private boolean isStoreData;

    /**
     * Built by a stored weight packet and completed by the composition packet that follows; each
     * new stored weight packet replaces both objects.
     */
    private BleScaleData storeData;
    private BleUser storeUser;

    /**
     * Both keep their last values across packets: pregnantWoman is only updated by a weight packet
     * of at least 18 bytes, and leftWeight only when its raw value is also not 0xFF.
     */
    private boolean pregnantWoman = false;
    private double leftWeight = 0;

    private BleScaleData measureData;
    private BleUser measureUser;

    /**
     * Name chunks hold the ASCII of the Base64 of the name, password chunks the ASCII of the
     * password. Both are set by sendWIFIInfo, and an empty password gives an empty list, not null.
     */
    private ArrayList<byte[]> wifiNameChunks;
    private ArrayList<byte[]> wifiPasswordChunks;

    /**
     * Number of chunks already sent from whichever list is in progress. It is shared by name and
     * password, so it is reset to 0 before the password chunks start. After chunk n is sent it
     * holds n, which the 0x63 and 0x67 acks compare with the list size.
     */
    private int wifiChunkIndex;
    /**
     * Tries left for wifiConfigTask's start command; set back to 3 by sendWIFIInfo and by every
     * 0x61 reply.
     */
    private int wifiRetryCount = 3;
    /**
     * URL chunks and key for the server stage. urlChunkIndex works like wifiChunkIndex and is
     * shared by the server URL list and the FOTA URL list.
     */
    private ArrayList<byte[]> serverUrlChunks;
    private ArrayList<byte[]> fotaUrlChunks;
    private String encryptionKey;
    private int urlChunkIndex = 0;

    /**
     * Composition fragments waiting to be joined, taken in arrival order two or three at a time as
     * handleNotify decides.
     */
    private ConcurrentLinkedQueue<byte[]> pendingFragments = new ConcurrentLinkedQueue<>();

    /**
     * Copies the scale category into a new ScaleInfo and takes the unit from the
     * ScaleConfigManager singleton's config as it stands at construction.
     */
    public WspDoubleDecoder(BleScale scale, BleUser user, WspCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        mScale = scale;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        scaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * Left empty; notifications are decoded through handleNotify, which needs the whole
     * characteristic and the user index.
     */
    @Override
    public void decodeData(UUID charaUUID, byte[] value) {
        // 空实现
    }

    /**
     * Picks a branch by the characteristic UUID in Java's lowercase string form. Any UUID not
     * matched below is treated as a command reply and passed to handleCommandResponse.
     */
    public void handleNotify(BluetoothGattCharacteristic characteristic, int userIndex) {
        byte[] data = characteristic.getValue();
        if (data == null) {
            return;
        }
        // 获取人体成分属性返回
        if (characteristic.getUuid().toString().equals("00002a9b-0000-1000-8000-00805f9b34fb")) {
            // The first four bytes are joined into one flag word by ConvertUtils.bytes2Long, and
            // each featureBitN takes bit N of it. The shifts 0x12 to 0x1B are bits 18 to 27; for
            // example featureBit18 shifts right by 18 and masks with 1.
            long supportedFlags = ConvertUtils.bytes2Long(data[3], data[2], data[1], data[0]);
            featureBit0 = (int) (supportedFlags & 0x01L);
            featureBit1 = (int) (supportedFlags >> 0x01 & 0x01L);
            featureBit2 = (int) (supportedFlags >> 0x02 & 0x01L);
            featureBit3 = (int) (supportedFlags >> 0x03 & 0x01L);
            featureBit4 = (int) (supportedFlags >> 0x04 & 0x01L);
            featureBit5 = (int) (supportedFlags >> 0x05 & 0x01L);
            featureBit7 = (int) (supportedFlags >> 0x07 & 0x01L);
            featureBit8 = (int) (supportedFlags >> 0x08 & 0x01L);
            featureBit18 = (int) (supportedFlags >> 0x12 & 0x01L);
            featureBit19 = (int) (supportedFlags >> 0x13 & 0x01L);
            featureBit20 = (int) (supportedFlags >> 0x14 & 0x01L);
            featureBit21 = (int) (supportedFlags >> 0x15 & 0x01L);
            featureBit22 = (int) (supportedFlags >> 0x16 & 0x01L);
            featureBit23 = (int) (supportedFlags >> 0x17 & 0x01L);
            featureBit24 = (int) (supportedFlags >> 0x18 & 0x01L);
            featureBit26 = (int) (supportedFlags >> 0x1A & 0x01L);
            featureBit27 = (int) (supportedFlags >> 0x1B & 0x01L);

            QNLogUtils.logAndWrite(TAG, "人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(data));
            callback.onOtaComplete();
            callback.onDelayDisconnect();
            changeMeasureState(5);
        } else if (characteristic.getUuid().toString().equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
            // data[0] is a flag byte: bit 4 set means stored data, bit 5 clear means real-time
            // data, and bits 6 and 7 set start fat and heart-rate measurement. Example: 0x50 has
            // bits 4 and 6 set, so isStoreData, realTimeData and isStartBia are all true, and the
            // method returns after reporting the stable weight.
            int flag = data[0];
            isStoreData = (flag >> 4 & 0x01) == 0x01;
            QNLogUtils.logAndWrite(TAG, "是否是存储数据：" + isStoreData);
            realTimeData = (flag >> 5 & 0x01) == 0x00;
            QNLogUtils.logAndWrite(TAG, "是否是实时数据：" + realTimeData);
            boolean isStartBia = (flag >> 6 & 0x01) == 0x01;
            QNLogUtils.logAndWrite(TAG, "是否启动测脂：" + (isStartBia));
            boolean isStartBph = (flag >> 7 & 0x01) == 0x01;
            QNLogUtils.logAndWrite(TAG, "是否启动心率：" + (isStartBph));

            // 体重计算
            double weight = 0;
            // The raw weight is the 16-bit value of bytes 1 and 2. When WspUtils returns a ratio
            // of 0, the weight stays 0 and is still passed on below.
            double transWeightRatio = WspUtils.transWeightKGRatio(defaultWeightRatio);
            if (transWeightRatio != 0) {
                weight = WspUtils.decodeWeight(ConvertUtils.bytes2Int(data[2], data[1]),
                        transWeightRatio);
            } else {
                QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + transWeightRatio +
                        "，weightRatio" + defaultWeightRatio);
            }

            // Fat-start and heart-rate-start packets end here, before the length check. They never
            // create storeData or measureData, but they do leave isStoreData and realTimeData as
            // read from this packet.
            if (isStartBia) {
                callback.getStableWeightData(weight);
                changeMeasureState(7);
                return;
            }
            if (isStartBph) {
                changeMeasureState(8);
                return;
            }

            // Packets under 13 bytes stop here, since the final-result branch reads up to index
            // 12.
            byte[] weightData = new byte[data.length];
            if (weightData.length < 13) {
                return;
            }
            System.arraycopy(data, 0, weightData, 0, data.length);

            // Bytes 15 to 17 exist only when the packet has at least 18 bytes. Bit 0 of byte 15 is
            // the pregnancy flag, and bytes 16 and 17 hold a left weight in tenths, so a raw 523
            // becomes 52.3.
            if (weightData.length > 17) {
                pregnantWoman = (weightData[15] & 0x01) == 0x01;
                int leftValue = ConvertUtils.bytes2Int(weightData[17], weightData[16]);
                QNLogUtils.logAndWrite(TAG, "左重量为：" + leftValue);
                if (leftValue != 0xFF) {
                    leftWeight = leftValue * 0.1;
                }
            }

            QNLogUtils.logAndWrite(TAG, "isPregnantWoman=" + pregnantWoman + ",leftWeight=" +
                    leftWeight);

            // Real-time packets only report the current weight. The other branch builds the record
            // that the following composition packet completes.
            if (realTimeData) {
                changeMeasureState(6);
                callback.onRealTimeWeight(weight, pregnantWoman, leftWeight);
            } else {
                // 体质指数
                double bmi = (ConvertUtils.bytes2Int(weightData[12], weightData[11])) * 0.1;

                // 时间戳
                Calendar calendar = Calendar.getInstance();
                // The year is in bytes 3 and 4, then month, day, hour, minute and second take one
                // byte each; Calendar months start at 0, hence the minus one. The zone and DST
                // offsets of the default time zone are then added, so with an offset of +8 hours
                // the time read moves 8 hours later.
                calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(weightData[4], weightData[3]));
                calendar.set(Calendar.MONTH, weightData[5] - 1);
                calendar.set(Calendar.DATE, weightData[6]);
                calendar.set(Calendar.HOUR_OF_DAY, weightData[7]);
                calendar.set(Calendar.MINUTE, weightData[8]);
                calendar.set(Calendar.SECOND, weightData[9]);
                calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get
                        (Calendar.DST_OFFSET));

                // 用户索引
                int measureUserIndex = weightData[10] & 0xFF;

                // 时间戳
                Date measureTimeStamp;
                long currentTimeMills = System.currentTimeMillis();
                // A time later than now is replaced by the current time, so the record is never
                // dated in the future.
                if (calendar.getTimeInMillis() > currentTimeMills) {
                    measureTimeStamp = new Date(currentTimeMills);
                } else {
                    measureTimeStamp = calendar.getTime();
                }

                // Both branches create fresh objects, so a new weight packet drops any record
                // whose composition packet has not arrived yet. Only the live branch reports the
                // weight.
                if (isStoreData) {
                    storeData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    storeUser = buildUser();
                    storeData.setBmi(bmi);
                    storeData.setPregnantWoman(pregnantWoman);
                    storeData.setLeftWeight(leftWeight);
                    storeData.setMeasureTime(measureTimeStamp);
                    storeUser.setUserIndex(measureUserIndex);
                } else {
                    measureData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    measureUser = buildUser();
                    measureData.setBmi(bmi);
                    measureData.setPregnantWoman(pregnantWoman);
                    measureData.setLeftWeight(leftWeight);
                    measureData.setMeasureTime(measureTimeStamp);
                    measureUser.setUserIndex(measureUserIndex);

                    if (!isStartBia) {
                        callback.getStableWeightData(weight);
                    }
                }
            }
            QNLogUtils.logAndWrite(TAG, "体重返回数据：" + ConvertUtils.bytesToHexStr(data));
        } else if (characteristic.getUuid().toString().equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            // 存放数据包
            pendingFragments.offer(data);
            QNLogUtils.logAndWrite(TAG, "人体成分返回数据：" + ConvertUtils.bytesToHexStr(data) +
                    "---数据包数---" + pendingFragments.size());
            // Fragments are joined only when the queue holds exactly the needed count: three when
            // isSupportWSPEight() is true, two otherwise. A join that is too short is dropped
            // after its fragments were already removed, so the next fragment starts a new group.
            if (mScale.isSupportWSPEight()) {
                if (pendingFragments.size() == 3) {
                    byte[] packet1 = pendingFragments.poll();
                    byte[] packet2 = pendingFragments.poll();
                    byte[] packet3 = pendingFragments.poll();

                    int totalLength = packet1.length + packet2.length + packet3.length;
                    byte[] merged = new byte[totalLength];
                    System.arraycopy(packet1, 0, merged, 0, packet1.length);
                    System.arraycopy(packet2, 0, merged, packet1.length, packet2.length);
                    System.arraycopy(packet3, 0, merged, packet1.length + packet2.length, packet3.length);
                    // A three-fragment join must reach 59 bytes because setResistanceData reads up
                    // to index 58. A two-fragment join needs 39 bytes for parseMeasureResult's
                    // last index, 38; for example, two 20-byte fragments make 40.
                    if (merged.length < 59) {
                        return;
                    }
                    parseMeasureResult(merged, true);
                }
            } else if (pendingFragments.size() == 2) {
                byte[] packet1 = pendingFragments.poll();
                byte[] packet2 = pendingFragments.poll();

                int totalLength = packet1.length + packet2.length;
                byte[] merged = new byte[totalLength];
                System.arraycopy(packet1, 0, merged, 0, packet1.length);
                System.arraycopy(packet2, 0, merged, packet1.length, packet2.length);
                if (merged.length < 39) {
                    return;
                }
                parseMeasureResult(merged, false);
            }
        } else if (characteristic.getUuid().toString().equals("00002a9f-0000-1000-8000-00805f9b34fb")) {
            // 用户注册
            if (data[0] == 0x20) {
                if (data[1] == 1) {
                    UserRegisterResult result = new UserRegisterResult();
                    boolean success = data[2] == 1;
                    result.setSuccess(success);
                    // On success, byte 3 is the slot the scale assigned. It is written into mUser,
                    // which is then marked for a user-info sync before onReadyReadWeight. A
                    // failure reply carries no index.
                    if (success) {
                        result.setUserIndex(data[3] & 0xFF);
                        result.setUserId(mUser.getUserId());
                        mUser.setUserIndex(data[3] & 0xFF);
                        mUser.setNeedSyncUserInfo(true);
                        callback.onReadyReadWeight();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + (data[3] & 0xFF));
                    } else {
                        result.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    callback.onUserRegister(result);
                } else if (data[1] == 2) {
                    UserVisitResult result = new UserVisitResult();
                    // The index comes from the caller, not from the packet, since the visit reply
                    // is read only for its result code.
                    result.setUserIndex(userIndex);
                    result.setVisitResult(data[2] & 0xFF);
                    callback.onUserVisit(result);
                    // 1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)
                    QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + (data[2] & 0xFF) + "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)");
                }
            }
        } else if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            // The payload is read as ASCII text and passed on as the serial.
            String sn = ConvertUtils.asciiToStr(data);
            QNLogUtils.logAndWrite(TAG, "读取的SN=" + sn);
            callback.onWspBowSn(sn);
        } else {
            handleCommandResponse(data, userIndex);
        }
    }

    /**
     * data[0] is the reply opcode. 0x20 replies are settings results, with the sub-code in data[1]
     * and the result in data[2], where 0 means success for sub-codes 5 to 9 and 0x0B. The other
     * opcodes form the Wi-Fi sequence started by sendWIFIInfo: each odd opcode answers the even
     * command one below it, the handler then sends the next command, and a data[2] of 1 means
     * success there.
     */
    public void handleCommandResponse(byte[] data, int userIndex) {
        if (data == null) {
            return;
        }
        switch (data[0]) {
            case 0x20:
                if (data[1] == 0x03) {
                    // Read unsigned and only logged; no callback is made for a unit change.
                    int setUnitResult = data[2] & 0xFF;
                    QNLogUtils.logAndWrite(TAG, "秤体改变单位数据返回，weightUnit=" + setUnitResult);
                } else if (data[1] == 0x04) {
                    QNLogUtils.logAndWrite(TAG, "OTA 升级结果：" + data[2] + ",0 未执行，1 已执OWs行");
                    callback.onOtaStartResult(data[2] == 1);
                } else if (data[1] == 0x05) {
                    // 自定义协议删除用户
                    boolean success = (data[2] == 0);
                    QNLogUtils.logAndWrite(TAG, "自定义协议删除用户，result=" + success);
                    UserDefinedDeleteResult userDefinedDeleteResult = new
                            UserDefinedDeleteResult();
                    userDefinedDeleteResult.setDeleteSuccess(success);
                    callback.onUserDefinedDelete(userDefinedDeleteResult);
                } else if (data[1] == 0x06) {
                    // 自定义协议秤延迟息屏时间
                    QNLogUtils.logAndWrite(TAG, "自定义协议通知秤延迟息屏时间，result=" + data[2] + "," +
                            " 0为成功，1为失败");
                } else if (data[1] == 0x07) {
                    // 自定义更新用户测量最新数据
                    QNLogUtils.logAndWrite(TAG, "自定义更新用户测量最新数据，result=" + data[2] + "," +
                            " 0为成功，1为失败");
                    callback.onUpdateIdentifyWeight(data[2] == 0);
                } else if (data[1] == 0x08) { // 设置APP秤端位置信息
                    // 自定义APP设置秤端位置信息
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端位置信息，result=" + data[2] +
                            ", 0为成功，1为失败");
                    boolean isLocationSynced = data[2] == 0;

                    callback.onWspBowLocation(isLocationSynced);
                } else if (data[1] == 0x09) { // 设置秤用户名
                    // 自定义APP设置秤端用户名
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端用户名，result=" + data[2] +
                            ", 0为成功，1为失败");
                } else if (data[1] == 0x0A) { // 设置/读取秤端控制显示指标
                    // Sub-code 0x0A carries a 16-bit indicator value in bytes 2 and 3, which is
                    // only logged.
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置/读取秤端控制显示指标，回复的指标为=" +
                            ConvertUtils.bytes2Int(data[3], data[2]));
                } else if (data[1] == 0x0B) {
                    // The user-scale settings (fat measurement, baby carrying): 0 success.
                    callback.onSetUserScaleConfig(data[2] == 0);
                }
                break;
            // This answers the start command 0x60, so it stops wifiConfigTask's repeats and
            // restores the tries. On success the first name chunk goes out with 0x62; on failure
            // the sequence ends with state 21 and code 1243.
            case 0x61:      // 设置WIFI网络
                wifiRetryCount = 3;
                mHandler.removeCallbacks(wifiConfigTask);
                if (data[2] != 1) {
                    changeMeasureState(21);
                    callback.onWspCommand(1243);
                    return;
                }
                sendWifiCommand(true);
                break;
            case 0x63:
                // Acknowledges one name chunk. A wifiChunkIndex of 0 means no chunk has been sent,
                // so such an ack is ignored. Once the index reaches the list size, the password
                // stage starts with 0x64 carrying the password chunk count; until then the next
                // name chunk is sent. Example: with 2 name chunks, the ack after chunk 1 sends
                // chunk 2, and the ack after chunk 2 starts the password stage.
                if (wifiNameChunks == null || wifiChunkIndex == 0) {
                    return;
                }
                if (wifiChunkIndex == wifiNameChunks.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (wifiPasswordChunks != null) {
                        wifiChunkIndex = 0;
                        // The index is cleared first because the password chunks reuse
                        // wifiChunkIndex.
                        byte[] wifiPasswordLen = CommandPacketBuilder.buildCommand(0x064, wifiPasswordChunks
                                .size());
                        callback.onRawData(wifiPasswordLen);
                        return;
                    }
                    changeMeasureState(21);
                    callback.onWspCommand(1243);
                    return;
                }
                sendWifiCommand(true);
                break;
            // Answers 0x64; on success the first password chunk goes out with 0x66.
            case 0x65:      //设置WIFI秘钥
                if (data[2] != 1) {
                    changeMeasureState(21);
                    callback.onWspCommand(1243);
                    return;
                }
                sendWifiCommand(false);
                break;
            case 0x67:      //设置WIFI秘钥
                // Acknowledges a password chunk. The greater-than test covers an empty password:
                // sendWifiCommand then sends one 0x66 command numbered 1 with no data, and its ack
                // finds 1 > 0 and moves on. Finishing starts the server URL stage with 0x68 and
                // the URL chunk count.
                if (wifiPasswordChunks == null || wifiChunkIndex == 0) {
                    return;
                }
                if (wifiChunkIndex == wifiPasswordChunks.size() || wifiChunkIndex > wifiPasswordChunks.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    // urlChunkIndex is cleared before the server URL stage starts.
                    urlChunkIndex = 0;
                    byte[] urlLen = CommandPacketBuilder.buildCommand(0x068, serverUrlChunks.size());
                    callback.onRawData(urlLen);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                    return;
                }
                sendWifiCommand(false);
                break;
            // Answers 0x68; on success the first server URL chunk goes out with 0x6A.
            case 0x69:
                //配网服务器地址
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                    callback.onWspCommand(1243);
                    return;
                }
                sendServerUrl(0);
                break;
            case 0x6B:
                //配网服务器地址指令
                if (serverUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }
                if (urlChunkIndex == serverUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    // 启动fota url设置
                    byte[] fotaUrlLenEncoded = CommandPacketBuilder.buildCommand(0x06E, fotaUrlChunks.size()); //启动ota url指令长度
                    callback.onRawData(fotaUrlLenEncoded);
                    return;
                }
                sendServerUrl(0);
                break;
            // Answers 0x6E; on success the FOTA URL chunks start with 0x70.
            case 0x6F:
                // 启动fotaURL设置
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    callback.onWspCommand(1243);
                    return;
                }
                sendServerUrl(1);
                break;
            case 0x71:
                // 启动fotaURL指令
                if (fotaUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }
                if (urlChunkIndex == fotaUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    //设置加密秘钥
                    byte[] keyChunk = ConvertUtils.strToAscii(encryptionKey);

                    byte[] commandData = CommandPacketBuilder.buildKeyCommand(0x72, 1, ConvertUtils.bytes2Ints(keyChunk));
                    callback.onRawData(commandData);
                    return;
                }
                sendServerUrl(1);
                break;
            // Result of the key command, the last step of server setup; success moves to state 32
            // and sends nothing further.
            case 0x73:
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                    callback.onWspCommand(1243);
                    return;
                }
                changeMeasureState(32);
                QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                break;
            // Result of the scale joining the network. Success sends 0x75 and 0x76, each with
            // value 1, and signals onSyncStart between them. Failure reports code 1240 rather than
            // 1243.
            case 0x74:
                if (data[2] != 1) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                    callback.onWspCommand(1240);
                    return;
                }
                QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                changeMeasureState(22);
                byte[] needSyncByte = CommandPacketBuilder.buildCommand(0x75, 0x01);
                callback.onRawData(needSyncByte);
                callback.onSyncStart();
                byte[] timeSyncByte = CommandPacketBuilder.buildCommand(0x76, 0x01);
                callback.onRawData(timeSyncByte);
                break;
            case 0x35:
                // Answer to the factory reset (0x34): 1 success.
                callback.onWspReset(data[2] == 1);
                break;
            // Wi-Fi connection status, where only 1 counts as connected.
            case 0x77:
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                }
                callback.onWifiConnectStatus(data[2] == 0x01);
                break;
        }
    }


    /**
     * 手机设置信息
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        // Checks inputs in this order and stops at the first failure with its state code: null
        // name, name over 32 characters, password over 64 ASCII bytes, then empty server URL, FOTA
        // URL and key. The chunk lists, key and index are replaced only after every check passes,
        // so a rejected call leaves those fields as they were. Returns true once the start task is
        // posted; the rest runs through handleCommandResponse.
        String wifiName = wifiInfo.getWifiName();
        String wifiPassword = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String encryptionKey = wifiInfo.getEncryptionKey();

        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + wifiName + "，密码为：" + "******" + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);

        if (wifiName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }

        byte[] wifiPasswordAscii;
        // A null or empty password becomes zero bytes, which later gives an empty chunk list.
        if (TextUtils.isEmpty(wifiPassword)) {
            wifiPasswordAscii = new byte[0];
        } else {
            wifiPasswordAscii = ConvertUtils.strToAscii(wifiPassword);
        }

        // The name is sent as the ASCII of its Base64 form, encoded from its bytes in the default
        // charset (UTF-8 on Android). A 20-byte name therefore becomes 28 Base64 characters, and
        // NO_WRAP keeps line breaks out of them.
        byte[] wifiNameBase64 = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));

        // This limit counts characters of the original name, not its bytes or its Base64 length.
        if (wifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }

        if (wifiPasswordAscii.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }

        // 服务器地址判断
        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        // OTA地址判断

        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }
        // 加密密钥判断

        if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }


        // All four strings are cut with splitArray using 16 and 16. The sizes of the resulting
        // lists are the counts sent with 0x60, 0x64, 0x68 and 0x6E.
        ArrayList<byte[]> nameResult = ConvertUtils.splitArray(wifiNameBase64, 16, 16);
        ArrayList<byte[]> passwordResult;
        if (wifiPasswordAscii.length > 0) {
            passwordResult = ConvertUtils.splitArray(wifiPasswordAscii, 16, 16);
        } else {
            passwordResult = new ArrayList<>();
        }

        wifiNameChunks = nameResult;
        wifiPasswordChunks = passwordResult;
        this.encryptionKey = encryptionKey;

        byte[] serverUrlBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlBytes = ConvertUtils.strToAscii(fotaUrl);

        serverUrlChunks = ConvertUtils.splitArray(serverUrlBytes, 16, 16);
        fotaUrlChunks = ConvertUtils.splitArray(fotaUrlBytes, 16, 16);
        urlChunkIndex = 0;

        changeMeasureState(20);

        // Each call starts with all three tries, also after an earlier attempt ran out of them.
        wifiRetryCount = 3;
        mHandler.post(wifiConfigTask);
        return true;
    }

    /**
     * Sends 0x60 with the name chunk count and re-posts itself every 2000 ms until a 0x61 reply
     * removes it. Each run uses one try, so with 3 tries the command goes out at 0, 2 and 4 s, and
     * the run at 6 s reports code 1242 and state 21. Each run resets wifiChunkIndex, so the reply
     * starts from the first name chunk.
     */
    private Runnable wifiConfigTask = new Runnable() {
        @Override
        public void run() {
            if (wifiRetryCount <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                callback.onWspCommand(1242);
                changeMeasureState(21);
                return;
            }
            wifiChunkIndex = 0;
            byte[] nameCommand = CommandPacketBuilder.buildCommand(0x60, wifiNameChunks.size());
            callback.onRawData(nameCommand);
            wifiRetryCount--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Copies the profile fields of mUser into a new BleUser that belongs to a single record.
     * userIndex is not copied; the caller sets it from the packet.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        user.setAlgorithm(mUser.getAlgorithm());
        return user;
    }

    /**
     * Reads the joined composition packet at fixed offsets, mostly as 16-bit values from byte
     * pairs and a few as single unsigned bytes. Rates are scaled by 0.1 and masses by the ratio
     * from measureWeightRatio. isStoreData from the last weight packet picks the target, so that
     * packet's storeData or measureData must already exist. isNewProtocol adds the resistances
     * from bytes 39 to 58.
     */
    private void parseMeasureResult(byte[] resultData, boolean isNewProtocol) {
        double ratio = WspUtils.transWeightKGRatio(measureWeightRatio);

        // 体脂率
        double bodyFatRate = ConvertUtils.bytes2Int(resultData[3], resultData[2]) * 0.1;

        // 处理时间戳
        Calendar calendar = Calendar.getInstance();
        // Uses the weight packet's time layout shifted one byte later, with the same offset
        // addition and the same clamp to now.
        calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(resultData[5], resultData[4]));
        calendar.set(Calendar.MONTH, resultData[6] - 1);
        calendar.set(Calendar.DATE, resultData[7]);
        calendar.set(Calendar.HOUR_OF_DAY, resultData[8]);
        calendar.set(Calendar.MINUTE, resultData[9]);
        calendar.set(Calendar.SECOND, resultData[10]);
        calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));

        // 测量时间戳信息
        Date measureTimeStamp;
        long currentTimeMills = System.currentTimeMillis();
        if (calendar.getTimeInMillis() > currentTimeMills) {
            measureTimeStamp = new Date(currentTimeMills);
            QNLogUtils.logAndWrite(TAG, "秤返回的异常时间戳：" + calendar.getTime().toString());
        } else {
            measureTimeStamp = calendar.getTime();
        }
        QNLogUtils.logAndWrite(TAG, "收到数据时间戳:", measureTimeStamp.getTime());


        // 代谢
        int bmr = ConvertUtils.bytes2Int(resultData[13], resultData[12]);

        // 肌肉率
        double muscleRate = ConvertUtils.bytes2Int(resultData[15], resultData[14]) * 0.1;

        // 肌肉量
        double muscle = ConvertUtils.bytes2Int(resultData[17], resultData[16]) * ratio;

        // 去脂体重
        double fatFreeWeight = ConvertUtils.bytes2Int(resultData[19], resultData[18]) * ratio;

        // 水分
        double water = ConvertUtils.bytes2Int(resultData[21], resultData[20]) * 0.1;

        int resistance50;

        int resistance500;

        // 判断是否扰乱算法
        if (mScale.isResistanceDisrupt()) {
            int skinResistance20 = ConvertUtils.bytes2Int(resultData[23], resultData[22]);
            int skinResistance500 = ConvertUtils.bytes2Int(resultData[25], resultData[24]);

            QNLogUtils.logAndWrite(TAG, " 收到阻抗resistance50=" + skinResistance20
                    + ",resistance500=" + skinResistance500);

            resistance50 = new BigDecimal(String.valueOf(skinResistance500 * 3 -
                    (skinResistance20 * 1.5))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            resistance500 = new BigDecimal(String.valueOf((skinResistance20 * 1.5) -
                    skinResistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            resistance50 = ConvertUtils.bytes2Int(resultData[23], resultData[22]);
            resistance500 = ConvertUtils.bytes2Int(resultData[25], resultData[24]);
        }

        QNLogUtils.logAndWrite(TAG, "阻抗是否扰乱:" + mScale.isResistanceDisrupt() + "收到阻抗:resistance50=" +
                resistance50 + ",resistance500=" + resistance500);

        // 骨量
        double bone = ConvertUtils.bytes2Int(resultData[27], resultData[26]) * ratio;

        // 内脂等级
        int visceralFat = resultData[28] & 0xFF;

        // 皮下脂肪
        double subFat = ConvertUtils.bytes2Int(resultData[30], resultData[29]) * 0.1;

        // 蛋白质
        double protein = ConvertUtils.bytes2Int(resultData[32], resultData[31]) * 0.1;

        // 体年龄
        int bodyAge = resultData[33] & 0xFF;

        // 心率
        int bph = resultData[34] & 0xFF;

        // 身体成绩
        double bodyTotalScore = ConvertUtils.bytes2Int(resultData[36], resultData[35]) * 0.1;

        // 体型
        int bodyType = resultData[37] & 0xFF;

        // 心血管指数
        double bpi = (resultData[38] & 0xFF) * 0.1;

        // Stored results are only queued with protocol type 1 and are not reported yet. They go
        // out together in one list when the next live result is parsed.
        if (isStoreData) {
            fillMeasureData(storeData, measureTimeStamp, bmr, muscleRate, muscle, fatFreeWeight, water, resistance50, resistance500, bodyFatRate,
                    bone, visceralFat, subFat, protein,
                    bodyAge, bph, bodyTotalScore, bodyType, bpi, mScale.getAlgorithm());
            if (isNewProtocol) {
                setResistanceData(storeData, resultData);
            }
            ScaleMeasuredBean bean = buildBean(storeData, storeUser);
            bean.setScaleProtocolType(1);

            storedBeans.add(bean);
            QNLogUtils.logAndWrite(TAG, "人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(resultData));
        } else {
            // 此时返回在线测量数据
            // 装配一个储存的列表返回值
            if (!storedBeans.isEmpty()) {
                List<ScaleMeasuredBean> listStoreData = new ArrayList<>();
                listStoreData.addAll(storedBeans);
                callback.onGetStoreData(listStoreData);
                storedBeans.clear();
            }

            fillMeasureData(measureData, measureTimeStamp, bmr, muscleRate, muscle, fatFreeWeight, water, resistance50, resistance500, bodyFatRate,
                    bone, visceralFat, subFat, protein,
                    bodyAge, bph, bodyTotalScore, bodyType, bpi, mScale.getAlgorithm());
            if (isNewProtocol) {
                setResistanceData(measureData, resultData);
            }
            ScaleMeasuredBean measureDataBean = buildBean(measureData, measureUser);
            measureDataBean.setScaleProtocolType(1);
            // A live result is sent only if the state is not already 9, and the state is set to 9
            // before sending. A repeated result in that state is still built but is not sent.
            if (mBleState != 9) {
                changeMeasureState(9);
                callback.onGetData(measureDataBean);
            }
            QNLogUtils.logAndWrite(TAG, "人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(resultData));
        }
    }

    /**
     * Reads ten 16-bit resistances in tenths from the byte pairs 39–40 through 57–58, in the order
     * of the setters below, each pair of setters holding a 20 and a 100 value. Data under 59 bytes
     * leaves bleData unchanged.
     */
    private void setResistanceData(BleScaleData bleData, byte[] value) {
        if (value.length < 59) {
            QNLogUtils.logAndWrite(TAG, "八电极收到的数据有误");
            return;
        }
        double resistanceLf20 = ConvertUtils.bytes2Int(value[40], value[39]) * 0.1;
        double resistanceLf100 = ConvertUtils.bytes2Int(value[42], value[41]) * 0.1;
        double resistanceRf20 = ConvertUtils.bytes2Int(value[44], value[43]) * 0.1;
        double resistanceRf100 = ConvertUtils.bytes2Int(value[46], value[45]) * 0.1;
        double resistanceLh20 = ConvertUtils.bytes2Int(value[48], value[47]) * 0.1;
        double resistanceLh100 = ConvertUtils.bytes2Int(value[50], value[49]) * 0.1;
        double resistanceRh20 = ConvertUtils.bytes2Int(value[52], value[51]) * 0.1;
        double resistanceRh100 = ConvertUtils.bytes2Int(value[54], value[53]) * 0.1;
        double resistanceT20 = ConvertUtils.bytes2Int(value[56], value[55]) * 0.1;
        double resistanceT100 = ConvertUtils.bytes2Int(value[58], value[57]) * 0.1;

        bleData.setResistanceLF20(resistanceLf20);
        bleData.setResistanceLF100(resistanceLf100);
        bleData.setResistanceRF20(resistanceRf20);
        bleData.setResistanceRF100(resistanceRf100);
        bleData.setResistanceLH20(resistanceLh20);
        bleData.setResistanceLH100(resistanceLh100);
        bleData.setResistanceRH20(resistanceRh20);
        bleData.setResistanceRH100(resistanceRh100);
        bleData.setResistanceT20(resistanceT20);
        bleData.setResistanceT100(resistanceT100);
    }

    /**
     * Overwrites the measure time set from the weight packet with the composition packet's time.
     * The true resistances are always stored as received, while the plain ones are zeroed when
     * bodyFatRate is 0. Example: 480 and 420 with a fat rate of 0 give true values 480 and 420 but
     * plain values 0 and 0.
     */
    private void fillMeasureData(BleScaleData bleScaleData, Date measureTimeStamp, int bmr, double muscleRate, double muscle, double fatFreeWeight, double water, int resistance50, int resistance500, double bodyFatRate, double bone, int visceralFat, double subFat, double protein, int bodyAge, int bph, double bodyTotalScore, int bodyType, double bpi, int algorithm) {
        bleScaleData.setBodyfat(bodyFatRate);
        bleScaleData.setMeasureTime(measureTimeStamp);
        bleScaleData.setBmr(bmr);
        bleScaleData.setMuscle(muscleRate);
        bleScaleData.setMuscleMass(muscle);
        bleScaleData.setLbm(fatFreeWeight);
        bleScaleData.setWater(water);
        bleScaleData.setTrueResistance50(resistance50);
        bleScaleData.setTrueResistance500(resistance500);
        if (bodyFatRate == 0) {
            resistance50 = 0;
            resistance500 = 0;
        }
        bleScaleData.setResistance50(resistance50);
        bleScaleData.setResistance500(resistance500);
        bleScaleData.setBone(bone);
        bleScaleData.setVisfat(visceralFat);
        bleScaleData.setSubfat(subFat);
        bleScaleData.setProtein(protein);
        bleScaleData.setBodyAge(bodyAge);
        bleScaleData.setHeartRate(bph);
        bleScaleData.setScore(bodyTotalScore);
        bleScaleData.setBodyShape(bodyType);
        bleScaleData.setHeartIndex(bpi);
        bleScaleData.setMethod(algorithm);
    }

    /**
     * Returns the live list, not a copy, so callers see, and can change, the stored results still
     * waiting to be sent.
     */
    public List<ScaleMeasuredBean> getStoredBeans() {
        return storedBeans;
    }

    /**
     * Sends the chunk at wifiChunkIndex with opcode 0x62 for the name or 0x66 for the password,
     * then advances the index, so each packet carries a chunk number starting at 1. An empty list
     * sends one command numbered 1 with no data. An index past the end sends nothing, and the
     * sequence then waits for another reply.
     */
    private void sendWifiCommand(boolean isName) {
        int opCode;
        ArrayList<byte[]> chunks;
        if (isName) {
            opCode = 0x62;
            chunks = wifiNameChunks;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            opCode = 0x66;
            chunks = wifiPasswordChunks;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }

        if (chunks == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }

        byte[] chunk;
        if (!chunks.isEmpty()) {
            if (wifiChunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            chunk = chunks.get(wifiChunkIndex);
            int[] ints = ConvertUtils.bytes2Ints(chunk);
            wifiChunkIndex++;
            chunk = CommandPacketBuilder.buildCommand(opCode, wifiChunkIndex, ints);
        } else {
            wifiChunkIndex++;
            chunk = CommandPacketBuilder.buildCommand(opCode, wifiChunkIndex);
        }
        callback.onRawData(chunk);
    }

    /**
     * Works like sendWifiCommand for URL chunks: setType 0 picks the server URL with opcode 0x6A,
     * and any other value picks the FOTA URL with 0x70. Unlike the Wi-Fi lists, an empty URL list
     * sends nothing.
     */
    private void sendServerUrl(int setType) {
        int opCode;
        ArrayList<byte[]> chunks;
        // 配置服务器地址
        if (setType == 0) {
            opCode = 0x6A;
            chunks = serverUrlChunks;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            opCode = 0x70;
            chunks = fotaUrlChunks;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }

        if (chunks == null || chunks.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }

        if (urlChunkIndex > chunks.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        byte[] chunk = chunks.get(urlChunkIndex);
        int[] ints = ConvertUtils.bytes2Ints(chunk);
        urlChunkIndex++;
        chunk = CommandPacketBuilder.buildCommand(opCode, urlChunkIndex, ints);
        callback.onRawData(chunk);
    }

}
