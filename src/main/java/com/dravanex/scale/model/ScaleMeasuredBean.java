/*
 * Holds one scale reading (measured data, the user it belongs to, protocol and version numbers,
 * height-mode status and a bar code) and turns it into finished body metrics. generate either
 * takes a height-machine shortcut that only sets BMI, or runs an impedance adjustment chosen by
 * electrode type and protocol. After the adjustment it deducts clothes weight, initializes the
 * metrics, then adds a heart index and BMI. Adjustment goes through a caller-supplied
 * ResistanceAdjust or the one held by ResistanceAdjustManager, and either may return a different
 * bean. User and data must be set before generate, and the bean also travels through Android
 * Parcels.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.utils.QNBleLogger;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.math.BigDecimal;

/**
 * 测量数据bean
 */


public class ScaleMeasuredBean implements Parcelable {
    /**
     * Raw reading; generate writes BMI, height mode and the clothes-adjusted weight back into this
     * object or into the adjusted bean's data.
     */
    private BleScaleData data;
    private BleUser user;
    // 条形码
    public String barCode;
    private SimpleScaleUserInfo simpleScaleUserInfo;
    /**
     * Package-private and not read by generate; it is only exposed, printed and parceled.
     */
    HeightModeStatus heightModeStatus;
    // 当前体脂称的协议类型
    private int scaleProtocolType;
    // 当前体脂称对应的设备版本类型
    private int bleScaleVersion;

    public ScaleMeasuredBean() {
    }

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    public SimpleScaleUserInfo getSimpleScaleUserInfo() {
        return simpleScaleUserInfo;
    }

    public void setSimpleScaleUserInfo(SimpleScaleUserInfo simpleScaleUserInfo) {
        this.simpleScaleUserInfo = simpleScaleUserInfo;
    }

    public int getBleScaleVersion() {
        return bleScaleVersion;
    }

    public void setBleScaleVersion(int bleScaleVersion) {
        this.bleScaleVersion = bleScaleVersion;
    }

    public HeightModeStatus getHeightModeStatus() {
        return heightModeStatus;
    }

