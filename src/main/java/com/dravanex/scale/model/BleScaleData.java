/*
 * Carries one weighing from the scale to the app and fills in the body-composition values. Callers
 * set weight and impedances through setters, then call one of the init or calc entry points. All
 * of these pass height, age, gender and an impedance to the private calc, which derives BMI, body
 * fat, fat-free mass, BMR, water, muscle and protein in that order. Each step uses the previous
 * step's rounded value. The object is Parcelable so it can cross component boundaries, and
 * Cloneable for shallow copies.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One measurement: what the scale sent (weight, impedances, heart rate, height) and the body
 * composition computed from it with plain published formulas:
 * <ul>
 * <li>BMI = weight / height(m)^2;</li>
 * <li>body fat % = 1.2 BMI + 0.23 age - 10.8 sex - 5.4 (Deurenberg 1991; sex 1 male, 0 female);</li>
 * <li>fat-free mass = weight - fat mass; BMR = 370 + 21.6 fat-free mass (Katch-McArdle);</li>
 * <li>with an impedance R at 50 kHz and height H in cm: total body water = 1.203 + 0.449 H^2/R +
 * 0.176 W for men, 3.747 + 0.450 H^2/R + 0.113 W for women (Sun 2003), otherwise 73.2 % of the
 * fat-free mass; skeletal muscle = 0.401 H^2/R + 3.825 sex - 0.071 age + 5.102 (Janssen 2000);</li>
 * <li>protein % = dry fat-free mass (fat-free mass - body water) / weight;</li>
 * <li>cardiac index = heart rate x 70 mL / body surface area (Du Bois).</li>
 * </ul>
 * Values the scale computes itself (WSP scales) are set directly.
 */
public class BleScaleData implements Parcelable, Cloneable {
    /**
     * App id the SDK was initialised with.
     */
    public static String NOW_APP_ID;
    private static boolean adjustProtein;

    private double weight;  // kg
    private double height;  // cm, measured by a height scale; 0 otherwise
    private int heightMode;  // 1 height and weight, 2 with body fat
    private int method;  // algorithm; 7 = eight electrodes
    private String mac;
    private Date measureTime;
    private int resistance50;  // impedance at 50 kHz, ohm
    private int resistance500;  // impedance at 500 kHz, ohm
    private int trueResistance50;
    private int trueResistance500;
    /**
     * Segment impedances set by calcSpecialtyBodyDataFit or the setters. Only the 20 kHz values
     * feed calc, through the combined value built there.
     */
    private double resistanceLF20;
    private double resistanceLF100;
    private double resistanceRF20;
    private double resistanceRF100;
    private double resistanceLH20;
    private double resistanceLH100;
    private double resistanceRH20;
    private double resistanceRH100;
    private double resistanceT20;
    private double resistanceT100;
    private double bmi;
    private double bodyfat;  // %
    private double subfat;  // %
    private int visfat;
    private double water;  // %
    private int bmr;  // kcal
    private double muscle;  // skeletal muscle, % of weight
    private double muscleMass;  // skeletal muscle, kg
    private double bone;  // kg
    private double protein;  // % of weight
    private double lbm;  // fat-free mass, kg
    private int bodyAge;
    private int bodyShape;
    private double score;
    private int heartRate;  // beats per minute
    private double heartIndex;  // cardiac index, L/min/m2
    private boolean pregnantWoman;
    private double leftWeight;  // kg on the left half of a dual scale

    public BleScaleData() {
    }

    /**
     * Whether the protein value is adjusted for the user; off in this build.
     */
    public static boolean getAdjustProtein() {
        return adjustProtein;
    }

    /**
     * Computes the body composition from the weight and the 50 kHz impedance for this user.
     *
     * @param method       algorithm, kept with the data
     * @param user         height, age and gender
     * @param protocolType scale protocol (0 Bluetooth, 1 dual mode, 2 other), not used by the formulas
     */
    public void init(int method, BleUser user, int protocolType) {
        // method is stored first. calc then reads weight and resistance50 from the fields, so both
        // must be set before this call, and a resistance50 of 0 takes the weight-only path.
        this.method = method;
        calc(user.getHeight(), user.calcAge(), user.getGender(), resistance50);
    }

    /**
     * As {@link #init}, with the height the scale measured instead of the user's.
     */
    public void initHeightScale(int method, BleUser user, double height) {
        // The height argument (cm) feeds only this calculation; it is not written to the height
        // field.
        this.method = method;
        calc(height, user.calcAge(), user.getGender(), resistance50);
    }

    /**
     * Body composition from the weight alone (no impedance).
     *
     * @param area        8 Asia, 1 elsewhere; the formulas are the same
     * @param athleteType 1 athlete; the formulas are the same
     */
    public void initWithSecAthlete(int area, int height, int age, int gender, int athleteType, boolean adjustProtein) {
        // Resistance 0 forces the weight-only path: water becomes 73.2 % of fat-free mass, and the
        // muscle fields keep their earlier values. area, athleteType and adjustProtein do not
        // enter the calculation.
        calc(height, age, gender, 0);
    }

