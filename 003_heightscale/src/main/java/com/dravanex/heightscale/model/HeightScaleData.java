package com.dravanex.heightscale.model;

import com.dravanex.heightscale.constant.HeightScaleDataType;

/**
 * 用来接收身高秤测量时候的数据
 */
public class HeightScaleData {
    /**
     * Kind of reading; unset fields keep the Java defaults of 0 and null, so a 0 may simply mean
     * the field was never set.
     */
    private HeightScaleDataType dataType;

    /* 测量的时间戳 */
    private long measureTime;

    /* 体重数据 */
    private double weight;

    /* 身高数据 */
    private double height;

    /* 心率数据 */
    private int heartRate;

    /* 左侧体重数据 */
    private double leftWeight;

    /* 50阻抗数据 */
    private double resistance50;

    /* 500阻抗数据 */
    private double resistance500;

    public HeightScaleDataType getDataType() {
        return dataType;
    }

    public void setDataType(HeightScaleDataType dataType) {
        this.dataType = dataType;
    }

    public long getMeasureTime() {
        return measureTime;
    }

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
        // Hand-built JSON-like text: dataType is quoted and the numbers are not. A null dataType
        // prints as the quoted word null.
        return "{" + "\"HeightScaleData\": " + "{" + "\"dataType\": " + "\"" +
                dataType + '\"' + ", \"measureTime\":" +
                measureTime + ", \"weight\":" + weight + ", \"height\":" + height + ", \"heartRate\":" +
                heartRate + ", \"leftWeight\":" + leftWeight + ", \"resistance50\":" +
                resistance50 + ", \"resistance500\":" + resistance500 + '}' + '}';
    }
}
