/*
 * Decodes QS1 broadcast scale advertisements into connection events, live weights, steady results
 * and batches of stored records. decodeData is the single entry point: it matches the MAC echoed
 * in the packet against the phone's own MAC and raises connect or disconnect through
 * DeviceStateListener. It then advertises a reply to the scale and routes the weight to
 * MeasureCallback. Two self-reposting runnables on a static main-looper handler keep calling
 * setResetAdvertise: the constructor starts the 3-second one, and decodeData starts the 2-second
 * one on stored-data packets. Fields carry state between packets, and doOnDestroy is needed to
 * stop both runnables.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastQs1Decoder extends BaseDecoder implements AdvertiseStatusCallback {

    private int lastStoreDataCount;//上次处理的存在数据时发送的存储数据个数
    /**
     * Stored records collected across the packets of one batch; emptied after each delivery.
     */
    private CopyOnWriteArrayList<ScaleMeasuredBean> storeBeans = new CopyOnWriteArrayList<>();
    /**
     * The list instance handed to onGetStoreData, refilled from storeBeans for each batch.
     */
    private List<ScaleMeasuredBean> storeDataList = new ArrayList<>();
    /**
     * Used only to format the latest stored time in the log.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int lastMeasureCode;
    private ScaleInfo scaleInfo;//回调给用户的数据的临时变量
    private DeviceStateListener deviceListener;
    private Context context;
    /**
     * Set on the first matching or unchecked packet and cleared when the scale reports another
     * MAC; while false, no weights are delivered.
     */
    private boolean connected = false;
    /**
     * Static, so every decoder posts to the same main-thread queue; removeCallbacks matches by
     * runnable object, so it only removes this instance's tasks.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 3 seconds until the session ends or the scale reports this
     * phone's MAC. Below Lollipop it runs once and stops.
     */
    private Runnable resetAdvertiseTask3s = new Runnable() {
        @Override
        public void run() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQs1Decoder.this).setResetAdvertise(true);
                handler.postDelayed(this, 3000);//每隔3秒执行一次
            }
        }
    };
    /**
     * Posted by decodeData on each stored-data packet and pushed back 2 seconds by the next one,
     * so it first fires 2 seconds after the last stored packet, then repeats until the batch is
     * delivered or the decoder is destroyed.
     */
    private Runnable resetAdvertiseTask2s = new Runnable() {
        @Override
        public void run() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQs1Decoder.this).setResetAdvertise(true);
                handler.postDelayed(this, 2000);//每隔2秒执行一次
            }
        }
    };

    public BroadcastQs1Decoder(Context context, BleScale scale, BleUser user, MeasureCallback callback, DeviceStateListener deviceListener) {
        super(scale, user, callback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        this.deviceListener = deviceListener;
        // No code yet, so the first steady packet is delivered even with code 0.
        lastMeasureCode = -1;
        // First run is 3 seconds after construction; after that the task keeps reposting itself
        // until removed.
        handler.postDelayed(resetAdvertiseTask3s, 3000);//每隔3秒执行一次

    }

    /**
     * 调整存储数据的时间
     *
     * @param intervalTime 时间间隔
     */
    private void adjustMeasureTimes(long intervalTime) {
        for (ScaleMeasuredBean mBean : storeBeans) {
            long measureTime = mBean.getData().getMeasureTime().getTime();
            // Moves each record back by the offset. For example, if the newest record is
            // 300000 ms ahead, every record moves back 300000 ms, so the newest ends now, the others
            // before now.
            mBean.getData().setMeasureTime(new Date(measureTime - intervalTime));
        }
    }

    /**
     * 找出存储数据中时间最大值
     *
     * @return 最大值
     */
    private long findLatestMeasureTime() {
        // Starting at 0 means an empty list returns 0; decodeData calls this only right after
        // adding a record, so the list is never empty there.
        long maxTime = 0;
        for (ScaleMeasuredBean mBean : storeBeans) {
            long measureTime = mBean.getData().getMeasureTime().getTime();
            maxTime = measureTime > maxTime ? measureTime : maxTime;
        }
        return maxTime;
    }

    /**
     * 解析广播数据
     *
     * @param uuid  service UUID
     * @param bytes 广播数据
     */
    @Override
    public void decodeData(UUID uuid, byte[] bytes) {
        // A null result means the bytes did not form a packet, and such input changes no state.
        BaseBroadcastData qs1Data = BaseBroadcastData.buildData(bytes, 0x7c);
        if (qs1Data == null) {
            return;
        }
        //获取手机mac
        String mac = MacUtils.getMacFromHardware();
        String[] split = mac.split(":");
        // The last three octets of the phone MAC in reverse order, the form compared with
        // getAppMac below.
        String matchMac = split[5] + split[4] + split[3];
        QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "scaleMac=" + qs1Data.getAppMac() + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(split));
        //高于安卓5.0
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //能够发送广播
            if (BleUtils.isSupportAdvertiser(context)) {
                //连接状态为配对成功或者FFFFFF
                if (qs1Data.getAppMac().equals(matchMac) || qs1Data.getAppMac().equals("FFFFFF")) {
                    //第一次连接 disconnect--->connect
                    if (!connected) {
                        deviceListener.onDeviceConnected();
                        connected = true;
                    }
                    QNLogUtils.logAndWrite("一对一已连接");
                }

                //已经配对成其他mac，或者不是空，---->disconnect
                if (!qs1Data.getAppMac().equals("FFFFFF") && !qs1Data.getAppMac().equals(matchMac)) {
                    QNLogUtils.logAndWrite("一对一已被其他设备连接");
                    connected = false;
                    deviceListener.onDeviceDisconnected();
                    return;
                }


            } else {
                //无法发送广播
                //第一次连接
                if (!connected) {
                    deviceListener.onDeviceConnected();
                    connected = true;
                }
                QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }
        } else {
            //低于安卓5.0
            //第一次连接
            if (!connected) {
                deviceListener.onDeviceConnected();
                connected = true;
            }
            QNLogUtils.logAndWrite("低于5.0的Android系统一对一直接连接");
        }
        // Only an exact match stops the 3-second resend; "FFFFFF" keeps it running.
        if (qs1Data.getAppMac().equals(matchMac)) {
            handler.removeCallbacks(resetAdvertiseTask3s);
        }


        boolean isSteady = qs1Data.isSteady();
        int unitType = qs1Data.getUnitType();
        // bleVersion and scaleVersion are inherited fields refreshed from every packet.
        bleVersion = qs1Data.getBleVersion();
        scaleInfo.setBleVersion(bleVersion);
        scaleVersion = qs1Data.getScaleVersion();
        scaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null) {
            //回调当前秤的信息给用户端
            if (scaleInfo != null && scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType, qs1Data.isSupportStUnit())) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType, qs1Data.isSupportStUnit()));
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Replies to each packet that gets this far with the configured unit in broadcast
            // form, echoing the packet's steady flag, stored flag and current stored index.
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            //把配置的单位换算成广播单位发送给秤
            QNAdvertiseManager.getInstance(this).advertiseQS1(context, mScale.getMac(), mScale.getModelId(),
                    UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit(), qs1Data.isSupportStUnit()),
                    qs1Data.isSteady(), qs1Data.isStoreData(), qs1Data.getCurrentSendStoreDataCount());
        }

        //不是手机连接的秤就  return
        if (!connected) return;
        double weight = qs1Data.getWeight();
        if (qs1Data.isStoreData()) {
            QNLogUtils.error("当前数据：" + qs1Data.getCurrentSendStoreDataCount() + ",总数据:" + qs1Data.getTotalStoreDataCount());
            handler.removeCallbacks(resetAdvertiseTask2s);
            handler.postDelayed(resetAdvertiseTask2s, 2000);//每隔2秒执行一次
            int currentStoreDataCount = qs1Data.getCurrentSendStoreDataCount();
            // Stored packets repeat, so only a change in the current index adds a record, and
            // index 0 adds none; for example indexes 3, 3, 2 add records for 3 and 2.
            if (lastStoreDataCount == currentStoreDataCount || currentStoreDataCount == 0)
                return;
            lastStoreDataCount = currentStoreDataCount;
            int impedance = qs1Data.getResistanceValue();

            // Stored records keep the scale's own measure date, unlike steady results, which take
            // the current time.
            ScaleMeasuredBean mBean = buildBean(buildData(weight, qs1Data.getMeasureDate(), impedance, 0, false), mUser);
            storeBeans.add(mBean);

            // A total of 1 triggers delivery of everything collected so far.
            if (qs1Data.getTotalStoreDataCount() == 1) {
                //取出时间最新的那一位
                long intervalTime;//时间差
                long maxTime = findLatestMeasureTime();
                long currentTime = System.currentTimeMillis();
                intervalTime = maxTime - currentTime;
                QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "maxTime=" + dateFormat.format(new Date(maxTime)) + ",diffTime=" + intervalTime);
                // Only a lead over the current time of more than one minute is corrected; a newest
                // record 30000 ms ahead or behind now leaves all times unchanged, one 90000 ms
                // ahead shifts every record back 90000 ms.
                if (intervalTime > 60000) {
                    adjustMeasureTimes(intervalTime);
                }
                storeDataList.clear();
                // storeBeans is cleared next, so the callback receives this separate list.
                storeDataList.addAll(storeBeans);
                mCallback.onGetStoreData(storeDataList);
                // A later batch starts empty, without the records just delivered.
                storeBeans.clear();
                // With the batch delivered, the 2-second resend stops until the next stored
                // packet.
                handler.removeCallbacks(resetAdvertiseTask2s);

            }

        } else {
            if (isSteady) {
                int measureCode = qs1Data.getMeasureCode();
                // Steady results are deduplicated by measure code, so a reading repeated over
                // several packets is delivered once. The first code, 0 included, is never
                // skipped.
                if (lastMeasureCode == measureCode) {
                    return;
                } else {
                    lastMeasureCode = measureCode;
                }
                int impedance = qs1Data.getResistanceValue();

                // The measure state is set to 0x07 before the steady result is delivered and to
                // 0x09 after it.
                changeMeasureState(0x07);
                ScaleMeasuredBean mBean = buildBean(buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false), mUser);
                mCallback.onGetData(mBean);
                changeMeasureState(0x09);
            } else {
                // Unsteady packets are not deduplicated; each one delivers its live weight.
                mCallback.onGetRealTimeWeight(weight, 0);
                changeMeasureState(0x06);
            }
        }

    }

    /**
     * The resend tasks run on the shared static handler, so they are removed here with the rest.
     */
    @Override
    public void doOnDestroy() {
        super.doOnDestroy();
        handler.removeCallbacks(resetAdvertiseTask3s);
        handler.removeCallbacks(resetAdvertiseTask2s);
    }

    /**
     * Advertising start results are ignored.
     */
    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

}
