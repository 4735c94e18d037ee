/*
 * Turns notification packets from a height-and-weight scale into measurement callbacks, and runs a
 * step-by-step WiFi and server setup on the scale. decodeData switches on the first byte of each
 * packet. A 0x12 handshake stores the sequence number and feature bits, then sends the unit config
 * and a time sync. 0x10 frames carry live or finished measurements, and 0x21/0x23 packets fetch
 * and collect stored records. Acks from 0x61 to 0x77 each trigger the next write: name chunks,
 * password chunks, server URL chunks, fota URL chunks, the encryption key, then the pairing
 * commands. sendWIFIInfo must run first, because the acks only read the chunk lists and indexes it
 * fills.
 */
package com.dravanex.heightscale.decoder;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.CommandPacketBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Holds per-connection state that later packets depend on: the handshake sets deviceSeq,
 * scaleFactor and the feature flags, and the weight, stored-record and provisioning branches read
 * them.
 */
public class HeightScaleDecoderImpl extends BaseDecoder implements HeightScaleDecoder {
    protected HeightScaleDecoderCallBack callBack;
    /**
     * Taken from byte 2 of each 0x12 packet and passed as the sequence argument of the commands
     * built after it; it is 0 until a 0x12 arrives.
     */
    private int deviceSeq;
    /**
     * Byte 13 of the 0x12 packet; 0x21 only requests stored data when it is positive, and a 0x23
     * record whose byte 3 equals it ends the batch.
     */
    private int storedCount;
    private long lastSyncTimeSec = 0;
    /**
     * Collects decoded stored records; the whole list goes to onGetStoreData once the last record
     * index is seen.
     */
    private List<ScaleMeasuredBean> storedMeasures = new ArrayList<>();

    /**
     * Divisor handed to decodeWeight; bit 0 of byte 10 in the handshake picks 100 (bit set) or 10
     * (bit clear), and 100 is used until then.
     */
    private double scaleFactor = 100d;

    /**
     * Bit 1 of handshake byte 10; setScaleConfig only sends unit 4 when it is set.
     */
    private boolean lightFlag;
    /**
     * Bit 2 of handshake byte 10; setScaleConfig only sends unit 8 when it is set.
     */
    private boolean wifiFlag;

    /**
     * Raw value in tenths, so bytes giving 1755 yield 175.5; it keeps the last value seen in
     * either a 0x10 or a 0x23 packet.
     */
    private double height;
    /**
     * 测量高度结束时的状态模式
     */
    private int heightMode;

    /********wifi配网******/

    private ArrayList<byte[]> wifiNameChunks;
    /**
     * Null until sendWIFIInfo runs; an empty password gives an empty list, not null.
     */
    private ArrayList<byte[]> wifiPasswordChunks;

    /**
     * Last live weight and the time it arrived; the stable timer reads the weight, and the
     * finished frames compare against both to judge whether impedance had time to be measured.
     */
    private double lastWeight;
    private long lastWeightTime;
    /**
     * Milliseconds without a new live frame before the stable check runs.
     */
    private static final long stableDelay = 1500;

    private ScaleInfo scaleInfo;

    /**
     * Bit 5 of handshake byte 10; when set, a mode-1 frame does not deliver data itself.
     */
    private boolean heartRateScale;
    /**
     * Bit 4 of handshake byte 10; when set, the battery is read 100 ms after the handshake.
     */
    private boolean charging;
    /**
     * Makes the handshake raise state 5 only once per decoder.
     */
    private boolean initialized;

