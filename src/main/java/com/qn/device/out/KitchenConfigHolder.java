/*
 * Eagerly created singleton that stores and returns the config by reference, not copied. All
 * readers therefore share the object last set, and must handle null before the first set.
 */
package com.qn.device.out;

/**
 * Holds the kitchen-scale settings for the whole process; null until the app sets them.
 */
public class KitchenConfigHolder {
    private static final KitchenConfigHolder INSTANCE = new KitchenConfigHolder();
    private QNBleKitchenConfig config;

    public static KitchenConfigHolder getInstance() {
        return INSTANCE;
    }

    public QNBleKitchenConfig getConfig() {
        return config;
    }

    public void setConfig(QNBleKitchenConfig config) {
        this.config = config;
    }
}
