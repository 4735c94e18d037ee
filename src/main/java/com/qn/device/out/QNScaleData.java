/*
 * Wraps a BleScaleData and forwards every body-value getter to it, so the values are whatever that
 * object holds. convertData attaches the device and user as well, while
 * convertDataWithPhysiqueCalculation swaps only the values. The eight-electrode resistance string
 * is filled separately through its own setter.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * One measurement as the app receives it: the device, the user and the body values computed for
 * that user.
 */
public class QNScaleData {
    private QNBleDevice bleDevice;
    private QNUser user;
    /**
     * Starts as an empty BleScaleData so the getters can be called before any conversion.
     */
    private BleScaleData data = new BleScaleData();
    private String cur_origin_resistances;

    /**
     * Takes the values of a computed measurement.
     */
    public void convertData(QNBleDevice device, BleScaleData scaleData, QNUser user) {
        this.bleDevice = device;
        this.user = user;
        // The given object is stored as is, not copied, so later changes to it show through the
        // getters. scaleData must not be null, since every value getter dereferences it.
        this.data = scaleData;
    }

    /**
     * Takes the values estimated from weight alone (no device, no impedance).
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData scaleData) {
        // Device and user keep whatever they held before, which is null on a new object. Returning
        // this lets the call be chained after the constructor.
        this.data = scaleData;
        return this;
    }

    /**
     * The eight-electrode resistances the values were computed from: LH, RH, LF, RF, T at 20 kHz,
     * then at 100 kHz, then the weight, comma-separated.
     */
    public String getCur_origin_resistances() {
        // Null until setCur_origin_resistances is called, because neither conversion fills it. The
        // string carries 11 values: five at each frequency, then the weight.
        return cur_origin_resistances;
    }

    public void setCur_origin_resistances(String cur_origin_resistances) {
        this.cur_origin_resistances = cur_origin_resistances;
    }

    public QNBleDevice getBleDevice() {
        return bleDevice;
    }

    public QNUser getUser() {
        return user;
    }

    /**
     * Weight, kg
     */
    public double getWeight() {
        return data.getWeight();
    }

    /**
     * Height the scale measured, cm (0 when it measures none)
     */
    public double getHeight() {
        return data.getHeight();
    }

    /**
     * BMI
     */
    public double getBmi() {
        return data.getBmi();
    }

    /**
     * Body fat, %
     */
    public double getBodyfat() {
        return data.getBodyfat();
    }

    /**
     * Subcutaneous fat, %
     */
    public double getSubfat() {
        return data.getSubfat();
    }

    /**
     * Visceral fat level
     */
    public int getVisfat() {
        return data.getVisfat();
    }

    /**
     * Body water, %
     */
    public double getWater() {
        return data.getWater();
    }

    /**
     * Basal metabolic rate, kcal
     */
    public int getBmr() {
        return data.getBmr();
    }

    /**
     * Skeletal muscle, %
     */
    public double getMuscle() {
        return data.getMuscle();
    }

    /**
     * Skeletal muscle, kg
     */
    public double getMuscleMass() {
        return data.getMuscleMass();
    }

    /**
     * Bone mass, kg
     */
    public double getBone() {
        return data.getBone();
    }

    /**
     * Protein, %
     */
    public double getProtein() {
        return data.getProtein();
    }

    /**
     * Fat-free mass, kg
     */
    public double getLbm() {
        return data.getLbm();
    }

    /**
     * Body age
     */
    public int getBodyAge() {
        return data.getBodyAge();
    }

    /**
     * Heart rate, per minute
     */
    public int getHeartRate() {
        return data.getHeartRate();
    }

    /**
     * Cardiac index
     */
    public double getHeartIndex() {
        return data.getHeartIndex();
    }

    /**
     * Impedance at 50 kHz, ohm
     */
    public int getResistance50() {
        return data.getResistance50();
    }

    /**
     * Impedance at 500 kHz, ohm
     */
    public int getResistance500() {
        return data.getResistance500();
    }

    /**
     * When it was measured
     */
    public Date getMeasureTime() {
        return data.getMeasureTime();
    }

    @Override
    public String toString() {
        // Prints only the device's MAC, or null when no device is attached, followed by the
        // BleScaleData's own text.
        return "QNScaleData{device=" + (bleDevice == null ? null : bleDevice.getMac()) + ", data=" + data + '}';
    }
}