    /**
     * Each live frame cancels this and reposts it, so it only runs after 1500 ms with no new live
     * frame; it moves to state 7 only while the state is still 6 and the last weight was nonzero.
     */
    private Runnable stableWeightRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastWeight != 0) {
                if (callBack != null && mBleState == 6) {
                    changeMeasureState(7);
                }
            }
        }
    };


    /**
     * Builds the ScaleInfo reported after each handshake, seeding it with the scale's category and
     * the unit from the global config.
     */
    public HeightScaleDecoderImpl(BleScale scale, BleUser user, HeightScaleDecoderCallBack callBack) {
        super(scale, user, callBack);
        this.callBack = callBack;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Maps the configured unit to what the scale can show. 2 stays 2; 4 needs lightFlag, else 1; 8
     * needs wifiFlag, else 2; any other value sends 1. For example, unit 8 on a scale whose wifi
     * bit is clear sends 2.
     */
    private void setScaleConfig(UUID uuid, int scaleUnit, int lightInterval) {
        int unit = 1;
        switch (scaleUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                if (lightFlag) {
                    unit = 4;
                } else {
                    unit = 1;
                }
                break;
            case 8:
                if (wifiFlag) {
                    unit = 8;
                } else {
                    unit = 2;
                }
                break;
            default:
                // do nothing
                break;
        }

        // Payload order is unit, light interval, user height, age, then a gender byte that is 0
        // when getGender() is 1 and 1 otherwise.
        byte[] scaleData = CommandPacketBuilder.buildCommand(0x13, deviceSeq, new int[]{unit, lightInterval,
                mUser.getHeight(), mUser.calcAge(), mUser.getGender() == 1 ? 0 : 1});
        callBack.onWriteScaleData(uuid, scaleData);
    }

    /**
     * Copies the user's fields into a new BleUser so the bean for a live measurement holds its own
     * user object rather than mUser itself.
     */
    private BleUser copyUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());

        return user;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decode(UUID uuid, byte[] bytes) {
        // A null packet is dropped here, and decodeData repeats the same check for direct callers.
        if (bytes == null) {
            return;
        } else {
            decodeData(uuid, bytes);
        }
    }

    /********wifi配网******/
    private int chunkIndex;
    /**
     * Start-command sends left before the runnable gives up; both sendWIFIInfo and the 0x61 ack
     * put it back to 3.
     */
    private int retryCount = 3;

    private Runnable wifiEnableRunnable = new Runnable() {
        @Override
        public void run() {
            // This sends the 0x60 start command with the name chunk count, then reposts itself
            // every 400 ms. The ack 0x61 cancels it. After three unanswered sends the next run
            // sets state 21 instead. sendWIFIInfo and that ack reset retryCount to 3.
            if (retryCount > 0) {
                // Name chunks are always sent from index 0 after a start command, so a resend
                // restarts the name upload.
                chunkIndex = 0;
                byte[] datas = CommandPacketBuilder.buildCommand(0x60, wifiNameChunks.size(), new int[0]);
                callBack.onWriteScaleData(null, datas);
                retryCount--;
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送开启wifi配网命令");
                mHandler.postDelayed(wifiEnableRunnable, 400);
            } else {
                QNLogUtils.error("HeightScaleDecoderImpl", "已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
            }
        }
    };

    /**
     * 向秤设置wiFi名字与密码
     *
     * @param isName true对应名字，false对应密码
     */
    private void sendWifiChunk(boolean isName) {
        // Sends the chunk at chunkIndex and then advances it, so the command carries a 1-based
        // number: with three name chunks, the first call sends chunk 0 numbered 1. An empty list
        // sends one command with no payload, numbered by the incremented index. The guard stops a
        // call once every chunk has gone out.
        final byte[] datas;
        int type = isName ? 0x62 : 0x66;
        if (isName) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi名称命令");
        } else {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi密码命令");
        }
        ArrayList<byte[]> chunks = isName ? wifiNameChunks : wifiPasswordChunks;
        if (chunks == null) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建WIFI配网命令数据异常");
            return;
        }
        if (chunks.isEmpty()) {
            chunkIndex++;
            datas = CommandPacketBuilder.buildCommand(type, chunkIndex, new int[0]);
        } else {
            if (chunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建WIFI配网命令条数异常");
                return;
            }
            int[] ints = ConvertUtils.bytes2Ints(chunks.get(chunkIndex));
            chunkIndex++;
            datas = CommandPacketBuilder.buildCommand(type, chunkIndex, ints);
        }
        callBack.onWriteScaleData(null, datas);
    }

    /******************设置url地址与加密密钥**************************/
    /**
     * server与fota的地址共用一个chunkIndex
     */
    private int urlChunkIndex = 0;
    private ArrayList<byte[]> serverUrlChunks;
    private ArrayList<byte[]> fotaUrlChunks;
    private String encryptionKey;

    /**
     * 发送url命令
     *
     * @param type 0表示server,1表示fota
     */
    private void sendUrlChunk(int type) {
        int cmdMsg = 0x6a;

        ArrayList<byte[]> chunks = null;
        if (type == 0) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置server URL命令");
            chunks = serverUrlChunks;
            cmdMsg = 0x6a;
        } else {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置fota lUrl命令");
            chunks = fotaUrlChunks;
            cmdMsg = 0x70;
        }

        if (chunks != null && !chunks.isEmpty()) {
            // Stops once the index has passed the last chunk, so a surplus ack writes nothing.
            if (urlChunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建配置服务器命令条数异常");
                return;
            }
            int[] ints = ConvertUtils.bytes2Ints(chunks.get(urlChunkIndex));
            urlChunkIndex++;
            byte[] datas = CommandPacketBuilder.buildCommand(cmdMsg, urlChunkIndex, ints);
            callBack.onWriteScaleData(null, datas);
        } else {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建配置服务器命令数据异常");
        }

    }

    /**
     * 使用ASCII编码来发送password chunks
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo info) {
        String wifiName = info.getWifiName();
        String wifiPassword = info.getWifiPassword();
        String serverUrl = info.getServerUrl();
        String fotaUrl = info.getFotaUrl();
        String key = info.getEncryptionKey();
        QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "设置的wifi名称为：" + wifiName + "，密码为：******" + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (wifiName == null) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] pwdBytes;

        if (TextUtils.isEmpty(wifiPassword)) {
            pwdBytes = new byte[0];
        } else {
            pwdBytes = ConvertUtils.strToAscii(wifiPassword);
        }
        // The name is sent as Base64 text without line breaks, so its chunk count follows the
        // encoded length; a 32-byte name becomes 44 characters.
        byte[] wifiNameBytes = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));
        // The limit counts characters of the original name, not of the Base64 text already built.
        if (info.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        if (pwdBytes.length > 64) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }

        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }

        if (TextUtils.isEmpty(key)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }

        //切分wifi名称与密码数据
        ArrayList<byte[]> nameChunks = ConvertUtils.splitArray(wifiNameBytes, 16, 16);
        // An empty password yields an empty list, so the password phase sends a single empty
        // chunk.
        ArrayList<byte[]> pwdChunks = pwdBytes.length > 0 ? ConvertUtils.splitArray(pwdBytes, 16, 16) : new ArrayList<byte[]>();
        wifiNameChunks = nameChunks;
        wifiPasswordChunks = pwdChunks;

        encryptionKey = key;
        // 切分url数据
        byte[] serverUrlBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlBytes = ConvertUtils.strToAscii(fotaUrl);

        ArrayList<byte[]> serverUrlByteChunks = ConvertUtils.splitArray(serverUrlBytes, 16, 16);
        ArrayList<byte[]> fotaUrlByteChunks = ConvertUtils.splitArray(fotaUrlBytes, 16, 16);

        serverUrlChunks = serverUrlByteChunks;
        fotaUrlChunks = fotaUrlByteChunks;
        // Only the URL index is reset here; chunkIndex is reset by the runnable each time it sends
        // the start command.
        urlChunkIndex = 0;
        changeMeasureState(20);
        // Restores the retry budget so a new attempt gets three start-command sends even if an
        // earlier one ran out.
        retryCount = 3;
        mHandler.post(wifiEnableRunnable);
        return true;
    }

    @Override
    public void decodeData(UUID uuid, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        switch (bytes[0]) {
            case 0x12: {
                // The sequence number is stored before the length check, so even a short 0x12
                // packet updates it.
                deviceSeq = ConvertUtils.byte2Int(bytes[2]);
                // Byte 13 is the highest index read below, so anything under 15 bytes leaves all
                // handshake state unchanged.
                if (bytes.length < 15)
                    return;
                storedCount = bytes[13];
                // State 5 is raised only on the first handshake and only while the state is 1.
                if (!initialized && mBleState == 1) {
                    initialized = true;
                    changeMeasureState(5);
                }

                scaleVersion = bytes[9];
                bleVersion = bytes[11];

                scaleInfo.setBleVersion(bleVersion);
                scaleInfo.setScaleVersion(scaleVersion);

                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener != null) {
                    realScaleInfoListener.onScaleInfo(scaleInfo);
                }

                // Feature bits of byte 10; for example 0x25 sets bits 0, 2 and 5, which gives
                // factor 100, wifiFlag and heartRateScale, with lightFlag and charging clear.
                scaleFactor = (bytes[10] & 0x01) == 0x01 ? 100d : 10d;
                charging = ((bytes[10] >> 4) & 0x01) == 0x01;
                heartRateScale = ((bytes[10] >> 5) & 0x01) == 0x01;
                lightFlag = ((bytes[10] >> 1) & 0x01) == 0x01;
                wifiFlag = ((bytes[10] >> 2) & 0x01) == 0x01;

                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // Without a config the scale gets unit 1 and light interval 0x10.
                int unit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
                int interval = scaleConfig == null ? 0x10 : scaleConfig.getLightInterval();
                setScaleConfig(uuid, unit, interval);

                callBack.isHeartRateScale(heartRateScale);
                if (charging) {
                    QNLogUtils.log("HeightScaleDecoderImpl", "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log("HeightScaleDecoderImpl", "发送读取命令");
                            callBack.readBattery(uuid);
                        }
                    }, 100l);
                } else {
                    // Non-charging scales report -1 at once instead of reading the battery.
                    callBack.onGetBatteryInfo(-1);
                }
                // The epoch seconds are split little-endian into four bytes; 0x65A1B2C3 becomes
                // {0xC3, 0xB2, 0xA1, 0x65}, and anything above 32 bits is dropped.
                lastSyncTimeSec = System.currentTimeMillis() / 1000;
                //同步时间戳
                int[] times = new int[4];
                for (int i = 0; i < times.length; i++) {
                    times[i] = (int) (lastSyncTimeSec >> i * 8) & 0xff;
                }
                final byte[] datas = CommandPacketBuilder.buildCommand(0x20, deviceSeq, times);
                callBack.onWriteScaleData(uuid, datas);
                break;
            }
            case 0x10:
                // Every sub-mode can read up to byte 15, so shorter frames are dropped before any
                // field is decoded.
                if (bytes.length < 16) {
                    return;
                }
                // Weight comes from bytes 3-4 scaled by the handshake factor; the two impedances
                // come from bytes 6-7 and 8-9, and byte 5 selects the sub-mode.
                double weight = decodeWeight(ConvertUtils.bytes2Int(bytes[3], bytes[4]), scaleFactor);
                height = ConvertUtils.bytes2Int(bytes[11], bytes[12]) * 0.1;
                int resistance50 = ConvertUtils.bytes2Int(bytes[6], bytes[7]);
                int resistance500 = ConvertUtils.bytes2Int(bytes[8], bytes[9]);
                // 0 : 实时重量数据
                if (bytes[5] == 0) {
                    // Live weight: refresh lastWeight and its time, then restart the stable timer;
                    // a zero weight cancels the timer without reposting it.
                    changeMeasureState(6);
                    lastWeight = weight;
                    lastWeightTime = System.currentTimeMillis();
                    callBack.onGetRealTimeWeight(weight, 0);
                    mHandler.removeCallbacks(stableWeightRunnable);
                    if (weight > 0) {
                        mHandler.postDelayed(stableWeightRunnable, stableDelay);
                    }
                    return;
                } else if (bytes[5] == 1) {  //  1: 测量完成
                    // Heart-rate scales get the 0x10 heart-rate command and only move to state 8
                    // here; their data is delivered by the mode 2 and mode 4 branches.
                    if (heartRateScale) {
                        final byte[] datasHeartRate = CommandPacketBuilder.buildHeartRateCommand(deviceSeq, 0x10);
                        callBack.onWriteScaleData(uuid, datasHeartRate);
                    }
                    // Impedance readings of 60000 or more, such as 65535, are treated as no
                    // reading.
                    resistance50 = resistance50 >= 60000 ? 0 : resistance50;
                    resistance500 = resistance500 >= 60000 ? 0 : resistance500;

                    // True only when the final weight exactly equals the last live weight and at
                    // least 4500 ms have passed since that live frame.
                    boolean hasMeasuredResistance = lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                    scaleData.setHeight(height);
                    scaleData.setHeightMode(heightMode);
                    ScaleMeasuredBean scaleMeasuredBean = buildBean(scaleData, copyUser());
                    if (!heartRateScale) {
                        // The state-9 check keeps a second finished frame from delivering the same
                        // measurement again.
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            callBack.onGetData(scaleMeasuredBean);
                        }
                    } else {
                        changeMeasureState(8);
                    }

                    // 得到最后的重量数据
                    callBack.getStableWeightData(weight);
                    return;
                } else if (bytes[5] == 2) {    // 2 : 测量完成(含心率)
                    // Mode 2 repeats the mode-1 steps but always sends the heart-rate command and
                    // adds byte 10, read unsigned, as the heart rate.
                    final byte[] datasHeartRate = CommandPacketBuilder.buildHeartRateCommand(deviceSeq, 0x10);
                    callBack.onWriteScaleData(uuid, datasHeartRate);
                    resistance50 = resistance50 >= 60000 ? 0 : resistance50;
                    resistance500 = resistance500 >= 60000 ? 0 : resistance500;

                    boolean hasMeasuredResistance = lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                    scaleData.setHeight(height);
                    scaleData.setHeightMode(heightMode);
                    scaleData.setHeartRate(bytes[10] & 0xff);
                    ScaleMeasuredBean scaleMeasuredBean = buildBean(scaleData, copyUser());
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callBack.onGetData(scaleMeasuredBean);
                    }
                    return;
                } else if (bytes[5] == 3) {
                    return;
                } else if (bytes[5] == 4) {    // 测量高度
                    // The height mode is kept even when it is nonzero; only mode value 0 finishes
                    // the measurement, in the same way as mode 2.
                    heightMode = bytes[15];
                    if (bytes[15] != 0) {
                        return;
                    } else {

                        final byte[] datasHeartRate = CommandPacketBuilder.buildHeartRateCommand(deviceSeq, 0x10);
                        callBack.onWriteScaleData(uuid, datasHeartRate);
                        resistance50 = resistance50 >= 60000 ? 0 : resistance50;
                        resistance500 = resistance500 >= 60000 ? 0 : resistance500;

                        boolean hasMeasuredResistance = lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500;
                        QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);
                        BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                        scaleData.setHeight(height);
                        scaleData.setHeightMode(heightMode);
                        scaleData.setHeartRate(bytes[10] & 0xff);
                        ScaleMeasuredBean scaleMeasuredBean = buildBean(scaleData, copyUser());
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            callBack.onGetData(scaleMeasuredBean);
                        }
                        return;
                    }
                } else {
                    // Any other sub-mode is ignored.
                    byte dataType = bytes[5];
                    return;
                }

            case 0x21:  //有缓存数据时请求读取
                // Uses storedCount from the last handshake; with no handshake yet it is 0 and
                // nothing is requested.
                if (storedCount > 0) {
                    byte[] fetchDatas = CommandPacketBuilder.buildCommand(0x22, deviceSeq, new int[0]);
                    callBack.onWriteScaleData(uuid, fetchDatas);
                }
                return;
            case 0x23: // 存储的数据
                // Record layout: index in byte 3, little-endian epoch seconds in bytes 4-7, weight
                // in 8-9, impedances in 10-13, heart rate in 14, height in 15-16.
                double wgt = decodeWeight(ConvertUtils.bytes2Int(bytes[8], bytes[9]), scaleFactor);
                height = ConvertUtils.bytes2Int(bytes[15], bytes[16]) * 0.1;
                // A zero-weight record is not stored but can still close the batch.
                if (wgt == 0) {
                    // The last one still ends the batch.
                    if (bytes[3] == storedCount && storedMeasures.size() > 0) {
                        callBack.onGetStoreData(storedMeasures);
                    }
                    return;
                }
                // Each byte is masked after shifting so sign extension cannot spill into higher
                // bits; bytes 4-7 of C3 B2 A1 65 give 0x65A1B2C3.
                long time = ((bytes[7] << 24) & 0xff000000) + ((bytes[6] << 16) & 0xff0000)
                        + ((bytes[5] << 8) & 0xff00) + (bytes[4] & 0xff);
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "测量时间戳为：" + (time * 1000));
                int impedance1 = ConvertUtils.bytes2Int(bytes[10], bytes[11]);
                int impedance2 = ConvertUtils.bytes2Int(bytes[12], bytes[13]);
                impedance1 = impedance1 >= 60000 ? 0 : impedance1;
                impedance2 = impedance2 >= 60000 ? 0 : impedance2;
                // Seconds are turned into milliseconds for Date, and stored records are always
                // built with hasMeasuredResistance false.
                BleScaleData bleScaleData = buildData(wgt, new Date(time * 1000),
                        impedance1, impedance2, false);
                bleScaleData.setHeight(height);
                bleScaleData.setHeightMode(heightMode);

                if (heartRateScale) {
                    bleScaleData.setHeartRate(bytes[14] & 0xff);
                }
                // Stored records carry mUser itself, not a copy.
                ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, mUser);
                storedMeasures.add(scaleMeasuredBean);
                QNLogUtils.log("HeightScaleDecoderImpl", "storeList:" + storedMeasures.size());
                // The batch is handed over when the record index equals storedCount; with
                // storedCount 3 that happens at the record with index 3.
                if (bytes[3] == storedCount && storedMeasures.size() > 0) {
                    callBack.onGetStoreData(storedMeasures);
                }
                return;
            case 0X14:
                //设置时间
                lastSyncTimeSec = System.currentTimeMillis() / 1000;
                int[] times = new int[4];
                for (int i = 0; i < times.length; i++) {
                    times[i] = (int) (lastSyncTimeSec >> i * 8) & 0xff;
                }
                final byte[] syncTimeDatas = CommandPacketBuilder.buildCommand(0x20, deviceSeq, times);
                callBack.onWriteScaleData(uuid, syncTimeDatas);
                return;
            case 0x61:
                // The ack stops the start-command retries; byte 2 must be 1 for the name upload to
                // begin, otherwise state 21 is set.
                retryCount = 3;
                mHandler.removeCallbacks(wifiEnableRunnable);
                if (bytes[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    sendWifiChunk(true);
                }
                break;
            case 0x63:
                // Ignores the ack when no upload was prepared or no chunk has gone out yet.
                if (wifiNameChunks == null || chunkIndex == 0) {
                    return;
                }
                // After the last name chunk, chunkIndex goes back to 0 and 0x64 announces the
                // password chunk count, which is 0 for an empty password.
                if (chunkIndex == wifiNameChunks.size()) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi名字的命令完成");
                    if (wifiPasswordChunks == null) {
                        changeMeasureState(21);
                        return;
                    }
                    chunkIndex = 0;
                    byte[] pwdStartDatas = CommandPacketBuilder.buildCommand(0x64, wifiPasswordChunks.size(), new int[0]);
                    callBack.onWriteScaleData(uuid, pwdStartDatas);
                    return;
                }
                sendWifiChunk(true);
                break;
            case 0x65:
                // Password start ack: byte 2 of 1 sends the first password chunk, and any other
                // value sets state 21.
                if (bytes[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    sendWifiChunk(false);
                }
                break;
            case 0x67:
                if (wifiPasswordChunks == null) {
                    return;
                }
                if (chunkIndex == 0) {
                    return;
                }
                // Done once the index reaches or passes the size; with an empty password the size
                // is 0 and the single empty send left the index at 1. State 30 is set, and 0x68
                // announces the server URL chunk count.
                if (chunkIndex == wifiPasswordChunks.size() || chunkIndex > wifiPasswordChunks.size()) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    urlChunkIndex = 0;
                    //启动服务器配置
                    byte[] serverUrlStartDatas = CommandPacketBuilder.buildCommand(0x68, serverUrlChunks.size(), new int[0]);
                    callBack.onWriteScaleData(uuid, serverUrlStartDatas);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "启动服务器配置的命令");
                } else {
                    sendWifiChunk(false);
                }
                break;
            case 0x69:
                // Server URL start ack: success sends the first chunk, and failure sets state 31.
                if (bytes[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "server ip设置失败");
                    changeMeasureState(31);
                } else {
                    sendUrlChunk(0);
                }
                break;
            case 0x6B:
                if (serverUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }
                // After the last server chunk the shared index is reset and 0x6e announces the
                // fota chunk count; otherwise the next server chunk goes out.
                if (urlChunkIndex == serverUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "serverURL数据发送完成");
                    // 发送fotaurl初始命令
                    byte[] fotaUrlByteDatas = CommandPacketBuilder.buildCommand(0x6e, fotaUrlChunks.size(), new int[0]);
                    callBack.onWriteScaleData(uuid, fotaUrlByteDatas);
                } else {
                    sendUrlChunk(0);
                }
                break;
            case 0x6F:
                // Fota URL start ack, handled like 0x69 but with fota chunks.
                if (bytes[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "启动fotaurl设置失败");
                    changeMeasureState(31);
                } else {
                    sendUrlChunk(1);
                }
                break;
            case 0x71:
                if (fotaUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }
                // After the last fota chunk the key is sent in one 0x72 command as ASCII bytes,
                // built by buildKeyCommand.
                if (urlChunkIndex == fotaUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "fotaurl数据发送完成");
                    // 发送加密密钥命令
                    int[] keyData = ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey));
                    byte[] keyDatas = CommandPacketBuilder.buildKeyCommand(0x72, 0x01, keyData);
                    callBack.onWriteScaleData(uuid, keyDatas);
                } else {
                    sendUrlChunk(1);
                }
                break;
            case 0x73:
                // The key ack finishes server setup with state 32; a failure sets 31, the same
                // code as the URL failures.
                if (bytes[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "加密密钥设置失败");
                    changeMeasureState(31);
                } else {
                    changeMeasureState(32);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "加密密钥设置成功");
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI服务器配置完成");
                }
                break;
            case 0x74: //wifi配网。
                // On success the scale is answered with 0x75 and then 0x76, both using argument 1.
                if (bytes[2] != 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "秤端配网失败");
                } else {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "秤端配网成功");
                    byte[] pairAckDatas = CommandPacketBuilder.buildCommand(0x75, 1, new int[0]);
                    callBack.onWriteScaleData(uuid, pairAckDatas);

                    byte[] otaUrlByteDatas = CommandPacketBuilder.buildCommand(0x76, 1, new int[0]);
                    callBack.onWriteScaleData(uuid, otaUrlByteDatas);
                }
                break;
            case 0x77: //wifi是否连接
                // Connection report: byte 2 of 1 sets state 34, and any other value sets 35.
                if (bytes[2] != 0x01) {
                    changeMeasureState(35);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "wifi未连接");
                } else {
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "wifi已成功");
                }
                break;
            default:
                break;
        }
    }
}