    /**
     * Recomputes the body composition for this user from the data the scale sent.
     */
    public void calcSpecialtyBodyData(BleUser user) {
        // Leaves method as it is. Call it again after changing weight or resistance50 to refresh
        // the derived values.
        calc(user.getHeight(), user.calcAge(), user.getGender(), resistance50);
    }

    /**
     * Body composition of an eight-electrode measurement: the whole-body impedance is one arm,
     * the trunk and one leg at 20 kHz, both sides averaged. The last measurement's values are
     * not used.
     */
    public void calcSpecialtyBodyDataFit(int isV2, int height, int gender, int age, double weight,
                                         double rh20, double lh20, double t20, double rf20, double lf20,
                                         double rh100, double lh100, double t100, double rf100, double lf100,
                                         double lastWeight, double lastRh20, double lastLh20, double lastT20,
                                         double lastRf20, double lastLf20, double lastRh100, double lastLh100,
                                         double lastT100, double lastRf100, double lastLf100, int flag,
                                         long timestamp, long lastTimestamp) {
        // The weight argument is stored first because calc reads the field, not this argument.
        this.weight = weight;
        resistanceRH20 = rh20;
        resistanceLH20 = lh20;
        resistanceT20 = t20;
        resistanceRF20 = rf20;
        resistanceLF20 = lf20;
        resistanceRH100 = rh100;
        resistanceLH100 = lh100;
        resistanceT100 = t100;
        resistanceRF100 = rf100;
        resistanceLF100 = lf100;
        // Example: hands 300 and 310, trunk 25 and feet 250 and 260 give 305 + 25 + 255 = 585 ohm,
        // rounded to the nearest int. The 100 kHz values and every last... argument are only
        // stored or ignored.
        calc(height, age, gender, (int) Math.round((rh20 + lh20) / 2 + t20 + (rf20 + lf20) / 2));
    }

    /**
     * The resistance carried in a data string, or 0 when it is not a valid one. Resistances are
     * carried as they are in this build.
     */
    public int calcCalibrationPublicResistance(double weight, int resistance) {
        // A non-positive weight or resistance yields 0; otherwise the resistance passes through
        // unchanged, so (70, 500) gives 500.
        return weight > 0 && resistance > 0 ? resistance : 0;
    }

    /**
     * The resistance behind a carried one; carried as it is in this build.
     */
    public double calcDecryptPublicResistance(double weight, int resistance) {
        // The weight does not enter the result, so 500 gives 500.0.
        return resistance;
    }

