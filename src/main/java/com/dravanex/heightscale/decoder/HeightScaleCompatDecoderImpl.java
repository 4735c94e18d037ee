/*
 * Decodes notifications from a height-and-weight scale and writes the matching replies and
 * settings commands back through the callback's onWriteScaleData. decodeData dispatches on byte 0.
 * The 0x12 and 0x16 handshake packets fix scaleType and the capability flags that later commands
 * and unit mappings read. Measurement packets (0x11, 0x1B) drive the measure state through
 * decodeMeasureState, and stored records (0x26, 0x2A) collect in storeList until a record's index
 * equals the count from 0x16. Wi-Fi provisioning and QR-code transfer are acknowledge-driven
 * chains: sendWIFIInfo and sendQrCodeUrl split their strings into chunk lists, and each scale
 * reply in decodeData sends the next chunk or stage through the shared chunkIndex, urlChunkIndex
 * and qrCodeSendNum counters.
 */
package com.dravanex.heightscale.decoder;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;
import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.blecenter.constant.LengthEnum;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.utils.NumberUtils;
import com.dravanex.utils.QNHeightScaleLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeightScaleCompatDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
    /**
     * Delay between repeats of the 0x60 Wi-Fi name count in startWifiRunnable; with three tries
     * the failure state is set about 1200 ms after the first send.
     */
    private static final long INTERVAL_MILLS = 400;
    /**
     * Set by the first 0x16 packet seen while mBleState is 1, so measure state 5 is entered only
     * once per decoder instance.
     */
    private boolean hasSendStartMeasure;
    /**
     * Guards onStartInteracting so only the first 0x21 packet reports it; later 0x21 packets still
     * schedule the Wi-Fi or stored-data request.
     */
    private boolean hasSendStartInteracting = false;

    protected HeightScaleDecoderCallBack callback;
    /**
     * Written only in measure state 0, together with lastRealTimeWeightTime; the decoders pass
     * their own local weight to decodeMeasureState rather than reading this field.
     */
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;
    /**
     * Passed to decodeWeight with every raw weight; stays 100 until a 0x16 packet sets it to 100
     * or 10 from bit 0 of its flag byte.
     */
    private double weightRatio = 100.00D;

    /**
     * Seconds since the epoch, captured when the 0x20 time sync is built 300 ms after a 0x18
     * reply.
     */
    private long currentTime = 0;

    //待发送的存储数据
    private final CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();
    /**
     * Holds raw 0x26 stored-record packets until two are present; a record is always decoded from
     * exactly the first two packets polled from here.
     */
    private final ConcurrentLinkedQueue<byte[]> storeDatas = new ConcurrentLinkedQueue<>();

    /**
     * Hands the collected stored records to onGetStoreData as a copy and then empties storeList,
     * so later records start a fresh batch. It runs when a record's index equals storeCount and
     * from doOnDestroy, where a batch that never reached storeCount is still delivered. An empty
     * list only logs.
     */
    private void checkIfCouldSendStoreList() {
        if (storeList.size() > 0) {
            QNHeightScaleLogger.e("待发送的存储数据 " + storeList.size() + "条");
            ArrayList<ScaleMeasuredBean> list = new ArrayList<>(storeList);
            storeList.clear();
            callback.onGetStoreData(list);
        } else {
            QNHeightScaleLogger.e("没有待发送的存储数据");
        }
    }

    /**
     * Creates the ScaleInfo that each 0x16 packet fills with MAC and versions before it goes to
     * the RealScaleInfoListener; its unit is read from the shared ScaleConfigManager config at
     * construction time.
     */
    public HeightScaleCompatDecoderImpl(BleScale scale, BleUser user, HeightScaleDecoderCallBack callback) {
        super(scale, user, callback);
        this.callback = callback;
        ScaleInfo info = new ScaleInfo();
        mScaleInfo = info;
        info.setScaleCategory(scale.getScaleCategory());
        info.setScaleUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    /**
     * Overload used by the 0x16 handshake; the 0xff volume maps to -1 in getChangeVolume, so no
     * valid volume is requested.
     */
    private void setScaleConfig(UUID uuid, int scaleUnit, int heightUnit, int voiceSet, UserMode userMode) {
        setScaleConfig(uuid, scaleUnit, heightUnit, voiceSet, userMode, 0xff);
    }

    /**
     * Builds one 0x17 settings command after mapping each requested unit, voice and user mode to
     * what the scale reported as supported. The volume byte is appended only when bit 2 of the
     * 0x16 support byte was set, so the command length depends on the handshake. Per-setting
     * results are read from 0x18 packets in decodeData.
     */
    private void setScaleConfig(UUID uuid, int scaleUnit, int heightUnit, int voiceSet, UserMode userMode, int volumeSet) {
        byte realScaleUnit = getChangeWeightUnit(scaleUnit);
        byte realHeightUnit = getChangeHeightUnit(heightUnit);
        byte realVoiceSet = getChangeVoice(voiceSet);
        byte realVolume = getChangeVolume(volumeSet);
        int realUserMode = getChangeUserMode(userMode).getCode();

        byte[] cmd;
        if (isSupportVolumeSet) {
            cmd = ConvertUtils.cmdWithCntCheckSum(
                    0x17, scaleType, realScaleUnit, realHeightUnit, realVoiceSet, realUserMode, realVolume
            );
        } else {
            cmd = ConvertUtils.cmdWithCntCheckSum(
                    0x17, scaleType, realScaleUnit, realHeightUnit, realVoiceSet, realUserMode
            );
        }

        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * 转换输入的重量单位
     */
    private byte getChangeWeightUnit(int scaleUnit) {
        // Maps a requested weight unit code (1, 2, 4, 8 or 16) to one that mSupportWeightUnitList
        // contains. Each xxByte holds its own code when supported and -1 otherwise.
        byte kgByte = (byte) (mSupportWeightUnitList.contains((byte) 1) ? 1 : -1);
        byte lbByte = (byte) (mSupportWeightUnitList.contains((byte) 2) ? 2 : -1);

        byte jinByte = (byte) (mSupportWeightUnitList.contains((byte) 4) ? 4 : -1);

        byte stlbByte = (byte) (mSupportWeightUnitList.contains((byte) 8) ? 8 : -1);

        byte stByte = (byte) (mSupportWeightUnitList.contains((byte) 16) ? 16 : -1);

        int realUnit;
        // An unsupported 4 falls back to 1, and an unsupported 8 or 16 falls back to 2. For
        // example, a request of 8 on a scale reporting only kg gives 2 here, and the check below
        // turns that into kgByte, which is 1.
        switch (scaleUnit) {
            case 1:
                realUnit = kgByte;
                break;
            case 2:
                realUnit = 2;
                break;
            case 4:
                realUnit = jinByte != -1 ? 4 : 1;
                break;
            case 8:
                realUnit = stlbByte != -1 ? 8 : 2;
                break;
            case 16:
                realUnit = stByte != -1 ? 16 : 2;
                break;
            default:
                realUnit = -1;
                break;
        }

        // KG 不支持时为 -1，LB 不支持时回退为 KG
        if (realUnit == 1 || (realUnit == 2 && lbByte == -1)) {
            // A request of 1, or any result that ended on 1, becomes -1 when kg itself is
            // unsupported; for example, a request of 4 on a scale with neither jin nor kg returns
            // -1.
            realUnit = kgByte;
        }

        return (byte) realUnit;
    }

    /**
     * 转换输入的长度单位
     */
    private byte getChangeHeightUnit(int heightUnit) {
        // Passes the height unit codes 1, 2, 4 and 8 through unchanged; any other value, including
        // the -1 sent when no config exists, gives -1. mSupportHeightUnitList is not consulted
        // here.
        int realUnit = -1;
        switch (heightUnit) {
            case 1:
                realUnit = 1;
                break;
            case 2:
                realUnit = 2;
                break;
            case 4:
                realUnit = 4;
                break;
            case 8:
                realUnit = 8;
                break;
            default:
                break;
        }

        return (byte) realUnit;
    }

    /**
     * 转换输入的音量
     */
    private byte getChangeVolume(int volumeSet) {
        // Only volumes 0 to 3 pass through; anything else, such as the 0xff from the short
        // setScaleConfig overload, becomes -1.
        int realVolume = -1;
        switch (volumeSet) {
            case 0:
                realVolume = 0;
                break;
            case 1:
                realVolume = 1;
                break;
            case 2:
                realVolume = 2;
                break;
            case 3:
                realVolume = 3;
                break;
            default:
                break;
        }
        return (byte) realVolume;
    }

    /**
     * 转换输入的语音播报语言
     */
    private byte getChangeVoice(int voice) {
        // Returns the language code 1, 2 or 3 only when the 0x16 packet marked it as supported;
        // unsupported or unknown codes give -1.
        byte zhByte = (byte) (mSupportVoiceList.contains((byte) 1) ? 1 : -1);
        byte enByte = (byte) (mSupportVoiceList.contains((byte) 2) ? 2 : -1);
        byte arabicByte = (byte) (mSupportVoiceList.contains((byte) 3) ? 3 : -1);
        int realVoice = -1;

        switch (voice) {
            case 1: {
                if (zhByte != -1) {
                    realVoice = 1;
                }
                break;
            }
            case 2: {
                if (enByte != -1) {
                    realVoice = 2;
                }
                break;
            }
            case 3: {
                if (arabicByte != -1) {
                    realVoice = 3;
                }
                break;
            }
        }
        return (byte) realVoice;
    }

    /**
     * FAMILY and BUSINESS are forwarded only when bit 2 of the 0x16 flag byte allowed switching
     * user mode; every other case sends NO_CHANGE's code.
     */
    private UserMode getChangeUserMode(UserMode userMode) {
        UserMode realMode;
        realMode = UserMode.NO_CHANGE;
        if (isSupportSwitchUserMode) {
            switch (userMode) {
                case FAMILY:
                    realMode = UserMode.FAMILY;
                    break;
                case BUSINESS:
                    realMode = UserMode.BUSINESS;
                    break;
                default:
                    break;
            }
        }
        return realMode;
    }

    /**
     * Copies the profile fields of mUser into a new BleUser for the live-measurement bean in
     * generateData; stored records in the 0x26 case and decode0x2A use mUser itself.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        return user;
    }

    /**
     * Created in the constructor and refilled with MAC and versions on each 0x16 packet.
     */
    private final ScaleInfo mScaleInfo;
    /**
     * Number of stored records reported by the 0x16 packet in bytes 9 and 10. A batch is delivered
     * when a record's index equals it, and the 0x21 case requests stored data only when it is
     * above zero.
     */
    private int storeCount;

    /**
     * 解析获取到的wifi名称
     */
    private void decode0x83(UUID uuid, byte[] data) {
        // Assembles a Base64 SSID sent as ASCII over several packets. Byte 2 holds the packet
        // total and index in its two four-bit halves, byte 3 must be 1, and each packet's payload
        // runs from byte 4 up to but not including the last byte. An index-1 packet restarts the
        // set, and only the next expected index is queued, so out-of-order packets are dropped.
        if (data.length < 5) {
            callback.onGetWifiSSIDFail();
            return;
        }
        if (data[3] == 1) {
            int packH = ConvertUtils.byteHighFourBit2Int(data[2]);
            int packL = ConvertUtils.byteLowFourBit2Int(data[2]);

            if (packL == 1) {
                mSSIDComposeQueue.clear();
            }
            // For a three-packet name, byte 2 is 0x31, 0x32, 0x33 in turn; each piece is queued
            // only when the queue already holds index minus one entries.
            if (mSSIDComposeQueue.size() + 1 == packL) {
                byte[] firstData = new byte[data.length - 5];
                System.arraycopy(data, 4, firstData, 0, firstData.length);
                mSSIDComposeQueue.offer(firstData);
            }

            // Decoding happens only on the packet whose index equals the total and only when every
            // earlier piece is present; otherwise the pieces stay queued until the next index-1
            // packet clears them.
            if (packH == packL && !mSSIDComposeQueue.isEmpty() && mSSIDComposeQueue.size() == packH) {
                byte[] firstData;
                List<Byte> dataByte = new ArrayList<>();
                for (int i = 0; i < packH; i++) {
                    if ((firstData = mSSIDComposeQueue.poll()) != null) {
                        for (byte b : firstData) {
                            dataByte.add(b);
                        }
                    }
                }
                Byte[] values = dataByte.toArray(new Byte[dataByte.size()]);
                firstData = new byte[values.length];
                for (int i = 0; i < values.length; i++) {
                    firstData[i] = values[i];
                }
                byte[] srcBytes = new byte[firstData.length];
                System.arraycopy(firstData, 0, srcBytes, 0, srcBytes.length);
                String result = new String(srcBytes, StandardCharsets.US_ASCII);
                byte[] decodeBytes;
                try {
                    // A malformed Base64 string reports onGetWifiSSIDFail; the pieces were already
                    // polled, so the next attempt starts from an empty queue.
                    decodeBytes = Base64.decode(result, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    callback.onGetWifiSSIDFail();
                    return;
                }
                String real = new String(decodeBytes, StandardCharsets.UTF_8);
                QNHeightScaleLogger.innerD("asciiStr: " + result + " decodedText: " + real);
                callback.onGetWifiSSIDSuccess(real);
            }

        } else {
            // Any value other than 1 in byte 3 reports failure at once, without touching the
            // queue.
            callback.onGetWifiSSIDFail();
        }
    }

    /**
     * Decodes one stored record from the packets the 0x2A case queued. The first packet carries a
     * little-endian seconds timestamp at bytes 6 to 9, then weight, height and two impedance
     * values; the second carries BMI at 6 and 7, the height mode at 8 and, at byte 9, the value
     * used for both the storage mode and the barcode length. Barcode bytes come from byte 10 of
     * the second packet and byte 6 of each further packet, each time stopping before the last
     * byte.
     */
    private void decode0x2A(UUID uuid, int count) {
        byte[] firstData = (byte[]) mStorageComposeQueue.poll();
        byte[] secondData = (byte[]) mStorageComposeQueue.poll();
        if (firstData != null && secondData != null) {
            if (firstData.length < 18 || secondData.length < 10) {
                QNHeightScaleLogger.e("2ah 存储数据长度异常");
                return;
            }
            // Bytes 9 down to 6 are placed from high to low; bytes 6 to 9 of 0x10, 0x27, 0x00,
            // 0x00 give 10000 seconds, which becomes 10,000,000 ms on the next line.
            int time = ((firstData[9] << 24) & 0xFF000000) + ((firstData[8] << 16) & 0x00FF0000) + ((firstData[7] << 8) & 0x0000FF00) + (firstData[6] & 0x000000FF);
            long millisecondTime = (long) time * 1000L;
            double weight = decodeWeight(ConvertUtils.bytes2Int(firstData[10], firstData[11]), weightRatio);
            // Height is stored in tenths; a combined value of 1705 becomes 170.5.
            double height = 0.1D * (double) ConvertUtils.bytes2Int(firstData[12], firstData[13]);
            int adc1 = fourResTwoByte2Int(firstData[14], firstData[15]);
            int adc2 = fourResTwoByte2Int(firstData[16], firstData[17]);
            double bmi = 0.1D * (double) ConvertUtils.bytes2Int(secondData[6], secondData[7]);
            // The string from splitDecimal is parsed back so the BMI keeps one decimal place.
            bmi = Double.parseDouble(ConvertUtils.splitDecimal(bmi, 1));
            BleScaleData data = this.buildData(weight, new Date(millisecondTime), adc1, adc2, false);
            data.setHeight(height);
            data.setHeightMode(secondData[8]);
            ScaleMeasuredBean bean = this.buildBean(data, this.mUser);
            bean.getData().setBmi(bmi);
            QNHeightScaleLogger.innerD("2ah 存储数据bmi " + bmi);
            StorageMeaMode storageMode = StorageMeaMode.createStorageMeaMode(secondData[9]);
            bean.setHeightModeStatus(new HeightModeStatus(null, null, storageMode));
            int barCodeLength = ConvertUtils.byte2Int(secondData[9]);
            List<Byte> bytes = new ArrayList<>();

            int queueSize;
            for (queueSize = 10; queueSize < secondData.length - 1; ++queueSize) {
                bytes.add(secondData[queueSize]);
            }

            // The queue size is read once, so only the packets queued at this point are consumed
            // for the barcode.
            queueSize = mStorageComposeQueue.size();

            byte[] data2;
            for (int i = 0; i < queueSize; ++i) {
                data2 = (byte[]) mStorageComposeQueue.poll();
                if (data2 == null) {
                    QNHeightScaleLogger.e("data is null");
                    return;
                }
                for (int j = 6; j < data2.length - 1; ++j) {
                    bytes.add(data2[j]);
                }
            }

            // When the gathered barcode byte count differs from the length byte, the record is
            // dropped and never added to storeList.
            if (bytes.size() != barCodeLength) {
                QNHeightScaleLogger.e("2ah barCodeBytes.size() != totalByte");
                return;
            }
            String barCode = new String(ConvertUtils.listToBytes(bytes), StandardCharsets.US_ASCII);
            QNHeightScaleLogger.innerD("2ah barCode " + barCode);
            bean.barCode = barCode;
            storeList.add(bean);
            // Delivery is triggered only when this record's index equals storeCount; records with
            // other indexes wait in storeList for that record or for doOnDestroy.
            if (count == storeCount) {
                this.checkIfCouldSendStoreList();
            }
        } else {
            QNHeightScaleLogger.e("2ah firstData or secData is null");
        }
    }

    /**
     * Latest height from decode0x11 or decode0x1B; decodeMeasureState reports it in state 1, and
     * generateData copies it into the final record and requires it to be above zero.
     */
    private double height;

    /**
     * Decodes a measurement that may carry a barcode. Byte 3 holds the packet total and index as
     * four-bit halves: a total of 1 means this packet is the whole measurement, while larger
     * totals are queued in index order and decoded on the last packet. The first packet needs 20
     * bytes: state at 4, weight at 5 and 6, height at 7 and 8, two impedance values, BMI at 13 and
     * 14, user and work mode at 15 and 16, and units at 17 and 18.
     */
    private void decode0x1B(UUID uuid, byte[] data) {
        byte[] firstData = data;
        byte[] secondData = null;

        int packH = ConvertUtils.byteHighFourBit2Int(data[3]);
        int packL = ConvertUtils.byteLowFourBit2Int(data[3]);
        if (packH != 1) {
            if (packL == 1) {
                this.mMeasureComposeQueue.clear();
            }
            if (mMeasureComposeQueue.size() + 1 == packL) {
                mMeasureComposeQueue.offer(data);
            }
            // On the last packet the first two queued packets are taken out; any further ones stay
            // queued for the barcode step in the runnable.
            if (packH == packL) {
                firstData = (byte[]) mMeasureComposeQueue.poll();
                secondData = (byte[]) mMeasureComposeQueue.poll();
            } else {
                firstData = null;
            }

        }
        // A single-packet measurement that is too short is logged as an error, while a
        // multi-packet one without a complete first packet waits for more packets; both leave the
        // method.
        if (packH <= 1 && (firstData == null || firstData.length < 20)) {
            QNHeightScaleLogger.e("11h firstData is error");
            return;
        }
        if (packH > 1 && (firstData == null || firstData.length < 20)) {
            QNHeightScaleLogger.i("packH: " + packH + "  packL: " + packL + " waiting next");
            return;
        }

        byte state = firstData[4];
        // 当前实时体重
        double lastRealTimeWeight = decodeWeight(ConvertUtils.bytes2Int(firstData[5], firstData[6]), weightRatio);
        // 当前实时身高
        height = (double) (ConvertUtils.bytes2Int(firstData[7], firstData[8])) * 0.1d;
        int bigAdc = fourResTwoByte2Int(firstData[9], firstData[10]);
        int smallAdc = fourResTwoByte2Int(firstData[11], firstData[12]);
        double mBmi = Double.parseDouble(ConvertUtils.splitDecimal(0.1d * (double) ConvertUtils.bytes2Int(firstData[13], firstData[14]), 1));
        byte curUserMode = firstData[15];
        byte curWorkMode = firstData[16];
        UserMode userMode = UserMode.createUserMode(curUserMode);
        WorkMode workMode = WorkMode.createWorkMode(curWorkMode);
        HeightModeStatus status = new HeightModeStatus(userMode, workMode, null);
        // Always true after the checks above, so the display units from bytes 17 and 18 are
        // applied to mScale on every decoded 0x1B measurement.
        if (firstData.length >= 20) {
            WeightUnitEnum unitEnum = WeightUnitEnum.createByByte(firstData[17]);
            LengthEnum lengthEnum = LengthEnum.createByByte(firstData[18]);
            mScale.setCurShowWeightUnit(unitEnum);
            mScale.setCurShowLengthUnit(lengthEnum);
        }
        final byte[] finalSecPack = secondData;
        // The runnable runs only in state 4. It joins the second packet's bytes from index 6 and
        // every further packet's bytes from index 5, each up to the last byte exclusive, and the
        // total must equal byte 5 of the second packet before generateData is called with heart
        // rate 0.
        decodeMeasureState(state, lastRealTimeWeight, status, () -> {
            if (finalSecPack == null || finalSecPack.length < 6) {
                QNHeightScaleLogger.e("11h finalSecData is error");
                return;
            }
            int totalByte = ConvertUtils.byte2Int(finalSecPack[5]);
            List<Byte> bytes = new ArrayList<>();
            for (int i = 6; i < finalSecPack.length - 1; ++i) {
                bytes.add(finalSecPack[i]);
            }
            int size = this.mMeasureComposeQueue.size();
            for (int i = 0; i < size; ++i) {
                byte[] nextData = (byte[]) this.mMeasureComposeQueue.poll();
                if (nextData == null) {
                    QNHeightScaleLogger.e("data is null");
                    return;
                }
                for (int j = 5; j < nextData.length - 1; ++j) {
                    bytes.add(nextData[j]);
                }
            }
            if (bytes.size() != totalByte) {
                QNHeightScaleLogger.e("11h barCodeBytes.size() != totalByte");
                return;
            }
            // 条码
            String barCode = new String(ConvertUtils.listToBytes(bytes), StandardCharsets.US_ASCII);
            generateData(
                    lastRealTimeWeight,
                    bigAdc,
                    smallAdc,
                    workMode,
                    0,
                    status,
                    mBmi,
                    barCode
            );
        });
    }

    // 不带条码信息的测量数据
    private void decode0x11(UUID uuid, byte[] data) {
        // Needs at least 17 bytes: weight at 3 and 4, height at 5 and 6, two impedance values at 7
        // to 10, heart rate at 11, BMI at 12 and 13, state at 14 and user and work mode at 15 and
        // 16. Display units at 17 and 18 are read only from packets of 20 bytes or more.
        if (data.length < 17) {
            QNHeightScaleLogger.e("10h data is error");
            return;
        }
        double lastRealTimeWeight = this.decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
        // Stored in the field rather than a local, because decodeMeasureState and generateData
        // read the height from there.
        this.height = (ConvertUtils.bytes2Int(data[5], data[6]) * 0.1D);
        int bigAdc = this.fourResTwoByte2Int(data[7], data[8]);
        int smallAdc = this.fourResTwoByte2Int(data[9], data[10]);
        int heartRate = ConvertUtils.byte2Int(data[11]);
        double mBmi = Double.parseDouble(ConvertUtils.splitDecimal(0.1D * (double) ConvertUtils.bytes2Int(data[12], data[13]), 1));

        byte curUserMode = data[15];
        byte curWorkMode = data[16];
        UserMode userMode = UserMode.createUserMode(curUserMode);
        WorkMode workMode = WorkMode.createWorkMode(curWorkMode);
        HeightModeStatus status = new HeightModeStatus(userMode, workMode, null);
        if (data.length >= 20) {
            WeightUnitEnum unitEnum = WeightUnitEnum.createByByte(data[17]);
            LengthEnum lengthEnum = LengthEnum.createByByte(data[18]);
            mScale.setCurShowWeightUnit(unitEnum);
            mScale.setCurShowLengthUnit(lengthEnum);
        }

        byte state = data[14];
        // In state 4 the over command built for 0x10 is written before generateData runs, and it
        // goes out even when generateData then returns early.
        decodeMeasureState(state, lastRealTimeWeight, status, () -> {
            byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
            callback.onWriteScaleData(uuid, cmd);
            generateData(lastRealTimeWeight, bigAdc, smallAdc, workMode, heartRate, status, mBmi, null);
        });
    }

    /**
     * Builds the final live record stamped with the current time. Impedance counts as successful
     * only in FAT work mode, which also sets height mode 2; every other mode sets 1. A height
     * above zero moves to state 9 and delivers the bean; zero or less reports
     * getRealTimeHeightFail and moves to state 11.
     */
    private void generateData(double mWeight, int bigAdc, int smallAdc, WorkMode workMode, int heartRate,
                              HeightModeStatus status, double mBmi, String barCode) {
        Date mDate = Calendar.getInstance().getTime();
        boolean resistanceSuccess = workMode == WorkMode.FAT;
        BleScaleData data = this.buildData(mWeight, mDate, bigAdc, smallAdc, resistanceSuccess);
        data.setHeight(height);
        data.setHeightMode(workMode == WorkMode.FAT ? 2 : 1);
        data.setHeartRate(heartRate);
        ScaleMeasuredBean bean = buildBean(data, buildUser());
        bean.barCode = barCode;
        // State 9 is set just below when a record is delivered, so a repeated final packet is
        // discarded here and onGetData fires once per measurement.
        if (mBleState == 9) {
            return;
        }
        if (height > 0.0d) {
            changeMeasureState(9);
            bean.setHeightModeStatus(status);
            bean.getData().setBmi(mBmi);
            callback.onGetData(bean, mScale);
        } else {
            callback.getRealTimeHeightFail(status);
            changeMeasureState(11);
        }
    }

    /**
     * Maps the scale's state byte to a measure state: 0 reports live weight (6), 1 reports the
     * height field (10), 2 reports stable weight (7), 3 sets 8, 4 runs the caller's result
     * runnable, 5 reports height failure (11), 6 sets 12 and 7 sets 13. Other bytes change
     * nothing. Callers set the height field first, because state 1 takes it from there rather than
     * from an argument.
     */
    private void decodeMeasureState(byte state, double lastRealTimeWeight, HeightModeStatus status, Runnable runnable) {
        if (state == 0) {
            changeMeasureState(6);
            // Only state 0 keeps the weight and its time in the fields.
            this.lastRealTimeWeight = lastRealTimeWeight;
            lastRealTimeWeightTime = System.currentTimeMillis();
            callback.onGetRealTimeWeight(lastRealTimeWeight, status);
            return;
        }

        if (state == 1) {
            callback.getRealTimeHeight(height, status);
            changeMeasureState(10);
            return;
        }

        if (state == 2) {
            changeMeasureState(7);
            callback.getStableWeightData(lastRealTimeWeight, 0);
            return;
        }

        if (state == 3) {
            changeMeasureState(8);
            return;
        }

        if (state == 4) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        if (state == 5) {
            callback.getRealTimeHeightFail(status);
            changeMeasureState(11);
            return;
        }

        if (state == 6) {
            changeMeasureState(12);
            return;
        }

        if (state == 7) {
            changeMeasureState(13);
        }
    }

    /**
     * Chunk lists built by sendWIFIInfo for the Wi-Fi name (Base64 then ASCII) and the password;
     * buildWIFICmd reads both through the shared chunkIndex.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    /**
     * Packets already sent in the current name or password stage; startWifiRunnable resets it to 0
     * for the name stage, and the 0x63 case resets it before the password stage.
     */
    private int chunkIndex;

    /**
     * 设置wifi账号/密码
     *
     * @param isWifiName true是wifi账号，false是wifi密码
     */
    private void buildWIFICmd(boolean isWifiName) {
        // Sends the next name (0x62) or password (0x66) packet; the scale's 0x63 or 0x67
        // acknowledgement in decodeData calls this again until chunkIndex reaches the list size. A
        // null list sends nothing.
        int address;
        ArrayList<byte[]> wifiList = null;
        if (isWifiName) {
            address = 0x62;
            wifiList = mWIFINameList;
        } else {
            address = 0x66;
            wifiList = mWIFISecretList;
        }
        if (wifiList == null) {
            return;
        }

        byte[] cmd;
        if (!wifiList.isEmpty()) {
            // chunkIndex is the number of packets already sent from the current list. Once it reaches
            // the list size, no more packets are sent. It is incremented before building, so the
            // first packet carries index 1.
            if (chunkIndex > wifiList.size() - 1) {
                return;
            }

            int[] array = ConvertUtils.bytes2Ints(wifiList.get(chunkIndex));
            chunkIndex++;
            cmd = CmdBuilder.buildCmd(address, chunkIndex, array);
        } else {
            // This branch has no upper bound, so each call raises chunkIndex and sends another
            // packet with no payload.
            chunkIndex++;
            cmd = CmdBuilder.buildCmd(address, chunkIndex);
        }
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * Server URL and firmware URL chunk lists, set together with encryptionKey by sendWIFIInfo and
     * sent after the password stage.
     */
    private ArrayList<byte[]> serverUrlList;
    private ArrayList<byte[]> fotaUrlList;
    private String encryptionKey;
    /**
     * Shared by both URL stages; sendWIFIInfo and the 0x67, 0x6B and 0x71 cases reset it to 0.
     */
    private int urlChunkIndex = 0;
    /**
     * 配网指令中将服务器地址/固件升级地址发给秤
     *
     * @param type 0是服务器地址，1是固件升级地址
     */
    private void buildServerCmd(int type) {
        // Sends the next server URL (0x6A) or firmware URL (0x70) packet, numbered from 1 like
        // buildWIFICmd; a null or empty list, or an index already at the list size, sends nothing.
        int address;
        ArrayList<byte[]> urlList = null;
        if (type == 0) {
            address = 0x6A;
            urlList = serverUrlList;
        } else {
            address = 0x70;
            urlList = fotaUrlList;
        }

        if (urlList == null || urlList.isEmpty()) {
            return;
        }

        if (urlChunkIndex > urlList.size() - 1) {
            return;
        }

        byte[] urlChunk = urlList.get(urlChunkIndex);
        int[] array = ConvertUtils.bytes2Ints(urlChunk);
        urlChunkIndex++;
        byte[] cmd = CmdBuilder.buildCmd(address, urlChunkIndex, array);
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * 回复接收到蓝牙条码
     */
    private void replyReceiveBarcode(byte serial, int num) {
        // Acknowledges one 0x24 barcode packet with 0x25, echoing the packet's byte 2 and its
        // index; it is written for every packet, including those whose index or total is 0.
        byte[] send = ConvertUtils.cmdWithCntCheckSum(
                0x25,
                serial,
                num
        );
        callback.onWriteScaleData(null, send);
    }

    /**
     * Barcode pieces from 0x24 packets, each from byte 5 up to the last byte exclusive; an index-1
     * packet clears it.
     */
    private final ConcurrentLinkedQueue<byte[]> barCodeList = new ConcurrentLinkedQueue<>();

    /**
     * Sends the next QR-code chunk as 0x80 with a 1-based index: the counter is raised first, so
     * the first call sends chunk 0 with index 1. It runs on the 0x7F ready reply and on each 0x81
     * acknowledgement whose count differs from the chunk total, and mQrCodeList must hold an entry
     * for the new index.
     */
    private void sendQrCodeUrlData() {
        qrCodeSendNum += 1;
        byte[] data = ConvertUtils.cmdWithCntCheckSum(
                0x80, qrCodeSendNum, mQrCodeList.get(qrCodeSendNum - 1)
        );
        callback.onWriteScaleData(null, data);
    }

    /**
     * Entry point for incoming notifications; a null array is ignored and everything else goes to
     * decodeData.
     */
    @RequiresApi(api = 18)
    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    /**
     * Dispatches on byte 0. Cases that read beyond byte 0 first check the length they need and
     * return on shorter packets; replies mostly reuse the uuid the packet arrived on, while the
     * Wi-Fi, URL and QR chunk writes pass null.
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] msgByte;
        byte cmd = data[0];
        switch (cmd) {
            case (byte) 0x81: {
                if (data.length < 3) {
                    return;
                }
                // Byte 2 is the number of QR chunks the scale has taken; once it equals the chunk
                // total, the list is cleared and state 37 is set, otherwise the next chunk is
                // sent.
                if (ConvertUtils.byte2Int(data[2]) == mQrCodeList.size()) {
                    //二维码发送完毕
                    mQrCodeList.clear();
                    changeMeasureState(37);
                    return;
                }
                sendQrCodeUrlData();
                return;
            }
            case (byte) 0x83:
                decode0x83(uuid, data);
                return;
            case (byte) 0x85:
                if (data.length < 3) {
                    return;
                }
                // A byte 2 of 1 reports the clear as successful; any other value reports false.
                callback.onClearWifiConfig(data[2] == 0x01);
                return;
            case (byte) 0x11:
                decode0x11(uuid, data);
                return;
            case (byte) 0x12: {
                if (data.length < 3) {
                    return;
                }
                // Every later command built with scaleType depends on this packet having arrived
                // first.
                this.scaleType = ConvertUtils.byte2Int(data[2]);
                // 由mac首尾字节计算校验值
                String[] splitMac = mScale.getMac().split(":");
                // Each MAC part is parsed as hex, shifted left one bit and given a low bit of 1;
                // the two results are ANDed and the byte cast keeps the low 8 bits. For a MAC
                // starting 12 and ending 34: 0x34 gives 0x69, 0x12 gives 0x25, and 0x69 AND 0x25
                // is 0x21, so 33 is sent. A MAC with fewer than six colon-separated parts makes
                // the index access throw.
                int lastMacPart = (Integer.parseInt(splitMac[5], 16) << 1) | 1;
                int firstMacPart = (Integer.parseInt(splitMac[0], 16) << 1) | 1;
                int checkValue = ConvertUtils.byte2Int((byte) (lastMacPart & firstMacPart));
                msgByte = ConvertUtils.cmdWithCntCheckSum(
                        0x15,
                        scaleType,
                        0x01,
                        checkValue
                );
                callback.onWriteScaleData(uuid, msgByte);
                return;
            }
            case (byte) 0x16: {
                if (data.length < 14) {
                    return;
                }
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }
                // Bytes 3 and 4 are the scale and BLE versions, published to the
                // RealScaleInfoListener when one is registered.
                scaleVersion = data[3];
                bleVersion = data[4];
                mScaleInfo.setMac(mScale.getMac());
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener != null) {
                    realScaleInfoListener.onScaleInfo(mScaleInfo);
                }
                // Bytes 5 to 7 are bit masks: bits 0 to 4 of byte 5 add weight unit codes 1, 2, 4,
                // 8 and 16, bits 0 to 3 of byte 6 add height unit codes 1, 2, 4 and 8, and bits 0
                // to 2 of byte 7 add voice codes 1, 2 and 3. For example, a byte 5 of 0x03 adds 1
                // and 2 only, which getChangeWeightUnit later consults.
                byte unitByte = data[5];
                byte heightByte = data[6];
                byte lanByte = data[7];
                byte otherByte = data[8];
                // 重量单位支持
                if (((unitByte >> 0) & 0x01) == 1) {
                    mSupportWeightUnitList.add((byte) 1);
                    QNHeightScaleLogger.innerD("支持KG");
                }
                if (((unitByte >> 1) & 0x01) == 1) {
                    mSupportWeightUnitList.add((byte) 2);
                    QNHeightScaleLogger.innerD("支持LB");
                }
                if (((unitByte >> 2) & 0x01) == 1) {
                    mSupportWeightUnitList.add((byte) 4);
                    QNHeightScaleLogger.innerD("支持斤");
                }
                if (((unitByte >> 3) & 0x01) == 1) {
                    mSupportWeightUnitList.add((byte) 8);
                    QNHeightScaleLogger.innerD("支持ST:LB");
                }
                if (((unitByte >> 4) & 0x01) == 1) {
                    mSupportWeightUnitList.add((byte) 16);
                    QNHeightScaleLogger.innerD("支持ST");
                }

                // 长度单位支持
                if (((heightByte >> 0) & 0X01) == 1) {
                    mSupportHeightUnitList.add((byte) 1);
                    QNHeightScaleLogger.innerD("支持CM");
                }
                if (((heightByte >> 1) & 0x01) == 1) {
                    mSupportHeightUnitList.add((byte) 2);
                    QNHeightScaleLogger.innerD("支持FT:IN");
                }
                if (((heightByte >> 2) & 0x01) == 1) {
                    mSupportHeightUnitList.add((byte) 4);
                    QNHeightScaleLogger.innerD("支持IN");
                }
                if (((heightByte >> 3) & 0x01) == 1) {
                    mSupportHeightUnitList.add((byte) 8);
                    QNHeightScaleLogger.innerD("支持FT");
                }

                // 语音支持
                if ((lanByte & 0x01) == 1) {
                    mSupportVoiceList.add((byte) 1);
                    QNHeightScaleLogger.innerD("支持中文语音播报");
                }
                if (((lanByte >> 1) & 0x01) == 1) {
                    mSupportVoiceList.add((byte) 2);
                    QNHeightScaleLogger.innerD("支持英文语音播报");
                }
                if (ConvertUtils.getBit(lanByte, 2) == 1) {
                    mSupportVoiceList.add((byte) 3);
                    QNHeightScaleLogger.innerD("支持阿拉伯文语音播报");
                }

                // Byte 8 is a flag byte: bit 0 selects a weight ratio of 100 or 10, and bits 1 to
                // 6 set battery, user-mode switching, barcode gun, USB-to-RS232, impedance
                // encryption and barcode-with-data support. For example 0x05 gives ratio 100, no
                // battery and user-mode switching on.
                weightRatio = ((otherByte >> 0) & 0x01) == 1 ? 100.0D : 10.0D;
                isSupportBattery = (((otherByte >> 1) & 0x01) == 1);
                isSupportSwitchUserMode = (((otherByte >> 2) & 0x01) == 1);
                isSupportBarcodeGun = (((otherByte >> 3) & 0x01) == 1);
                isSupportUsb2RS232 = (((otherByte >> 4) & 0x01) == 1);
                boolean useResistanceEncrypt = ((otherByte >> 5) & 0x01) == 1;
                mScale.setUseResistanceEncrypt(useResistanceEncrypt);
                isSupportDataWithBarcode = (ConvertUtils.getBit(otherByte, 6) == 1);

                storeCount = ConvertUtils.twoByte2Int(data[9], data[10]);

                QNHeightScaleLogger.innerD("weightRatio " + weightRatio);
                QNHeightScaleLogger.innerD("是否支持充电 " + isSupportBattery);
                QNHeightScaleLogger.innerD("是否支持APP切换使用场景 " + isSupportSwitchUserMode);
                QNHeightScaleLogger.innerD("是否支持扫码枪 " + isSupportBarcodeGun);
                QNHeightScaleLogger.innerD("是否支持Usb2RS232 " + isSupportUsb2RS232);
                QNHeightScaleLogger.innerD("是否使用阻抗加密 " + useResistanceEncrypt);
                QNHeightScaleLogger.innerD("是否支持数据带扫码枪信息 " + isSupportDataWithBarcode);
                QNHeightScaleLogger.innerD("storeCount " + storeCount);

                UserMode userMode = UserMode.createUserMode(data[11]);
                WorkMode workMode = WorkMode.createWorkMode(data[12]);
                QNHeightScaleLogger.innerD("当前使用模式 " + userMode);
                QNHeightScaleLogger.innerD("当前工作模式 " + workMode);
                // The barcode gun counts as connected when the user mode in byte 11 is BAR_CODE;
                // later 0x28 packets update this.
                isBarcodeGunConnected = userMode == UserMode.BAR_CODE;

                // Byte 13 is the protocol version in tenths and is only logged; 12 becomes 1.2
                // after scaling by 0.1.
                int version = data[13];
                float mVersion = NumberUtils.getOnePrecision(version * 0.1D);
                QNHeightScaleLogger.innerD("协议版本 " + mVersion);

                // Display units at 14 and 15 are read only from packets of 17 bytes or more, and
                // the support byte at 16 only from packets of 18 or more; on shorter packets those
                // flags keep their earlier values, false if never set.
                if (data.length >= 17) {
                    WeightUnitEnum unitEnum = WeightUnitEnum.createByByte(data[14]);
                    LengthEnum lengthEnum = LengthEnum.createByByte(data[15]);
                    QNHeightScaleLogger.innerD("curShowWeightUnit " + unitEnum);
                    QNHeightScaleLogger.innerD("curShowLengthUnit " + lengthEnum);
                    mScale.setCurShowWeightUnit(unitEnum);
                    mScale.setCurShowLengthUnit(lengthEnum);
                }
                if (data.length >= 18) {
                    byte supportBitPart = data[16];
                    isSupportDeviceScanWifi = ConvertUtils.getBit(supportBitPart, 0) == 0x01;
                    isSupportWifiCtrl = ConvertUtils.getBit(supportBitPart, 1) == 0x01;
                    isSupportVolumeSet = ConvertUtils.getBit(supportBitPart, 2) == 0x01;
                    isSupportInitFac = ConvertUtils.getBit(supportBitPart, 3) == 0x01;
                    isSupportDeviceInfoRead = ConvertUtils.getBit(supportBitPart, 4) == 0x01;
                }
                QNHeightScaleLogger.innerD("是否支持设备wifi扫描 " + isSupportDeviceScanWifi);
                QNHeightScaleLogger.innerD("是否支持wifi配置获取或清除 " + isSupportWifiCtrl);
                QNHeightScaleLogger.innerD("是否支持音量设置 " + isSupportVolumeSet);
                QNHeightScaleLogger.innerD("是否支持恢复出厂设置 " + isSupportInitFac);
                QNHeightScaleLogger.innerD("是否支持设备信息读取 " + isSupportDeviceInfoRead);

                // Without a saved config every setting is sent as -1 and the user mode as
                // NO_CHANGE.
                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                int scaleUnit = config == null ? -1 : config.getScaleUnit();
                int heightUnit = config == null ? -1 : config.getHeightUnit();
                int voiceSet = config == null ? -1 : config.getVoiceSet();
                UserMode userModeSet = config == null ? UserMode.NO_CHANGE : config.getUserMode();
                setScaleConfig(uuid, scaleUnit, heightUnit, voiceSet, userModeSet);
                // Heart rate support is always reported as false; a battery read is posted 100 ms
                // later only when the flag byte allows it, otherwise a level of -1 is reported at
                // once.
                callback.isHeartRateScale(false);
                if (isSupportBattery) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.readBattery(uuid);
                        }
                    }, 100);
                } else {
                    callback.onGetBatteryInfo(-1);
                }
                return;
            }
            case (byte) 0x18: {
                if (data.length < 7) {
                    return;
                }
                // Bytes 3 to 6 report success, as 1, of the weight unit, height unit, voice and
                // user mode changes; byte 7 reports volume only when volume setting is supported
                // and the packet has at least 9 bytes.
                CompatHeightScaleConfigResult result = new CompatHeightScaleConfigResult();
                result.setChangeWeightUnitResult(data[3] == 0x01);
                result.setChangeHeightUnitResult(data[4] == 0x01);
                result.setChangeVoiceSetResult(data[5] == 0x01);
                result.setChangeUserModeResult(data[6] == 0x01);
                if (isSupportVolumeSet && data.length >= 9) {
                    result.setChangeVolumeSetResult(data[7] == 0x01);
                }
                callback.onSetCompatConfigResult(result);
                // 同步当前时间戳
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentTime = System.currentTimeMillis() / 1000;
                        int[] array = new int[4];
                        for (int i = 0; i < array.length; i++) {
                            // Seconds are split lowest byte first: 0x12345678 fills array 0 to 3
                            // with 0x78, 0x56, 0x34, 0x12.
                            array[i] = (int) (currentTime >> i * 8) & 0xff;
                        }
                        byte[] send = CmdBuilder.buildCmd(0x20, scaleType, array);
                        callback.onWriteScaleData(uuid, send);
                    }
                }, 300);
                return;
            }
            case (byte) 0x1B: {
                if (data.length < 5) {
                    return;
                }
                decode0x1B(uuid, data);
                // After decoding, state 4 and state 5 packets are acknowledged with 0x1f carrying
                // byte 3 and 1 for state 4 or 0 for state 5; byte 4 is read from this packet even
                // when it is one piece of a multi-packet measurement.
                byte state = data[4];
                if (state == 4 || state == 5) {
                    int type = state == 4 ? 1 : 0;
                    msgByte = CmdBuilder.buildCmd(0x1f, scaleType, new int[]{data[3], type});
                    callback.onWriteScaleData(uuid, msgByte);
                }
                return;
            }
            case (byte) 0x21: {
                if (!hasSendStartInteracting) {
                    hasSendStartInteracting = true;
                    callback.onStartInteracting();
                }
                // After 300 ms, Wi-Fi provisioning starts when the scale object carries Wi-Fi
                // info; only otherwise, and only with stored records pending, is stored data
                // requested with 0x22.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mScale.getHeightScaleWiFIInfo() != null) {
                            sendWIFIInfo(mScale.getHeightScaleWiFIInfo());
                        } else if (storeCount > 0) {
                            // 有存储数据时请求存储数据
                            byte[] send = CmdBuilder.buildCmd(0x22, scaleType);
                            callback.onWriteScaleData(uuid, send);
                        }
                    }
                }, 300);
                return;
            }
            case (byte) 0x24: {
                // 蓝牙条码，分包发送
                if (data.length < 6) {
                    return;
                }
                // Byte 3 is the packet total and byte 4 this packet's index, each a full byte here
                // rather than four-bit halves as in the other multi-packet cases.
                int totalPack = ConvertUtils.byte2Int(data[3]);
                int curPack = ConvertUtils.byte2Int(data[4]);
                if (curPack == 1) {
                    barCodeList.clear();
                }
                // Pieces are queued and acknowledged without an index order check; the barcode is
                // built only when the last index arrives and the queue holds exactly the total,
                // otherwise the pieces are discarded.
                byte[] barCodePart = new byte[data.length - 6];
                System.arraycopy(data, 5, barCodePart, 0, barCodePart.length);
                barCodeList.offer(barCodePart);
                replyReceiveBarcode(data[2], curPack);
                // A total or index of 0 reports onGetBarCodeFail, after the packet has already
                // been queued and acknowledged.
                if (totalPack == 0 || curPack == 0) {
                    callback.onGetBarCodeFail();
                    return;
                }
                if (totalPack == curPack) {
                    StringBuilder barCode = new StringBuilder();
                    if (!barCodeList.isEmpty() && barCodeList.size() == totalPack) {
                        List<Byte> dataByte = new ArrayList<>();
                        for (int i = 0; i < totalPack; i++) {
                            byte[] part = barCodeList.poll();
                            for (byte b : part) {
                                dataByte.add(b);
                            }
                        }
                        Byte[] values = dataByte.toArray(new Byte[dataByte.size()]);
                        byte[] realData = new byte[values.length];
                        for (int i = 0; i < values.length; i++) {
                            realData[i] = values[i];
                        }
                        barCode.append(ConvertUtils.asciiToStr(realData));
                    } else {
                        barCodeList.clear();
                    }
                    // An empty barcode string is not reported.
                    if (!TextUtils.isEmpty(barCode.toString())) {
                        QNHeightScaleLogger.innerD("barCode data：" + barCode.toString());
                        callback.onGetBarCode(barCode.toString());
                    }
                }
                return;
            }
            case (byte) 0x26: {
                // 存储数据，两包组成一条
                if (data.length < 6) {
                    return;
                }
                // Bytes 3 and 4 are the record index, and index 0 is ignored. Byte 5 is the packet
                // number: decoding happens only on packet 2 with exactly two packets queued, so a
                // 1 then 2 sequence yields one record, while a third queued packet clears the
                // queue.
                int count = ConvertUtils.bytes2Int(data[3], data[4]);
                if (count == 0) {
                    return;
                }
                int packNum = ConvertUtils.byte2Int(data[5]);
                storeDatas.add(data);
                if (packNum == 2 && storeDatas.size() == 2) {
                    byte[] firstData = storeDatas.poll();
                    byte[] secondData = storeDatas.poll();
                    // First packet: seconds timestamp at 6 to 9 built as in decode0x2A, weight,
                    // height and two impedance values; second packet: heart rate at 6, BMI at 7
                    // and 8, and height mode at 9, which also gives the storage mode.
                    if (firstData != null && secondData != null && firstData.length >= 19 && secondData.length >= 11) {
                        int time = ((firstData[9] << 24) & 0xFF000000) + ((firstData[8] << 16) & 0x00FF0000) + ((firstData[7] << 8) & 0x0000FF00) + (firstData[6] & 0x000000FF);
                        long millisecondTime = (long) time * 1000L;
                        double weight = decodeWeight(ConvertUtils.bytes2Int(firstData[10], firstData[11]), weightRatio);
                        double storeHeight = 0.1D * (double) ConvertUtils.bytes2Int(firstData[12], firstData[13]);
                        int adc1 = fourResTwoByte2Int(firstData[14], firstData[15]);
                        int adc2 = fourResTwoByte2Int(firstData[16], firstData[17]);
                        int heartRate = ConvertUtils.byte2Int(secondData[6]);
                        double bmi = Double.parseDouble(ConvertUtils.splitDecimal(0.1D * (double) ConvertUtils.bytes2Int(secondData[7], secondData[8]), 1));
                        BleScaleData scaleData = buildData(weight, new Date(millisecondTime), adc1, adc2, false);
                        scaleData.setHeight(storeHeight);
                        scaleData.setHeightMode(secondData[9]);
                        scaleData.setHeartRate(heartRate);
                        ScaleMeasuredBean bean = buildBean(scaleData, mUser);
                        bean.getData().setBmi(bmi);
                        QNHeightScaleLogger.innerD("存储数据bmi " + bmi);
                        StorageMeaMode storageMode = StorageMeaMode.createStorageMeaMode(secondData[9]);
                        bean.setHeightModeStatus(new HeightModeStatus(null, null, storageMode));
                        storeList.add(bean);
                        if (count == storeCount) {
                            checkIfCouldSendStoreList();
                        }
                        return;
                    }
                    QNHeightScaleLogger.innerD("存储数据长度异常");
                    return;
                }
                if (storeDatas.size() > 2) {
                    QNHeightScaleLogger.innerD("存储数据包数异常");
                    storeDatas.clear();
                }
                return;
            }
            case (byte) 0x28: {
                // 扫码枪连接状态
                if (data.length < 4) {
                    return;
                }
                // A byte 3 of 1 means connected; the state is reported, then acknowledged with
                // 0x29 echoing byte 2.
                isBarcodeGunConnected = data[3] == 0x01;
                msgByte = CmdBuilder.buildCmd(0x29, data[2]);
                callback.onGetBarCodeGunState(isBarcodeGunConnected);
                callback.onWriteScaleData(uuid, msgByte);
                return;
            }
            case (byte) 0x2A: {
                if (data.length < 6) {
                    return;
                }
                // Index 0 is logged as empty and not acknowledged; every other packet is
                // acknowledged with 0x2f echoing bytes 3 to 5 after decode0x2A has run on the last
                // index, even when the packet arrived out of order and was not queued.
                int count = ConvertUtils.bytes2Int(data[3], data[4]);
                if (count == 0) {
                    QNHeightScaleLogger.innerD("empty store data");
                    return;
                }
                int packH = ConvertUtils.byteHighFourBit2Int(data[5]);
                int packL = ConvertUtils.byteLowFourBit2Int(data[5]);
                if (packL == 1) {
                    mStorageComposeQueue.clear();
                }
                if (mStorageComposeQueue.size() + 1 == packL) {
                    mStorageComposeQueue.offer(data);
                }
                if (packH == packL) {
                    decode0x2A(uuid, count);
                }
                msgByte = CmdBuilder.buildCmd(0x2f, scaleType, new int[]{data[3], data[4], data[5]});
                callback.onWriteScaleData(uuid, msgByte);
                return;
            }
            case (byte) 0x33: {
                if (data.length < 6) {
                    return;
                }
                HeightDeviceInfo deviceInfo = new HeightDeviceInfo();
                // Bytes 2 to 5 are passed through unmapped as language, weight unit, height unit
                // and volume.
                deviceInfo.setLanguage(data[2]);
                deviceInfo.setWeightUnit(data[3]);
                deviceInfo.setHeightUnit(data[4]);
                deviceInfo.setVolumeSet(data[5]);
                callback.onGetHeightDeviceInfo(deviceInfo);
                return;
            }
            case (byte) 0x35:
                if (data.length < 3) {
                    return;
                }
                // The reset counts as successful only when byte 2 is 1.
                callback.onGetResetFactory(data[2] == 0x01);
                return;
            case (byte) 0x56: {
                if (data.length < 4) {
                    return;
                }
                // Byte 1 is the signal strength; only the value from the last packet of a set is
                // reported.
                byte wifiRssi = data[1];
                // 扫描到的wifi名称，base64编码后分包发送
                int packH2 = ConvertUtils.byteHighFourBit2Int(data[2]);
                int packL2 = ConvertUtils.byteLowFourBit2Int(data[2]);
                if (packL2 == 1) {
                    mScanSSIDComposeQueue.clear();
                }
                // The payload is byte 3 up to the last byte exclusive, queued only in index order
                // as in decode0x83; here the decoded bytes become a String in the platform default
                // charset.
                if (mScanSSIDComposeQueue.size() + 1 == packL2) {
                    byte[] firstData = new byte[data.length - 4];
                    System.arraycopy(data, 3, firstData, 0, firstData.length);
                    mScanSSIDComposeQueue.offer(firstData);
                }
                if (packH2 == packL2) {
                    StringBuilder wifiName = new StringBuilder();
                    if (!mScanSSIDComposeQueue.isEmpty() && mScanSSIDComposeQueue.size() == packH2) {
                        List<Byte> dataByte = new ArrayList<>();
                        for (int i = 0; i < packH2; i++) {
                            byte[] firstData = mScanSSIDComposeQueue.poll();
                            for (byte b : firstData) {
                                dataByte.add(b);
                            }
                        }
                        Byte[] values = dataByte.toArray(new Byte[dataByte.size()]);
                        byte[] realData = new byte[values.length];
                        for (int i = 0; i < values.length; i++) {
                            realData[i] = values[i];
                        }
                        try {
                            // A Base64 error is only logged; an empty name means nothing is
                            // reported for this set.
                            String wifiNameStr = new String(Base64.decode(realData, Base64.NO_WRAP));
                            wifiName.append(wifiNameStr);
                        } catch (IllegalArgumentException e) {
                            QNHeightScaleLogger.e("wifi name decode error");
                        }
                    } else {
                        mScanSSIDComposeQueue.clear();
                    }
                    if (!TextUtils.isEmpty(wifiName.toString())) {
                        HeightScaleWiFIInfo wifiInfo = new HeightScaleWiFIInfo();
                        wifiInfo.setRssi(wifiRssi);
                        wifiInfo.setWifiName(wifiName.toString());
                        callback.onScanWifiInfo(wifiInfo);
                        QNHeightScaleLogger.innerD("收到WiFi信息：" + wifiInfo);
                    }
                }

                return;
            }
            case (byte) 0x58: {
                if (data.length < 3) {
                    return;
                }
                int wifiCount = ConvertUtils.byte2Int(data[2]);
                callback.onScanWifiFinish(wifiCount);
                return;
            }
            // Any 0x61 reply, even a short one, cancels the pending 0x60 repeat and restores three
            // tries; a status other than 1 then sets state 21, and 1 sends the first name packet.
            case (byte) 0x61:
                //wifi账号包数回复
                retryCount = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(true);
                return;
            case (byte) 0x63: {
                // chunkIndex == 0 means no name packet has been sent since the last reset, so an
                // acknowledgement at that point is ignored.
                if (mWIFINameList == null || chunkIndex == 0) {
                    return;
                }
                // Each name acknowledgement sends the next packet until chunkIndex equals the list
                // size.
                if (chunkIndex != mWIFINameList.size()) {
                    buildWIFICmd(true);
                    return;
                }
                // The password stage reuses chunkIndex, so it is reset to 0 before the password packet
                // count (0x64) is sent.
                if (mWIFISecretList != null) {
                    chunkIndex = 0;
                    byte[] wifiSecretNumCmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size());
                    callback.onWriteScaleData(uuid, wifiSecretNumCmd);
                } else {
                    changeMeasureState(21);
                }
                return;
            }
            case (byte) 0x65:
                //wifi密码包数回复
                if (data.length < 3) {
                    return;
                }
                // Same status handling as the 0x61 case, but with no retry bookkeeping.
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(false);
                return;
            case (byte) 0x67:
                if (mWIFISecretList == null || chunkIndex == 0) {
                    return;
                }
                // Any further password packet is sent only while packets remain. Otherwise the
                // password stage is finished and urlChunkIndex is reset for the URL stages that
                // follow.
                if (chunkIndex != mWIFISecretList.size() && chunkIndex <= mWIFISecretList.size()) {
                    buildWIFICmd(false);
                    return;
                }
                //密码写入完毕
                changeMeasureState(30);
                urlChunkIndex = 0;
                return;
            case (byte) 0x69:
                //服务器地址包数回复
                if (data.length < 3) {
                    return;
                }
                // The server URL count reply (0x69) and firmware URL count reply (0x6F) both set
                // state 31 on any status other than 1.
                if (data[2] != 0x01) {
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(0);
                return;
            case (byte) 0x6B: {
                if (serverUrlList == null || urlChunkIndex == 0) {
                    return;
                }
                // Each server URL acknowledgement sends the next packet until urlChunkIndex
                // reaches the list size, then the firmware URL count goes out.
                if (urlChunkIndex != serverUrlList.size()) {
                    buildServerCmd(0);
                    return;
                }
                //服务器地址发送完成
                urlChunkIndex = 0;
                // urlChunkIndex is shared by the server URL and the firmware URL stages, so it is
                // reset before the firmware URL count (0x6E) is sent.
                byte[] fotaUrlNumCmd = CmdBuilder.buildCmd(0x6e, fotaUrlList.size());
                callback.onWriteScaleData(uuid, fotaUrlNumCmd);
                return;
            }
            case (byte) 0x6F:
                //固件升级url包数回复
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 0x01) {
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(1);
                return;
            case (byte) 0x71: {
                if (fotaUrlList == null || urlChunkIndex == 0) {
                    return;
                }
                if (urlChunkIndex != fotaUrlList.size()) {
                    buildServerCmd(1);
                    return;
                }
                //固件升级url发送完成，发送加密key
                urlChunkIndex = 0;
                // The key is sent as ASCII in one 0x72 command built by buildCmdOther with 0x01,
                // not split into chunks.
                int[] keyData = ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey));
                byte[] encryption = CmdBuilder.buildCmdOther(0x72, 0x01, keyData);
                callback.onWriteScaleData(uuid, encryption);
                return;
            }
            case (byte) 0x73:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 0x01) {
                    changeMeasureState(31);
                    return;
                }
                // A successful 0x73 moves through state 32 and then 22, in that order.
                changeMeasureState(32);
                changeMeasureState(22);
                return;
            case (byte) 0x74: {
                if (data.length < 3) {
                    return;
                }
                // A status of 1 sends the server URL count (0x68) 100 ms later and so starts the
                // URL stages; any other status sets state 21. In both cases 0x75 with 1 is written
                // at once, ahead of the delayed command.
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] send = CmdBuilder.buildCmd(0x68, serverUrlList.size());
                            callback.onWriteScaleData(uuid, send);
                        }
                    }, 100);
                }
                byte[] wifiSucCmd = CmdBuilder.buildCmd(0x75, 0x01);
                callback.onWriteScaleData(uuid, wifiSucCmd);
                return;
            }
            case (byte) 0x77: {
                if (data.length < 3) {
                    return;
                }
                // Byte 2 selects the state: 1 gives 24, 0 gives 25, 2 gives 34 and 3 gives 35; any
                // other value is only logged.
                byte result = data[2];
                if (result == (byte) 0x01) {
                    changeMeasureState(24);
                } else if (result == (byte) 0x00) {
                    changeMeasureState(25);
                } else if (result == (byte) 0x02) {
                    changeMeasureState(34);
                } else if (result == (byte) 0x03) {
                    changeMeasureState(35);
                } else {
                    QNHeightScaleLogger.e("77 unknown result");
                }
                return;
            }
            case (byte) 0x78: {
                // Every 0x78 packet, whatever its length, is answered with 0x79 and 1.
                byte[] getResultCmd = CmdBuilder.buildCmd(0x79, 0x01);
                callback.onWriteScaleData(uuid, getResultCmd);
                return;
            }
            case (byte) 0x7F:

                // The QR timeout is cancelled before the length check, so even a short 0x7F stops
                // the timer from setting state 38.
                mHandler.removeCallbacks(qrCodeOvertimeRunnable);

                if (data.length < 3) {
                    return;
                }

                if (data[2] != 0x01) {
                    //二维码下发失败
                    changeMeasureState(38);
                    return;
                }

                // 秤端准备好接收二维码
                sendQrCodeUrlData();
                return;
            default:
                return;
        }
    }

    /**
     * Tries left for the 0x60 name count; startWifiRunnable decrements it, and sendWIFIInfo and
     * each 0x61 reply restore it to 3.
     */
    private int retryCount = 3;

    /**
     * Validates the Wi-Fi details, stores the chunk lists that the acknowledgement chain in
     * decodeData walks through, and starts the chain by posting startWifiRunnable. Each rejected
     * input returns false with a state: null or over-32-character name 201, password over 64 bytes
     * 202, empty server URL 26, empty firmware URL 28, empty key 29. The name is Base64-encoded
     * from its default-charset bytes before being turned into ASCII chunks.
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo) {
        String wifiName = wifiInfo.getWifiName();
        String wifiSecret = wifiInfo.getWifiPassword();
        String serviceUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String encryptionStr = wifiInfo.getEncryptionKey();

        if (wifiName == null) {
            changeMeasureState(201);
            return false;
        }

        byte[] wifiSecretAscii;
        if (TextUtils.isEmpty(wifiSecret)) {
            wifiSecretAscii = new byte[]{};
        } else {
            wifiSecretAscii = ConvertUtils.strToAscii(wifiSecret);
        }
        //wifiName转成base64再转成ascillist
        String wifiNameBase64 = Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP);
        byte[] wifiNameAscii = ConvertUtils.strToAscii(wifiNameBase64);

        // The limit applies to the original name's character count, not to the longer Base64 form;
        // a 30-character ASCII name becomes 40 Base64 characters and still passes.
        if (wifiInfo.getWifiName().length() > 32) {
            changeMeasureState(201);
            return false;
        }

        if (wifiSecretAscii.length > 64) {
            changeMeasureState(202);
            return false;
        }

        if (TextUtils.isEmpty(serviceUrl)) {
            changeMeasureState(26);
            return false;
        }

        if (TextUtils.isEmpty(fotaUrl)) {
            changeMeasureState(28);
            return false;
        }

        if (TextUtils.isEmpty(encryptionStr)) {
            changeMeasureState(29);
            return false;
        }

        ArrayList<byte[]> wifiNameList = ConvertUtils.splitArray(wifiNameAscii, 16, 16);
        ArrayList<byte[]> wifiSecretList = new ArrayList<>();
        // An empty password gives an empty list rather than null. The 0x64 count then goes out as
        // 0, and buildWIFICmd(false) still sends one 0x66 packet with index 1 and no payload. The
        // next 0x67 ends the password stage because chunkIndex (1) is greater than the list size (0).
        if (wifiSecretAscii.length > 0) {
            wifiSecretList = ConvertUtils.splitArray(wifiSecretAscii, 16, 16);
        }

        mWIFINameList = wifiNameList;
        mWIFISecretList = wifiSecretList;
        encryptionKey = encryptionStr;


        //服务器地址
        byte[] serverAscii = ConvertUtils.strToAscii(serviceUrl);
        byte[] fotaUrlAscii = ConvertUtils.strToAscii(fotaUrl);

        ArrayList<byte[]> serverList = ConvertUtils.splitArray(serverAscii, 16, 16);
        ArrayList<byte[]> fotaList = ConvertUtils.splitArray(fotaUrlAscii, 16, 16);

        serverUrlList = serverList;
        fotaUrlList = fotaList;

        // Reset here as well as after the password stage, so a new provisioning never continues an
        // earlier URL index.
        urlChunkIndex = 0;

        // State 20 is set before the first 0x60 goes out; later states arrive through decodeData
        // as the scale replies.
        changeMeasureState(20);
        // Each call starts with all three tries, also after an earlier attempt ran out of them.
        retryCount = 3;
        mHandler.post(startWifiRunnable);

        return true;
    }

    /**
     * Pieces of a multi-packet 0x1B measurement in index order; the runnable in decode0x1B drains
     * whatever remains after the first two.
     */
    private final ConcurrentLinkedQueue<byte[]> mMeasureComposeQueue = new ConcurrentLinkedQueue<>();

    //存放组合数据队列
    private final ConcurrentLinkedQueue<byte[]> mStorageComposeQueue = new ConcurrentLinkedQueue<>();
    /**
     * SSID pieces for decode0x83; the 0x2A stored-record pieces above are filled by decodeData and
     * drained by decode0x2A.
     */
    private final ConcurrentLinkedQueue<byte[]> mSSIDComposeQueue = new ConcurrentLinkedQueue<>();

    /**
     * Scanned-network name pieces for the 0x56 case.
     */
    private final ConcurrentLinkedQueue<byte[]> mScanSSIDComposeQueue = new ConcurrentLinkedQueue<>();

    private boolean isSupportBattery;
    private boolean isSupportBarcodeGun;
    private boolean isSupportDataWithBarcode;

    /**
     * Scale type from byte 2 of the 0x12 packet, 0 until then; it goes into the handshake,
     * settings, time sync and acknowledgement commands.
     */
    private int scaleType;

    private boolean isSupportSwitchUserMode;
    private boolean isSupportUsb2RS232;
    private boolean isBarcodeGunConnected;
    /**
     * Codes that 0x16 packets marked as supported; each 0x16 appends to them and nothing clears
     * them, and only contains checks read them.
     */
    private final ArrayList<Byte> mSupportWeightUnitList = new ArrayList<>();
    private final ArrayList<Byte> mSupportHeightUnitList = new ArrayList<>();
    private final ArrayList<Byte> mSupportVoiceList = new ArrayList<>();
    private final boolean isSupportHeart = false;

    private boolean isSupportDeviceScanWifi;
    private boolean isSupportWifiCtrl;
    private boolean isSupportVolumeSet;
    private boolean isSupportInitFac;
    private boolean isSupportDeviceInfoRead;

    /**
     * QR-code chunks from sendQrCodeUrl; qrCodeSendNum counts how many have been sent and is also
     * the 1-based index of the last one.
     */
    private ArrayList<byte[]> mQrCodeList;
    private int qrCodeSendNum = 0;


    /**
     * Posted by sendQrCodeUrl for 3 s; unless a 0x7F reply removes it first, it sets state 38.
     */
    private final Runnable qrCodeOvertimeRunnable = new Runnable() {
        @Override
        public void run() {
            changeMeasureState(38);
        }
    };

    /**
     * Starts a QR-code transfer: rejects a null or BAR_CODE mode and an empty URL, splits the
     * URL's ASCII into chunks, sets state 36, arms the 3 s timeout and sends 0x7e with the mode
     * code and chunk count. Chunks then go out one per reply, beginning with the 0x7F ready reply.
     */
    @Override
    public boolean sendQrCodeUrl(UserMode mode, String qrCodeUrl) {

        if (mode == null || mode == UserMode.BAR_CODE) {
            return false;
        }

        if (TextUtils.isEmpty(qrCodeUrl)) {
            return false;
        }

        //二维码转ascillist
        byte[] qrCodeAscii = ConvertUtils.strToAscii(qrCodeUrl);

        ArrayList<byte[]> qrCodeList = ConvertUtils.splitArray(qrCodeAscii, 16, 16);


        mQrCodeList = qrCodeList;

        // Reset so the first chunk sent carries index 1.
        qrCodeSendNum = 0;

        changeMeasureState(36);

        //二维码下发超时
        mHandler.postDelayed(qrCodeOvertimeRunnable, 3 * 1000);

        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x7e, mode.getCode(), qrCodeList.size()
        );
        callback.onWriteScaleData(null, cmd);
        return true;
    }

    /**
     * Delivers any stored records still waiting in storeList, even when their batch never reached
     * storeCount.
     */
    @Override
    public void doOnDestroy() {
        QNHeightScaleLogger.e("HeightScaleCompatDecoderImpl doOnDestroy");
        checkIfCouldSendStoreList();
    }

    //发送wifi名称包数，未收到回复时按间隔重发
    private final Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends the name count and reposts itself after INTERVAL_MILLS until a 0x61
            // reply removes it. With three tries the sends go out at about 0, 400 and 800 ms, and
            // the run at about 1200 ms finds no tries left and sets state 21.
            if (retryCount <= 0) {
                changeMeasureState(21);
            } else {
                // Reset on every try, so a repeated 0x60 restarts the name stage from its first
                // packet.
                chunkIndex = 0;
                byte[] cmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
                callback.onWriteScaleData(null, cmd);
                retryCount--;
                mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
            }
        }
    };

    @Override
    public boolean isSupportDeviceInfoRead() {
        return isSupportDeviceInfoRead;
    }

    /**
     * Writes the single-byte request 0x32 with no uuid; decodeData reports device info from 0x33
     * packets.
     */
    @Override
    public void readDeviceInfo() {
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x32
        );
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * Writes 0x34; decodeData reports the result from 0x35 packets.
     */
    @Override
    public void resetFactory() {
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x34
        );
        callback.onWriteScaleData(null, cmd);
    }


    @Override
    public boolean isSupportInitFac() {
        return isSupportInitFac;
    }

    @Override
    public boolean isSupportWifiCtrl() {
        return isSupportWifiCtrl;
    }

    @Override
    public void fetchWifiConfig() {
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x82
        );
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * Writes 0x84; decodeData reports the outcome from 0x85 packets.
     */
    @Override
    public void clearWifiConfig() {
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x84
        );
        callback.onWriteScaleData(null, cmd);
    }

    @Override
    public boolean isSupportDeviceScanWifi() {
        return isSupportDeviceScanWifi;
    }

    /**
     * Writes 0x55 with 1; decodeData reports each network from 0x56 packets and the total from
     * 0x58.
     */
    @Override
    public void startScanWifi() {
        byte[] cmd = ConvertUtils.cmdWithCntCheckSum(
                0x55, 0x01
        );
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * Sends a 0x17 settings command from HeightDeviceInfo without changing the user mode; the
     * language value is used as the voice setting, and each value goes through the getChange
     * mappings, so an unsupported one is sent as -1 or a fallback unit.
     */
    @Override
    public void setHeightScaleConfig(HeightDeviceInfo info) {
        setScaleConfig(null, info.getWeightUnit(), info.getHeightUnit(),
                info.getLanguage(), UserMode.NO_CHANGE, info.getVolumeSet());
    }
}
