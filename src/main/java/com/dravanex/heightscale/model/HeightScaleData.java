/*
 * Holds one measurement result from a height and body-fat scale: the packet type, the measure
 * mode, the completion time, weight, height, heart rate, left-side weight and two resistances at
 * 50 kHz and 500 kHz. Each value is stored through a plain setter with no range or null check.
 * Fields that are never set keep Java defaults, so numbers read back as 0 and the two enum fields
 * read back as null. The only behaviour beyond the getters and setters is toString, which renders
 * the whole object as JSON-like text for display.
 */
package com.dravanex.heightscale.model;

import com.dravanex.heightscale.constant.HeightMeasureModeType;
import com.dravanex.heightscale.constant.HeightScaleDataType;

/**
 * 身高体脂秤测量数据类
 * 用来接收身高秤测量时候的数据
 */
public class HeightScaleData {

    /**
     * 数据包类型
     */
    private HeightScaleDataType dataType;
    /**
     * 测量模式类型
     */
    private HeightMeasureModeType measureModeType;
    /**
     * 测量完成的时间
     */
    private long measureTime;
    /**
     * 体重
     */
    private double weight;
    /**
     * 身高
     */
    private double height;
    /**
     * 心率
     */
    private int heartRate;
    /**
     * 左侧体重
     */
    private double leftWeight;
    /**
     * 50KHz电阻
     */
    private double resistance50;
    /**
     * 500KHz电阻
     */
    private double resistance500;

    /**
     * May be null when the result was built without a packet type; callers switching on it must
     * handle that case.
     */
    public HeightScaleDataType getDataType() {
        return dataType;
    }

    public void setDataType(HeightScaleDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Null until set; the enum offers only the height-weight mode and the height-plus-body-fat
     * mode.
     */
    public HeightMeasureModeType getMeasureModeType() {
        return measureModeType;
    }

    public void setMeasureModeType(HeightMeasureModeType measureModeType) {
        this.measureModeType = measureModeType;
    }

    public long getMeasureTime() {
        return measureTime;
    }

    /**
     * The value is kept exactly as given; nothing here fixes a unit or epoch.
     */
    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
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

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getLeftWeight() {
        return leftWeight;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    public double getResistance50() {
        return resistance50;
    }

    public void setResistance50(double resistance50) {
        this.resistance50 = resistance50;
    }

    public double getResistance500() {
        return resistance500;
    }

    public void setResistance500(double resistance500) {
        this.resistance500 = resistance500;
    }

    @Override
    public String toString() {
        // Built by string concatenation with the outer key "HeightScaleData". Enum fields are
        // wrapped in quotes, so an unset enum prints as "null" inside quotes. Numbers print
        // unquoted in Java's default format, e.g. weight 65.5 and heartRate 0 give "weight":65.5
        // and "heartRate":0.
        return "{" +
                "\"HeightScaleData\": {" +
                "\"dataType\": \"" + dataType + '\"' +
                ", \"measureModeType\": \"" + measureModeType + '\"' +
                ", \"measureTime\":" + measureTime +
                ", \"weight\":" + weight +
                ", \"height\":" + height +
                ", \"heartRate\":" + heartRate +
                ", \"leftWeight\":" + leftWeight +
                ", \"resistance50\":" + resistance50 +
                ", \"resistance500\":" + resistance500 +
                '}' +
                '}';
    }
}
