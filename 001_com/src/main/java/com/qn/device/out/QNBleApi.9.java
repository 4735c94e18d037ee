package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.AlgorithmMatcher;
import core.BuildInfo;
import core.Logger;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    private final Context context;
    /**
     * These are static, so they are shared by all instances. lastStatus is updated on some failure
     * paths and not on others.
     */
    static boolean sdkInitialized;
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private BleListeners.RulerListener rulerListener;
    private QNUser currentUser;
    private QNBleDevice connectedDevice;

    private QNBleRulerDevice rulerDevice;


    /**
     * 向体重测量仪发送切换用户信息
     * 连接设备后才能切换
     *
     * @param user     用户信息,包括身高，性别，年龄，user id
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // With no connected device, the user is not read at all and the failure is reported as
        // ERROR_DEVICE_TYPE.
        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        BleUser bleUser = user.convertToBleUser(user, connectedDevice.isUserScale());
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.27.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());

            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // 0 和 10 使用设备自身的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = connectedDevice.getDeviceAlgorithm();
        }
        // The override order matters: a valid selfhood replaces the matched algorithm, and a
        // device algorithm of 1 replaces both. Swapping these two lines would let selfhood win
        // over the device.
        algorithm = user.isSelfhoodValid() ? user.getSelfhood() : algorithm;
        algorithm = connectedDevice.getDeviceAlgorithm() == 1 ? 1 : algorithm;

        Logger.debug("QNBleApi-qnsdkX-2.27.0", "切换到用户 " + user);
        Logger.debug("QNBleApi-qnsdkX-2.27.0", "fmf: " + BuildInfo.fmf);
        Logger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        Logger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--DecoderDeviceType:" + connectedDevice.getDecoderDeviceType());
        // The conversion must run after the overrides above, and it also depends on the athlete
        // type carried in bleUser.
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
        Logger.debug("QNBleApi-qnsdkX-2.27.0", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        //八电极算法
        if (connectedDevice.isSupportEightElectrodes()) {
            // This runs after the conversion, so eight-electrode devices always send 7 whatever
            // was matched.
            bleUser.setAlgorithm(7);
        }

        boolean result = ScaleVAManagerService.getInstance(context).switchUser(bleUser);

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 删除用户管理秤中的用户
     *
     * @param userIds  待删除的用户id列表
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void deleteScaleUsers(List<Integer> userIds, QNResultCallback callback) {
        boolean result = false;
        if (connectedDevice != null) {
            // Routing is by decoder device type. Unlisted types, like a missing device, leave
            // result false and report ERROR_DEVICE_TYPE.
            switch (connectedDevice.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    result = ScaleVAManagerService.getInstance(context).deleteUser(userIds);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(context, userIds);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(context, userIds);
                    break;
                default:
                    break;
            }
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 更新用户管理秤的识别体重
     *
     * @param weight   体重
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_DEVICE_TYPE:设备类型错误
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // A current user is required even though the weight update itself does not use it.
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }


        boolean result = false;
        // The first matching scale kind wins, checked in the order VA, old WSP, new WSP. Any other
        // kind reports ERROR_DEVICE_TYPE.
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (connectedDevice.isOldWspScale()) {
            result = ScaleWspBleService.identifyWeight(context, weight);
        } else if (connectedDevice.isNewWspScale()) {
            result = ScaleNewWspService.identifyWeight(context, weight);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }

    }

    /**
     * 设置体脂测量开关。
     *
     * @param isCloseFat 体脂开关
     * @param isSaveData 是否保存数据
     */
    public void setFatMeasurementSwitch(boolean isCloseFat, boolean isSaveData, QNResultCallback callback) {
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        boolean result = false;
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isCloseFat, isSaveData);
        } else if (connectedDevice.isOldWspScale()) {
            result = ScaleWspBleService.setFatMeasurementSwitch(context, isCloseFat, isSaveData);
        } else if (connectedDevice.isNewWspScale()) {
            // 新WSP秤不支持
        } else if (connectedDevice.isNormalPregnantScale()) {
            // Only isCloseFat reaches this service, so isSaveData has no effect for this scale
            // kind. The new WSP branch above leaves result false.
            result = ScaleBleService.setMeasureFatMode(context, isCloseFat);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 设置准孕妈开关。仅支持VA秤
     *
     * @param openBaby 开关
     */
    public void setBabyCarryingModelSwitch(boolean openBaby, QNResultCallback callback) {
        if (currentUser == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        boolean result = false;
        // Only VA scales are handled. Every other kind reports ERROR_DEVICE_TYPE.
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(openBaby);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 设置是否忽略广播中的数据
     *
     * @param ingnore 是否忽略
     */
    public void setIgnoreAdvertise(boolean ingnore) {
        // This is a static setting in BleUtils, so it applies to all instances.
        BleUtils.setIgnoreAdvertise(ingnore);
    }

    /**
     * 读取授权设备信息列表
     *
     * @param callback CheckStatus.OK:操作成功
     *                 CheckStatus.ERROR_NOT_INIT_SDK:SDK未初始化
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // When the SDK is not initialized, the callback gets ERROR_NOT_INIT_SDK and the caller
        // gets null instead of a map.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.error("QNBleApi-qnsdkX-2.27.0", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("update_time_stamp", String.valueOf(BuildInfo.updateTimeStamp));
        // Keys are internal models, so a repeated internal model keeps the last entry. The cast
        // requires authModels to hold FileData.ModelsBean items.
        for (int index = 0; index < BuildInfo.authModels.size(); index++) {
            FileData.ModelsBean modelsBean = (FileData.ModelsBean) BuildInfo.authModels.get(index);
            deviceInfo.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }

        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return deviceInfo;
    }

    /**
     * 连接卷尺
     *
     * @param rulerDevice 卷尺参数
     * @param callback    成功或失败的回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {

        // A ruler listener must be set before connecting. On this failure the stored rulerDevice
        // is left unchanged.
        if (rulerListener == null) {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.rulerDevice = rulerDevice;
        //通知数据输出层的卷尺打开连接动作
        rulerListener.onConnecting(rulerDevice);
        // 构造卷尺用户
        TapeUser tapeUser = new TapeUser();
        // The tape user carries an empty user id, and only the device identity fields are filled.
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        //开始连接卷尺服务
        TapeBleService.start(context, tapeUser);
        // OK here only means TapeBleService.start was called. It does not wait for the connection.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info("QNBleApi-qnsdkX-2.27.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 断开卷尺
     *
     * @param rulerDevice 卷尺参数
     * @param callback    成功或失败的回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Only the MAC of rulerDevice is used for disconnecting.
        disconnectDevice(rulerDevice.getMac(), callback);
    }

    /**
     * 校验阻抗后根据hmac重新生成测量数据
     *
     * @param user              用户信息
     * @param resistance50      50阻抗值
     * @param resistance500     500阻抗值
     * @param hmac              hmac
     * @param paramErrorHandler 错误回调
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance50, int resistance500, String hmac,
                                            QNResultCallback paramErrorHandler) {
        // This method works only when resistance encryption is enabled. Otherwise it reports
        // SHOULD_ENABLE_RES_ENCRYPT and returns null.
        if (!BuildInfo.isResistanceEncryptEnabled()) {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkStatus = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();

        // A null unpack result means the hmac cannot be used, and it is reported as
        // INVALIDATE_HMAC before any JSON parsing.
        String mHmac = YLPacker.unpack(hmac);
        if (mHmac == null) {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "hmac 不合法，无法进行解析");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        try {
            JSONObject json = new JSONObject(mHmac);
            // model_id, weight, measure_time, resistance_50 and resistance_500 are required, and a
            // missing one throws inside the try, which reports INVALIDATE_HMAC. heart_rate
            // defaults to 0, mac to "", category to 0 and user_scale_flag to 0.
            String model_id = json.getString("model_id");
            double weight = json.getDouble("weight");
            final Object obj = json.get("measure_time");
            int rM50 = json.getInt("resistance_50");
            int rM500 = json.getInt("resistance_500");
            int hr = json.optInt("heart_rate");
            String mac = "";
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            int category = 0;
            if (json.has("category")) {
                category = json.getInt("category");
            }

            int isUserScale = 0;
            if (json.has("user_scale_flag")) {
                isUserScale = QNUtils.getIntMaybeBoolean(json, "user_scale_flag");
            }

            Date measureTime;
            // measure_time is either a "yyyy-MM-dd HH:mm:ss" string, parsed in the device's
            // default time zone, or a number of seconds. For example, 60 becomes 60000 ms.
            if (obj instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) obj);
            } else {

                measureTime = new Date(Long.valueOf(obj.toString()) * 1000);
            }
            if (TextUtils.isEmpty(model_id)) {
                Logger.error("QNBleApi-qnsdkX-2.27.0", "设备型号为空");
                CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            BleScaleData scaleData = new BleScaleData();

            // A zero from calcCalibrationPublicResistance for either resistance is treated as a
            // validation failure and reported as DATA_VALIDATION_FAILED.
            if ((0 == scaleData.calcCalibrationPublicResistance(weight, resistance50))
                    || (0 == scaleData.calcCalibrationPublicResistance(weight, resistance500))) {
                Logger.error("QNBleApi-qnsdkX-2.27.0", "校验失败");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }

            double resM50 = scaleData.calcDecryptPublicResistance(weight, resistance50);
            double resM500 = scaleData.calcDecryptPublicResistance(weight, resistance500);

            // Each decrypted resistance must match the value stored in the hmac within 0.5. For
            // example, with rM50 = 500, a resM50 of 500.4 passes and 500.6 fails.
            if ((Math.abs(resM50 - rM50) > 0.5) || (Math.abs(resM500 - rM500) > 0.5)) {
                Logger.error("QNBleApi-qnsdkX-2.27.0", "阻抗不一致");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }

            // The stored data takes rM50 and rM500 from the hmac. The caller's resistance50 and
            // resistance500 are only used to validate them.
            QNBleDevice mDevice = new QNBleDevice().createByModelId(model_id, mac);
            scaleStoreData.setUser(user);
            scaleStoreData.setWeight(weight);
            scaleStoreData.setInnerResistance50(rM50);
            scaleStoreData.setInnerResistance500(rM500);
            scaleStoreData.setHeartRate(hr);
            scaleStoreData.setCategory(category);
            scaleStoreData.setMeasureTime(measureTime);
            scaleStoreData.setUserScaleFlag(isUserScale);
            scaleStoreData.setBleDevice(mDevice);
            CheckStatus checkStatus = CheckStatus.OK;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return scaleStoreData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("QNBleApi-qnsdkX-2.27.0", "解析hmac出错");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            paramErrorHandler.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * 根据hmac计算测量数据
     *
     * @param mUser   用户信息
     * @param hmac    当前阻抗状态的hmac
     * @param lHmac   上一次称重的阻抗状态的hmac
     */
    public QNScaleData calculateScaleDataByHmac(QNUser mUser, String hmac, String lHmac) {
        // No callback is used here. Every failure, including any exception while unpacking or
        // parsing, ends in a null return.
        try {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入user " + mUser);
            Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入hmac " + hmac);
            Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac   传入lastHmac " + lHmac);
            QNBleDevice qMDevice = DataParser.parseDevice(hmac);
            BleUser bleuser = DataParser.toBleUser(mUser, Boolean.valueOf(qMDevice.isUserScale()));
            int scaleDataMethod = DataParser.getScaleMethod(mUser, qMDevice);
            JSONObject object = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required, and any value other than 1 selects the four-electrode path.
            int isEightEle = object.getInt("eight_flag") == 1 ? 1 : 0;
            double weight = object.getDouble("weight");
            final Object obj = object.get("measure_time");
            Date measureTime;
            if (obj instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) obj);
            } else {
                measureTime = new Date(Long.valueOf(obj.toString()) * 1000);
            }
            int resM50 = object.getInt("resistance_50");
            int resM500 = object.getInt("resistance_500");
            int hr = object.optInt("heart_rate");
            // stature is optional: optDouble gives NaN when it is absent, and NaN > 0 is false, so
            // the four-electrode branch then falls back to the user's own height.
            double height = object.optDouble("stature");
            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setResistance50(resM50);
            scaleData.setResistance500(resM500);

            // The true resistances are set equal to the raw values from the hmac.
            scaleData.setTrueResistance50(resM50);
            scaleData.setTrueResistance500(resM500);
            scaleData.setHeartRate(hr);
            scaleData.setMethod(scaleDataMethod);
            scaleData.setHeight(height);
            scaleData.setMac(qMDevice.getMac());
            scaleData.setMeasureTime(measureTime);

            if (isEightEle != 0) {//8电极情况

                // A previous hmac is optional. When one is given, it must also be eight-electrode
                // (eight_flag 1) and must carry "method", or the result is null.
                if (!TextUtils.isEmpty(lHmac)) {
                    JSONObject lastObj = new JSONObject(YLPacker.unpack(lHmac));
                    int eightele = lastObj.optInt("eight_flag");
                    if (eightele != 1) {
                        Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    if (!lastObj.has("method")) {
                        Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }

                // This replaces the method derived from the user and device, which was set above,
                // for the eight-electrode path only.
                scaleData.setMethod(7);
                // isV2 is 1 for devices without wifi support and 0 for devices with it.
                int isV2 = qMDevice.isSupportWifi() ? 0 : 1;
                Pair<EightResistanceData, EightResistanceData> pair = DataParser.parseEightResistance(hmac, lHmac);
                EightResistanceData cur = pair.first;
                EightResistanceData last = pair.second;
                scaleData.calcSpecialtyBodyDataFit(isV2,
                        bleuser.getHeight(), bleuser.getGender(), bleuser.calcAge(),
                        cur.getWeight(), cur.getResistanceRH20(), cur.getResistanceLH20(), cur.getResistanceT20(), cur.getResistanceRF20(), cur.getResistanceLF20(),
                        cur.getResistanceRH100(), cur.getResistanceLH100(), cur.getResistanceT100(), cur.getResistanceRF100(), cur.getResistanceLF100(),
                        last.getWeight(), last.getResistanceRH20(), last.getResistanceLH20(), last.getResistanceT20(), last.getResistanceRF20(), last.getResistanceLF20(),
                        last.getResistanceRH100(), last.getResistanceLH100(), last.getResistanceT100(), last.getResistanceRF100(), last.getResistanceLF100(), 0, cur.getTimestamp(), last.getTimestamp());
                QNScaleData data = new QNScaleData();
                // The fallback lists LH, RH, LF, RF, T at 20 and then at 100, followed by weight:
                // 11 comma-separated values. Left comes before right here, the opposite of the
                // argument order above.
                String origin_resistances = object.has("origin_resistances") ? object.getString("origin_resistances") :
                        (cur.getResistanceLH20() + "," + cur.getResistanceRH20() + "," + cur.getResistanceLF20() + "," + cur.getResistanceRF20()
                                + "," + cur.getResistanceT20() + "," + cur.getResistanceLH100() + "," + cur.getResistanceRH100() + "," + cur.getResistanceLF100()
                                + "," + cur.getResistanceRF100() + "," + cur.getResistanceT100() + "," + cur.getWeight());
                data.setCur_origin_resistances(origin_resistances);
                data.convertData(qMDevice, scaleData, mUser);
                return data;
            } else { //四电极情况
                // Any non-null lHmac is rejected here, even an empty string, while the
                // eight-electrode branch treats an empty lHmac the same as a missing one.
                if (lHmac != null) {
                    Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // The hmac stature replaces the user's height only for the duration of init and is
                // put back right after. It is cast to int, so 170.6 becomes 170. When the hmac
                // carries bmi, that value overwrites the one init computed.
                if (height > 0) {// 临时使用hmac中的身高计算
                    double userHeight = bleuser.getHeight();
                    bleuser.setHeight((int) height);
                    scaleData.init(scaleDataMethod, bleuser, 0);
                    bleuser.setHeight((int) userHeight);
                    if (object.has("bmi")) {
                        scaleData.setBmi(object.optDouble("bmi"));
                    }
                } else {
                    scaleData.init(scaleDataMethod, bleuser, 0);
                }
                QNScaleData data = new QNScaleData();
                data.convertData(qMDevice, scaleData, mUser);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("QNBleApi-qnsdkX-2.27.0", "culateScaleDataByHmac出错" + e);
        }

        return null;
    }

    /**
     * 应用ota升级包到设备
     *
     * @param data     升级包数据
     * @param callback 结果回调
     */
    public void applyOta(byte[] data, QNResultCallback callback) {
        // OTA requires both a current user and a connected device, and only VA scales accept the
        // package.
        if (currentUser == null) {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支2");
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (connectedDevice == null) {
            Logger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支2");
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        Logger.error("QNBleApi-qnsdkX-2.27.0", "调用applyData 分支1");
        boolean result = false;
        if (connectedDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        if (result) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }

    }

}