    /**
     * Cardiac index (heart rate x 70 mL stroke volume / Du Bois body surface area), rounded.
     */
    public int calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // Returns 0 when height or weight is not positive, because the surface area would be 0.
        // Age and gender do not enter the result.
        if (height <= 0 || weight <= 0) {
            return 0;
        }
        // Du Bois with kg and cm: 70 kg and 175 cm give about 1.85 m². At 70 bpm that is 4.9 /
        // 1.85 ≈ 2.65, returned as 3 because the result is an int.
        double bsa = 0.007184 * Math.pow(weight, 0.425) * Math.pow(height, 0.725);
        return (int) Math.round(heartRate * 0.07 / bsa);
    }

    /**
     * Eight-electrode data: algorithm 7.
     */
    public boolean isEightData() {
        return method == 7;
    }

    private void calc(double height, int age, int gender, int resistance) {
        // Nothing is computed without a positive height and weight. Every derived field then keeps
        // its previous value, which is 0 on a new object.
        if (height <= 0 || weight <= 0) {
            return;
        }
        // gender 0 maps to sex 1, the male case of the formulas; any other gender counts as
        // female.
        int sex = gender == 0 ? 1 : 0;
        // Height is converted from cm to m. For 70 kg and 175 cm, 70 / 1.75² = 22.857, which
        // rounds to 22.9.
        bmi = round(weight / Math.pow(height / 100, 2));
        // The rounded BMI feeds the formula, and the result is clamped to 5..75 %. For age 30,
        // male: 1.2 × 22.9 + 6.9 − 10.8 − 5.4 = 18.18, giving 18.2.
        bodyfat = round(Math.min(75, Math.max(5, 1.2 * bmi + 0.23 * age - 10.8 * sex - 5.4)));
        // Uses the rounded body fat: 70 × (1 − 0.182) = 57.26, giving 57.3 kg of fat-free mass.
        lbm = round(weight * (1 - bodyfat / 100));
        // 370 + 21.6 × 57.3 = 1607.68, which rounds to 1608 kcal. The int cast comes after
        // Math.round, so nothing is truncated.
        bmr = (int) Math.round(370 + 21.6 * lbm);
        // Without impedance, water is a fixed share of fat-free mass: 57.3 × 0.732 = 41.94 kg.
        double waterKg = lbm * 0.732;
        if (resistance > 0) {
            // H²/R with H in cm: 175² / 500 = 61.25.
            double index = height * height / resistance;
            // The equations depend on sex. For the male example, 1.203 + 0.449 × 61.25 + 0.176 ×
            // 70 = 41.02 kg, which replaces the default.
            waterKg = sex == 1 ? 1.203 + 0.449 * index + 0.176 * weight : 3.747 + 0.450 * index + 0.113 * weight;
            // Skeletal muscle in kg: 24.56 + 3.825 − 2.13 + 5.102 = 31.36, giving 31.4, so muscle
            // is 31.4 / 70 = 44.9 %. Both fields are set only on this path, so a weight-only call
            // leaves them unchanged.
            muscleMass = round(0.401 * index + 3.825 * sex - 0.071 * age + 5.102);
            muscle = round(100 * muscleMass / weight);
        }
        // Water may not exceed fat-free mass, so the protein value below is never negative.
        waterKg = Math.min(waterKg, lbm);
        // Water as a percentage of weight: 41.02 / 70 gives 58.6 %, or 59.9 % on the weight-only
        // path.
        water = round(100 * waterKg / weight);
        // Fat-free mass minus water, per unit of weight: (57.3 − 41.02) / 70 gives 23.3 % with
        // impedance and 21.9 % without.
        protein = round(100 * (lbm - waterKg) / weight);
    }

    private static double round(double value) {
        // Going through String.valueOf rounds the printed decimal rather than the binary double.
        // So 0.15 becomes 0.2, whereas new BigDecimal(0.15) sits just below 0.15 and would give
        // 0.1.
        return new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public Object clone() {
        // Object.clone copies fields shallowly, so the copy shares mac and measureTime with the
        // original. The catch cannot trigger because the class implements Cloneable.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public void setPregnantWoman(boolean pregnantWoman) {
        this.pregnantWoman = pregnantWoman;
    }

    public double getLeftWeight() {
        return leftWeight;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    @Override
    public String toString() {
        return "BleScaleData{weight=" + weight + ", height=" + height + ", resistance50=" + resistance50
                + ", resistance500=" + resistance500 + ", bmi=" + bmi + ", bodyfat=" + bodyfat
                + ", heartRate=" + heartRate + ", method=" + method + ", measureTime=" + measureTime + '}';
    }

    /* ----------------------------以下序列化相关----------------------------*/

    protected BleScaleData(Parcel in) {
        // Reads match writeToParcel field for field. Adding a field to one side only misaligns
        // every later read.
        weight = in.readDouble();
        height = in.readDouble();
        heightMode = in.readInt();
        method = in.readInt();
        mac = in.readString();
        long time = in.readLong();
        // -1 stands for a null time, as written by writeToParcel.
        measureTime = time == -1 ? null : new Date(time);
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        resistanceLF20 = in.readDouble();
        resistanceLF100 = in.readDouble();
        resistanceRF20 = in.readDouble();
        resistanceRF100 = in.readDouble();
        resistanceLH20 = in.readDouble();
        resistanceLH100 = in.readDouble();
        resistanceRH20 = in.readDouble();
        resistanceRH100 = in.readDouble();
        resistanceT20 = in.readDouble();
        resistanceT100 = in.readDouble();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        subfat = in.readDouble();
        visfat = in.readInt();
        water = in.readDouble();
        bmr = in.readInt();
        muscle = in.readDouble();
        muscleMass = in.readDouble();
        bone = in.readDouble();
        protein = in.readDouble();
        lbm = in.readDouble();
        bodyAge = in.readInt();
        bodyShape = in.readInt();
        score = in.readDouble();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        // A boolean travels as one byte, and any nonzero value reads as true.
        pregnantWoman = in.readByte() != 0;
        leftWeight = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeDouble(height);
        dest.writeInt(heightMode);
        dest.writeInt(method);
        dest.writeString(mac);
        // A null time is written as -1 because writeLong cannot carry null.
        dest.writeLong(measureTime == null ? -1 : measureTime.getTime());
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        dest.writeDouble(resistanceLF20);
        dest.writeDouble(resistanceLF100);
        dest.writeDouble(resistanceRF20);
        dest.writeDouble(resistanceRF100);
        dest.writeDouble(resistanceLH20);
        dest.writeDouble(resistanceLH100);
        dest.writeDouble(resistanceRH20);
        dest.writeDouble(resistanceRH100);
        dest.writeDouble(resistanceT20);
        dest.writeDouble(resistanceT100);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeDouble(subfat);
        dest.writeInt(visfat);
        dest.writeDouble(water);
        dest.writeInt(bmr);
        dest.writeDouble(muscle);
        dest.writeDouble(muscleMass);
        dest.writeDouble(bone);
        dest.writeDouble(protein);
        dest.writeDouble(lbm);
        dest.writeInt(bodyAge);
        dest.writeInt(bodyShape);
        dest.writeDouble(score);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeByte((byte) (pregnantWoman ? 1 : 0));
        dest.writeDouble(leftWeight);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Android finds this public static field by name when unparcelling.
     */
    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