    public void setHeightModeStatus(HeightModeStatus heightModeStatus) {
        this.heightModeStatus = heightModeStatus;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * 生成测量结果数据
     */
    public ScaleMeasuredBean generate() {
        return generate(false);
    }

    /**
     * isDual is a boxed Boolean that is unboxed only on the eight-electrode path when the
     * single-BLE check fails, so only that path needs it non-null.
     */
    public ScaleMeasuredBean generate(Boolean isDual) {
        return generate(isDual, null);
    }

    /**
     * @param isDual 是否为双模
     * @param adjust 用户自定义阻抗处理或体重处理
     */
    public ScaleMeasuredBean generate(Boolean isDual, ResistanceAdjust adjust) {
        // The bean to return, which is this object or whatever an adjuster hands back.
        ScaleMeasuredBean bean;
        if (user == null) {
            QNBleLogger.e("生成测量数据时，没有设置用户信息");
            return null;
        }
        QNBleLogger.innerD("生成测量数据时对应的用户 生日" + user.getBirthday());
        QNBleLogger.innerD("生成测量数据时对应的用户 身高" + user.getHeight());
        QNBleLogger.innerD("生成测量数据时对应的用户 性别" + user.getGender());

        BleScaleData data = getData();
        //用于承载原始测量bean中的bar码，以在生成新的bean后补充回去
        String barCode = this.barCode;
        double height = data.getHeight();
        // Sign of the measured height, reused below to choose between height-based and plain
        // metric initialization and to decide whether BMI is recomputed.
        int heightCompare = height > 0 ? 1 : (height == 0 ? 0 : -1);
        // Height-machine mode only fills BMI from the raw weight, with no impedance adjustment or
        // clothes deduction. An impedance above zero moves the mode to 2.
        if (heightCompare > 0 && data.getHeightMode() == 1) {
            // 身高一体机模式
            QNBleLogger.innerD("身高一体机模式");
            double bmi = calcBmi(height, data.getWeight());
            data.setBmi(bmi);
            if (data.getResistance50() > 0) {
                data.setHeightMode(2);
            }
            bean = this;
        } else {

            // 设置算法
            int method = data.getMethod();

            QNBleLogger.d("算法: " + method);

            // 如果数据为8电极数据，处理阻抗
            if (this.data.isEightData()) {
                // True for method 7 on protocol 0 or 2.
                if (isBleElectrodesMeasure()) { //单蓝牙八电极
                    bean = fixBleEightElectrodesData(this);
                    QNBleLogger.innerD("单蓝牙八电极阻抗调整");
                } else if (isDual) {//双模的八电极
                    bean = fixWspEightElectrodesData(this);
                    QNBleLogger.innerD("双模八电极阻抗调整");
                } else {
                    //匪夷所思八电极
                    bean = this;
                }
            } else {
                QNBleLogger.innerD("普通阻抗调整");
                if (adjust != null) {
                    QNBleLogger.innerD("用户自定义此次电阻调整的处理方式");
                    bean = adjust.adjustResistance(this);
                } else {
                    bean = fixData(this);
                }
            }

            // 计算指标
            BleScaleData body = bean.getData();
            BleUser user = bean.getUser();

            // Example: weight 60 and clothes 1 give 59; clothes 40 exceed half of 60, so the
            // weight becomes 30.
            double subBodyWeightKg = body.getWeight() - user.getClothesWeight();
            // 衣物重量不超过体重的一半
            if (user.getClothesWeight() > (body.getWeight() / 2)) {
                subBodyWeightKg = body.getWeight() / 2;
                QNBleLogger.innerD("generate--生成测量数据时的衣物重量大于体重的一半");
            }

            // 扣除衣物重量
            body.setWeight(subBodyWeightKg);

            // Single-BLE eight-electrode readings skip both init calls, so only the heart index
            // and BMI below are computed for them here.
            if (!isBleElectrodesMeasure()) {//如果非单蓝牙八电极
                // 根据身高进行
                if (heightCompare > 0) {
                    QNBleLogger.innerD("身高>0 计算指标");
                    // height comes from the data read before adjustment, not from the adjusted
                    // bean.
                    body.initHeightScale(method, user, height);
                } else {
                    QNBleLogger.innerD("身高=0 计算指标");
                    body.init(method, user, bean.getScaleProtocolType());
                }
            }
            int heartRate = body.getHeartRate();
            if (heartRate > 0) {
                QNBleLogger.innerD("心率>0 计算指标");
                // The heart index uses the user's stored height and the weight after the clothes
                // deduction.
                int heartIndex = body.calcHeartIndex(user.getHeight(),
                        user.calcAge(),
                        user.getGender(),
                        body.getWeight(),
                        body.getHeartRate());
                body.setHeartIndex(heartIndex);
            }
            if (heightCompare > 0) {
                QNBleLogger.innerD("身高>0 计算bmi (这里是公用的逻辑，不做修改，SDK或APP在调用此方法计算身高秤存储数据指标时，按【身高秤BMI计算公式统一方案】的结论自行重设旧bmi)");
                // BMI here uses the deducted weight, unlike the height-machine branch, which uses
                // the raw weight.
                double bmi = calcBmi(height, body.getWeight());
                body.setBmi(bmi);

                if (body.getResistance50() > 0) {
                    body.setHeightMode(2);
                }
            }
        }

        // An empty or null saved bar code leaves the result's own value untouched.
        if(!TextUtils.isEmpty(barCode)){
            bean.barCode = barCode;
        }

        QNBleLogger.innerD("generate 最终得到 "+bean);

        return bean;
    }

    //bmi计算公式
    private double calcBmi(double height, double weight) {
        // Height is in centimetres. Example: 170 and 65 give 65 / 2.89 = 22.49…, which rounds
        // half-up to 22.5.
        double heightM = height / 100;
        // String.valueOf makes BigDecimal round the printed decimal form rather than the exact
        // binary double.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(weight / Math.pow(heightM, 2)));
        return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private ScaleMeasuredBean fixData(ScaleMeasuredBean bean) {
        QNBleLogger.innerD("调整之前:" + bean);
        // With no global adapter registered, the bean is returned unchanged.
        ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjust != null) {
            QNBleLogger.innerD("真正进行了调整");
            bean = adjust.adjustResistance(bean);
        }
        QNBleLogger.innerD("调整之后:" + bean);
        return bean;
    }

    /**
     * 为单蓝牙八电极修正电阻数据
     *
     * @param bean
     */
    private ScaleMeasuredBean fixBleEightElectrodesData(ScaleMeasuredBean bean) {
        QNBleLogger.innerD("单蓝牙八电极调整之前:" + bean);
        ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjust != null && bean.isBleElectrodesMeasure()) {
            // The true flag marks the single-BLE case, and the user passed is this object's user
            // field.
            bean = adjust.eightElectrodesAdjustResistance(bean, true, user);
        }
        QNBleLogger.innerD("单蓝牙八电极调整之后:" + bean);
        return bean;
    }

