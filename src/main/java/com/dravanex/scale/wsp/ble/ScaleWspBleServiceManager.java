/*
 * Manages the link to one dual-mode WSP scale as a single shared object. WspBleManager carries the
 * Bluetooth traffic. WspDoubleDecoder turns the scale's notifications into the callbacks below,
 * WspSendManager sends the commands, and WspBroadcastPresenter passes the results on to the app.
 * The app can also drive commands through local broadcasts of action_send_wsp_cmd. Calls follow
 * the connection order: connect stores the user and scale, onDeviceConnected builds the decoder
 * and sender, and onDeviceReady syncs time, location, user and WiFi and may start a firmware
 * update, whose writes are counted in onCharacteristicWritten. onDestroy tears all of this down
 * and clears the singleton.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.ota.FirmwareSplitter;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.broadcast.WspBroadcastPresenter;
import com.dravanex.scale.wsp.broadcast.WspCallback;
import com.dravanex.scale.wsp.broadcast.WspDoubleDecoder;
import com.dravanex.scale.wsp.command.WspSendManager;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * User, scale and the fat, durable and baby switches live in fields of the single instance, so
 * they carry over between connect calls until onDestroy drops that instance.
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager implements WspBleManager.WspBleCallbacks, WspCallback {

    private static final String TAG = "ScaleWspBleServiceManager";

    private static ScaleWspBleServiceManager instance;
    private WspBleManager bleManager;

    private WspSendManager commandSender;

    private WspDoubleDecoder decoderAdapter;
    private WspBroadcastPresenter measurePresenter;
    /**
     * Result of the last measurement-enable write, as given to onWriteResult; onDelayDisconnect
     * passes it on in the sync-complete report.
     */
    private boolean measureFlag;
    /**
     * When set, the scale is sent WiFi data after a delay, and the user sync waits for onSyncStart
     * instead of running at once in onDeviceReady.
     */
    private WSPWiFIInfo wifiInfo;
    private BleUser user;
    private BleScale bleScale;
    // The user-scale settings of the connection; the fat and baby switches change them.
    private boolean closeMeasureFat;
    private boolean effectDurable;
    private boolean babyMeasure;
    // The firmware being sent, while an update runs; otaWritten counts the packets written.
    private FirmwareSplitter otaSplitter;
    /**
     * The whole image is kept because the end packet's checksum is computed over all of it, not
     * over the split packets.
     */
    private byte[] otaData;
    /**
     * Stays -1 until the scale accepts the OTA command, so writes made before that, such as the
     * command itself, do not count as firmware progress.
     */
    private int otaWritten = -1;
    /**
     * Last percentage reported, so a listener hears each value only once.
     */
    private int otaProgress;

    /**
     * Handles commands the app posts as local broadcasts. extra_wsp_cmd_type defaults to 0, which
     * matches no case, so a broadcast without it does nothing.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_send_wsp_cmd":
                    int type = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Every command needs the sender and decoder, which exist only after
                    // onDeviceConnected, so all commands are dropped while no scale is connected.
                    if (!mConnected || commandSender == null || decoderAdapter == null) {
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                        return;
                    }
                    switch (type) {
                        case 800://同步时间
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (syncTime != null) {
                                commandSender.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        case 801://注册用户
                            // -1 is the missing-extra default and means no key. After sending, the
                            // key is also stored on the current user, so later syncs and
                            // onUserDefinedDelete use it.
                            int userKey = intent.getIntExtra("extra_type_user_register", -1);
                            if (userKey != -1) {
                                commandSender.registerUser(userKey);
                                user.setUserKey(userKey);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        case 802://访问用户
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (visitUser != null) {
                                commandSender.visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        case 809://读取用户体重特征值
                            commandSender.readBodyWeightFeatures();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        case 810://读取人体成分特征值
                            commandSender.readBodyCompositionFeatures();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                        case 813://删除用户列表
                            ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (userArrayList != null && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                commandSender.deleteUsers(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 815://静默模式
                            commandSender.queryWifiConnection();
                            break;
                        case 814://设置用户信息
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (userInfo != null) {
                                commandSender.setUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 816: //handle userDefined delete user
                            ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                commandSender.removeVisitUsers(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 817: //notify connect screen device
                            commandSender.notifyScreenConnectTime();
                            break;
                        case 818://notify screen that the phone side has updated the user's latest measurement record
                            // A weight of 0 is the missing-extra default, so it is rejected; the
                            // record is sent for the current user's index.
                            double weight = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
                            if (0 != weight) {
                                commandSender.updateLatestMeasurement(user.getUserIndex(), weight);
                            } else {
                                QNLogUtils.logAndWrite(TAG,"自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;
                        case 819://handle ota start command
                            int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                            long fileSize = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);
                            // Both extras default to 0 and each must be non-zero. This path starts
                            // no image transfer, because otaSplitter is only set by startOta.
                            if (version != 0 && 0 != fileSize) {
                                commandSender.setOtaCommand(version, fileSize);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义OTA升级命令参数错误，version=" + version + ",other=" + fileSize);
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Creates the singleton lazily; once onDestroy clears it, the next call builds a new manager
     * and registers the receiver again.
     */
    protected static ScaleWspBleServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleWspBleServiceManager(context);
        }
        return instance;
    }

    private ScaleWspBleServiceManager(Context context) {
        super(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_wsp_cmd");
        // Stays registered for the object's lifetime and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(commandReceiver, intentFilter);
    }

    /**
     * The manager of the connected WSP scale, or null while none is connected.
     */
    static ScaleWspBleServiceManager getConnected() {
        return instance != null && instance.mConnected ? instance : null;
    }

    // 单位 8 按 3 下发给秤，其余原样
    private int mapUnit(int unit) {
        return unit == 8 ? 3 : unit;
    }

    /**
     * 同步用户信息
     */
    private void syncUser() {
        if (null == user) {
            QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }
        // Visitors use the fixed index 170 and key 9999. In the sync case these are also written
        // onto the user before the user info is built from it.
        if (user.isVisitorMode()) {//访客模式游客
            if (user.isNeedSyncUserInfo()) {//需要同步用户数据
                user.setUserIndex(170);
                user.setUserKey(9999);
                commandSender.setUserInfo(WspUtils.transBleUserToUserInfo(user));
            } else {//不需要同步用户信息
                commandSender.visitUser(170, 9999);
            }
            finishUserSync();
        } else {//手机端有用户信息
            // Index -1 means the scale does not know this user yet. With a key, pending deletions
            // go out first and registration follows in onUserDefinedDelete; with no pending
            // deletions the user is registered at once. finishUserSync is not called on this path.
            if (user.getUserIndex() == -1) {//设备无数据,手机新增用户
                if (user.getUserKey() != -1) {//usekey不为-1
                    List<VisitUser> userList = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null != userList && !userList.isEmpty()) {//有删除的用户
                        // The entries are copied before clear() empties the list the config
                        // returned. The config is then set to null, so each deletion is sent only
                        // once.
                        ArrayList<VisitUser> deleteUserArrayList = new ArrayList<>();
                        deleteUserArrayList.addAll(userList);
                        userList.clear();
                        //清空宽口的删除用户列表
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.removeVisitUsers(deleteUserArrayList);
                    } else {
                        commandSender.registerUser(user.getUserKey());
                    }
                } else {
                    List<VisitUser> userList = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null != userList && !userList.isEmpty()) {//有删除的用户
                        ArrayList<VisitUser> deleteUserArrayList = new ArrayList<>();
                        deleteUserArrayList.addAll(userList);
                        userList.clear();
                        //清空宽口的删除用户列表
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.removeVisitUsers(deleteUserArrayList);
                    }
                }
            } else {
                // A known user with a key is either sent the full user info or only visited;
                // finishUserSync follows even when the key is -1.
                if (user.getUserKey() != -1) {
                    if (user.isNeedSyncUserInfo()) {//需要同步用户数据
                        commandSender.setUserInfo(WspUtils.transBleUserToUserInfo(user));
                    } else {
                        commandSender.visitUser(user.getUserIndex(), user.getUserKey());
                    }
                }
                finishUserSync();
            }
        }
        // Every path past the null-user check ends here, sending the configured unit through
        // mapUnit; with no scale config, no unit is sent.
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != bleScaleConfig) {
            setScaleUnit(mapUnit(bleScaleConfig.getScaleUnit()));
        }
    }

    /**
     * 用户同步完成
     */
    private void finishUserSync() {
        // Bow information goes first, then the body composition features are read.
        sendBowInfo();
        commandSender.readBodyCompositionFeatures();
    }

    /**
     * 命令发送指示器信息
     */
    private void sendBowInfo() {
        // Only bow-capable scales get a name and indicators. The name needs an index above 0 and a
        // non-null user id, and its length is sent as the id's character count.
        if (null != bleScale && bleScale.isSupportBow()) {
            if (user.getUserIndex() > 0 && user.getUserId() != null) {
                commandSender.setScaleUserName(user.getUserIndex(), user.getUserId().length(), user.getUserId());
            }
            IndicateConfig indicateConfig = user.getIndicateConfig();
            if (null != indicateConfig) {
                commandSender.setDisplayIndicators(0, indicateConfig);
            }
        }
    }

    @Override
    protected BleManager initializeManager() {
        // One WspBleManager is reused for the object's life; the sender built in onDeviceConnected
        // writes through it.
        if (null == bleManager) {
            bleManager = new WspBleManager(mContext);
        }
        return bleManager;
    }

    public void connect(Context context, BleScale bleScale, BleUser user) {
        // A null user or scale aborts the connection instead. Before any manager exists the object
        // is torn down; otherwise only the link is dropped.
        if (user == null || bleScale == null) {
            if (null == bleManager) {
                onDestroy();
            } else {
                bleManager.disconnect();
            }
            return;
        }
        this.user = user;
        this.bleScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        wifiInfo = bleScale.getWspWiFIInfo();
        // VaCustomConfig wins over WspCustomConfig, and only it sets babyMeasure. With neither,
        // the switches keep the values left by an earlier connect or by the setters.
        if (user.getVaCustomConfig() != null) {
            closeMeasureFat = user.getVaCustomConfig().isCloseMeasureFat();
            effectDurable = user.getVaCustomConfig().isEffectDurable();
            babyMeasure = user.getVaCustomConfig().isBabyMeasure();
        } else if (user.getWspCustomConfig() != null) {
            closeMeasureFat = user.getWspCustomConfig().isCloseMeasureFat();
            effectDurable = user.getWspCustomConfig().isEffectDurable();
        }
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + user.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + bleScale.toString());
        // The presenter is reused across connects and only pointed at the new address.
        if (null == measurePresenter) {
            measurePresenter = new WspBroadcastPresenter(mDeviceAddress, mContext);
        } else {
            measurePresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void close() {
        onDestroy();
    }

    void restoreFactorySettings() {
        commandSender.restoreFactorySettings();
    }

    /**
     * Both setters send all three switches together, so each keeps the others' last values. They
     * need commandSender, which is created in onDeviceConnected.
     */
    void setFatMeasurementSwitch(boolean closeFat, boolean saveData) {
        closeMeasureFat = closeFat;
        effectDurable = saveData;
        commandSender.setUserScaleConfig(closeMeasureFat, effectDurable, babyMeasure);
    }

    void setBabyCarryingModelSwitch(boolean on) {
        babyMeasure = on;
        commandSender.setUserScaleConfig(closeMeasureFat, effectDurable, babyMeasure);
    }

    /**
     * The scale now serves this user: visited, registered or given the user's data as syncUser
     * decides.
     */
    void switchUser(BleUser bleUser) {
        user = bleUser;
        // The decoder gets the new user before syncUser sends any command, so replies are decoded
        // for that user.
        decoderAdapter.setUser(bleUser);
        syncUser();
    }

    /**
     * Updates the scale's firmware: the OTA command (version, size) first; once the scale takes
     * it, the image in FirmwareSplitter packets and the end packet (02 FF, the length and its
     * complement, little-endian, and the 16-bit sum of the image), all on ffe2. The listener hears
     * the progress as the writes complete.
     *
     * @return false when there is no image or an update already runs
     */
    boolean startOta(byte[] data, int version, OtaListener listener) {
        // Refused while OtaEventUtil reports an update in progress, so two transfers never share
        // the splitter and counters.
        if (data == null || data.length == 0 || OtaEventUtil.isInOta) {
            return false;
        }
        otaData = data;
        otaSplitter = new FirmwareSplitter();
        otaSplitter.setFirmware(data);
        // Progress state is reset for this transfer: otaWritten stays -1 until the scale accepts,
        // and the reported percent restarts at 0.
        otaWritten = -1;
        otaProgress = 0;
        OtaEventUtil.onOtaStart(bleScale, listener);
        // The presenter announces that the scale is in OTA before the command goes out.
        measurePresenter.sendScaleInOta();
        // The size sent is the image length in bytes. The scale's answer arrives in
        // onOtaStartResult, which sends the packets.
        commandSender.setOtaCommand(version, data.length);
        return true;
    }

    boolean applyOta(byte[] data, OtaListener listener) {
        // Uses the version from the scale's OTA info, or 0 when the scale has none.
        WspOTAInfo otaInfo = bleScale.getWspOTAInfo();
        return startOta(data, otaInfo != null ? otaInfo.getOTAVer() : 0, listener);
    }

    @Override
    public void onOtaStartResult(boolean executed) {
        // An OTA command the app sent on its own (819) carries no image here.
        if (otaSplitter == null) {
            return;
        }
        if (!executed) {
            // A refusal drops the splitter, so later write callbacks and disconnects no longer
            // treat an update as running.
            otaSplitter = null;
            OtaEventUtil.onOtaFail(bleScale, OtaEventUtil.ERROR_REFUSED);
            return;
        }
        OtaEventUtil.onOtaUpgrading();
        // Counting starts only now. Every packet is handed to the sender in one loop, then the end
        // packet follows.
        otaWritten = 0;
        while (otaSplitter.hasNext()) {
            commandSender.sendOtaPacket(otaSplitter.nextPacket());
        }
        byte[] endPack = new byte[8];
        // For a length of 0x1234, bytes 2 to 5 become 34 12 CB ED: the length low byte first, then
        // the low 16 bits of its bitwise complement, also low byte first.
        int length = otaSplitter.getLength();
        endPack[0] = (byte) 0x02;
        endPack[1] = (byte) 0xff;
        endPack[2] = (byte) (length & 0xff);
        endPack[3] = (byte) ((length >> 8) & 0xff);
        endPack[4] = (byte) (~length & 0xff);
        endPack[5] = (byte) ((~length >> 8) & 0xff);
        // The checksum the splitter computes over the whole stored image is placed into the end
        // packet by writeChecksum.
        otaSplitter.writeChecksum(endPack, otaSplitter.calculateChecksum(otaData));
        commandSender.sendOtaPacket(endPack);
    }

    @Override
    public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
        // Write callbacks outside an accepted update are ignored.
        if (otaSplitter == null || otaWritten < 0) {
            return;
        }
        otaWritten++;
        // The end packet counts as one more write. With 9 packets the total is 10: after 3
        // callbacks the progress is 3*100/10 = 30, and the tenth callback reports 100 and ends the
        // update. Integer division rounds down.
        int total = otaSplitter.getPacketCount() + 1;
        int progress = otaWritten * 100 / total;
        if (progress != otaProgress) {
            otaProgress = progress;
            OtaEventUtil.onOtaProgress(progress);
        }
        if (otaWritten == total) {
            // Clearing the splitter marks the update finished, so failOta on a later disconnect
            // reports no failure.
            otaSplitter = null;
            OtaEventUtil.onOtaEnd();
        }
    }

    /**
     * An update that runs ends as failed when the link goes.
     */
    private void failOta() {
        if (otaSplitter != null) {
            otaSplitter = null;
            OtaEventUtil.onOtaFail(bleScale);
        }
    }

    @Override
    public void onCharacteristicData(BluetoothGattCharacteristic characteristic, int userIndex) {
        if (null == characteristic) {
            return;
        }
        byte[] value = characteristic.getValue();
        // Empty values are dropped, and so is data that arrives while there is no decoder, which
        // is before onDeviceConnected or after onDestroy. Otherwise the decoder, built with this
        // object as its callback, parses the data.
        if (value == null || value.length == 0) {
            return;
        } else if (decoderAdapter == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(value));
        decoderAdapter.handleNotify(characteristic, userIndex);
    }

    @Override
    public void onIndicationsEnabled() {
        if (measurePresenter != null) {
            measurePresenter.sendReadyReadWeight();
        }
    }

    /**
     * 测量使能指令写入结果
     *
     * @param result 写入结果
     */
    @Override
    public void onWriteResult(boolean result) {
        measureFlag = result;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A fresh decoder and sender are made for each connection, bound to the current scale and
        // user. Registering the decoder with DecoderAdapterManager makes it reachable elsewhere
        // until onDestroy clears it.
        decoderAdapter = new WspDoubleDecoder(bleScale, user, this);
        commandSender = new WspSendManager(bleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoderAdapter);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // A running update is failed before the stored measurements are flushed.
        failOta();
        if ((null != decoderAdapter)) {
            List<ScaleMeasuredBean> dataList = decoderAdapter.getStoredBeans();
            // Stored measurements are delivered once on disconnect, as a copy, because the
            // broadcast is delivered later. The list is then cleared so a later disconnect does
            // not resend them.
            if (!dataList.isEmpty()) {
                onGetStoreData(new ArrayList<>(dataList));
                decoderAdapter.getStoredBeans().clear();
            }
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // The ready steps go in order: time sync, a serial-number read for bow scales that ask for
        // it, then location.
        commandSender.syncTime(new Date());
        if (bleScale.isSupportBow() && bleScale.isReadSN()) {
            commandSender.readSerialNumber();
        }
        if (null != bleScale && bleScale.isSupportBow()) {
            //先获取经纬度信息
            String latitude = bleScale.getLatitude();
            String longitude = bleScale.getLongitude();
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                // Both coordinates must pass WspUtils.isLatOrLong. Empty values skip this quietly,
                // and setLocation takes the longitude first.
                boolean isCorrectFormat = WspUtils.isLatOrLong(latitude);
                isCorrectFormat = isCorrectFormat && WspUtils.isLatOrLong(longitude);
                if (isCorrectFormat) {
                    commandSender.setLocation(longitude, latitude);
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp秤bow定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }
        // Without WiFi info the user sync starts at once. With it, pending deletions and the WiFi
        // info go out after 2000 ms, and the delayed task does nothing if decoderAdapter was
        // cleared by onDestroy in the meantime.
        if (wifiInfo == null) {
            syncUser();
        } else {
            if (null != mHandler) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != decoderAdapter) {
                            List<VisitUser> userList = WspUserDeleteConfig.getInstance().getDeleteUser();
                            if (null != userList && !userList.isEmpty()) {//有删除的用户
                                ArrayList<VisitUser> deleteUserArrayList = new ArrayList<>();
                                deleteUserArrayList.addAll(userList);
                                userList.clear();
                                //清空宽口的删除用户列表
                                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                commandSender.removeVisitUsers(deleteUserArrayList);
                            }

                            decoderAdapter.sendWIFIInfo(wifiInfo);
                        }
                    }
                }, 2000);
            }
        }
        // Firmware handed to the connect call goes to the scale now; its events go out as the
        // action_ota_* broadcasts.
        WspOTAInfo otaInfo = bleScale.getWspOTAInfo();
        if (otaInfo != null) {
            startOta(otaInfo.getOTAData(), otaInfo.getOTAVer(), OtaEventUtil.broadcaster(mContext));
        }
    }

    @Override
    public void onSyncStart() {
        // Only connections with WiFi info sync the user here, since otherwise onDeviceReady has
        // already done it.
        if (wifiInfo != null) {
            syncUser();
        }
    }

    @Override
    public void onDestroy() {
        // Order matters here: the update is failed and the decoder released before the link drops,
        // and state 0 reaches the presenter before it is discarded. Last, the receiver is
        // unregistered and the singleton cleared, so getInstance builds a fresh one.
        failOta();
        decoderAdapter = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        bleManager.disableWeightIndications();
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        if (null != measurePresenter) {
            measurePresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        measurePresenter = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(commandReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes that arrive once the link is down are not forwarded.
        if (!mConnected) {//异常情况
            return;
        }
        if (null != measurePresenter) {
            measurePresenter.onMeasureStateChange(state);
        }
    }


    @Override
    public void onGetRealTimeWeight(double weight, double weightLb) {
        if (null != measurePresenter) {
            measurePresenter.onGetRealTimeWeight(weight, weightLb);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (null != measurePresenter) {
            // Scales that delay screen-off are sent a screen connect-time notice with each
            // measurement.
            if (null != bleScale && bleScale.isDelayScreenOff()) {
                commandSender.notifyScreenConnectTime();
            }
            measurePresenter.sendRealTimeData(bean, bleScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (null != measurePresenter) {
            measurePresenter.sendStoredData(dataList, bleScale.isSupportWSPEight());
        }
    }

    @Override
    public void onUserRegister(UserRegisterResult userRegisterResult) {
        if (null != measurePresenter) {
            measurePresenter.sendUserRegisterResult(userRegisterResult);
        }
    }

    @Override
    public void onUserVisit(UserVisitResult userVisitResult) {
        if (null != measurePresenter) {
            measurePresenter.sendUserVisitResult(userVisitResult);
        }
    }

    @Override
    public void onDelayDisconnect() {
        commandSender.enableBodyCompositionData();
        // The sync-complete report goes out only for users whose info needed syncing, and it
        // carries the last measurement-enable write result.
        if (user.isNeedSyncUserInfo() && null != measurePresenter) {
            measurePresenter.sendSyncUserInfoComplete(user.getUserId(), user.getUserIndex(), measureFlag);
        }
    }

    @Override
    public void onOtaComplete() {
        commandSender.enableBodyWeightData();
    }

    @Override
    public void onRawData(byte[] data) {
        // Bytes from the decoder are written to the scale unchanged as WiFi configuration.
        commandSender.sendWifiConfig(data);
    }

    @Override
    public void onReadyReadWeight() {
        // Runs the same user sync as onDeviceReady and onSyncStart.
        syncUser();
    }

    public void setScaleUnit(int unit) {
        // The unit is sent as given, so callers other than syncUser skip the mapUnit translation.
        commandSender.setWeightUnit(unit);
    }

    @Override
    public void onWspBowLocation(boolean isLocationSynced) {
        if (null != measurePresenter) {
            measurePresenter.sendWspBowLocation(isLocationSynced);
        }
    }

    @Override
    public void onUserDefinedDelete(UserDefinedDeleteResult result) {
        if (null != measurePresenter) {
            measurePresenter.sendUserDefinedDeleteResult(result);
        }
        // Completes the new-user path of syncUser: once pending deletions are removed, a user with
        // a key is registered.
        if (user.getUserKey() != -1) {
            commandSender.registerUser(user.getUserKey());
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        if (user.isVisitorMode()) {//只有游客需要返回稳定重
            if (null != measurePresenter) {
                measurePresenter.sendStableWeight(weight);
            }
        }
    }

    @Override
    public void onWspCommand(int errorCode) {
        CheckException.sendCheckException(mContext, errorCode);
    }

    @Override
    public void onUpdateIdentifyWeight(boolean success) {
        if (null != measurePresenter) {
            measurePresenter.sendIdentifyWeightResult(success);
        }
    }

    @Override
    public void onSetUserScaleConfig(boolean success) {
        if (null != measurePresenter) {
            measurePresenter.sendUserScaleConfigResult(success);
        }
    }

    @Override
    public void onWspReset(boolean success) {
        if (null != measurePresenter) {
            measurePresenter.sendResetResult(success);
        }
    }

    @Override
    public void onWifiConnectStatus(boolean isConnect) {
        if (null != measurePresenter) {
            measurePresenter.sendWifiConnectStatus(isConnect);
        }
    }

    @Override
    public void onWspBowSn(String sn) {
        if (null != measurePresenter) {
            measurePresenter.sendWspBowSn(sn);
        }
    }

    @Override
    public void onRealTimeWeight(double weight, boolean isPregnantWoman, double weightLeft) {
        if (null != measurePresenter) {
            measurePresenter.sendRealTimeWeight(weight, isPregnantWoman, weightLeft);
        }
    }
}