    /**
     * 为双模八电极修正电阻数据
     *
     * @param bean
     */
    private ScaleMeasuredBean fixWspEightElectrodesData(ScaleMeasuredBean bean) {
        QNBleLogger.innerD("双模八电极调整之前:" + bean);
        ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjust != null && bean.data.isEightData()) {
            // The false flag marks the dual-mode case.
            bean = adjust.eightElectrodesAdjustResistance(bean, false, user);
        }
        QNBleLogger.innerD("双模八电极调整之后:" + bean);
        return bean;
    }

    /**
     * 是否是单蓝牙数据并且为八电极数据
     */
    public boolean isBleElectrodesMeasure() {
        // Protocol 0 or 2 with method 7. It reads data without a null check, so data must be set.
        return (this.scaleProtocolType == 0 || this.scaleProtocolType == 2)
                && this.data.getMethod() == 7;
    }

    /**
     * 是否是双模并且为八电极数据
     */
    public boolean isDoubleElectrodesMeasure() {
        // Same method test as above, but for protocol 1.
        return (this.scaleProtocolType == 1)
                && this.data.getMethod() == 7;
    }

    @Override
    public String toString() {
        return "{" +
                "\"ScaleMeasuredBean\": " +
                "{" +
                "\"data\":" + data +
                ", \"user\":" + user +
                ", \"barCode\":" + barCode +
                ", \"simpleScaleUserInfo\":" + simpleScaleUserInfo +
                ", \"scaleProtocolType\":" + scaleProtocolType +
                ", \"bleScaleVersion\":" + bleScaleVersion +
                ", \"heightModeStatus\":" + heightModeStatus +
                '}' +
                '}';
    }


    /* ----------------------------以下序列化相关----------------------------*/

    protected ScaleMeasuredBean(Parcel in) {
        // The read order must match writeToParcel exactly, with the bar code last.
        data = in.readParcelable(BleScaleData.class.getClassLoader());
        user = in.readParcelable(BleUser.class.getClassLoader());
        simpleScaleUserInfo = in.readParcelable(SimpleScaleUserInfo.class.getClassLoader());
        scaleProtocolType = in.readInt();
        bleScaleVersion = in.readInt();
        heightModeStatus = in.readParcelable(HeightModeStatus.class.getClassLoader());
        barCode = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(simpleScaleUserInfo, flags);
        dest.writeInt(scaleProtocolType);
        dest.writeInt(bleScaleVersion);
        dest.writeParcelable(heightModeStatus, flags);
        dest.writeString(barCode);
    }

    /**
     * Android uses this to rebuild beans and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

}
