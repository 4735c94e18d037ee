/*
 * Gathers the fixed identifiers used across the height-scale code: Bluetooth GATT service and
 * characteristic UUIDs for two device families plus a compat service, two device name strings,
 * paired ACTION_ and EXTRA_ string keys, and a log tag. As interface fields they are implicitly
 * public static final, so any class can reference them without an instance.
 */
package com.dravanex.heightscale.constant;

import java.util.UUID;

public interface HeightScaleConstant {

    /**
     * Each UUID follows the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb, so only
     * the 16-bit first group differs; this set uses abf0, abf1 and abf2.
     */
    UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");

    /**
     * UUID.fromString parses hex case-insensitively, so these upper-case strings still equal the
     * lower-case forms of the same UUIDs.
     */
    UUID UUID_CP30A_HEIGHT_SCALE_SERVICES = UUID.fromString("000078B2-0000-1000-8000-00805f9b34fb");
    UUID UUID_CP30A_HEIGHT_SCALE_READ = UUID.fromString("00008A82-0000-1000-8000-00805f9b34fb");
    UUID UUID_CP30A_HEIGHT_SCALE_WRITE = UUID.fromString("00008A83-0000-1000-8000-00805f9b34fb");

    /**
     * Only a service UUID is declared for the compat set, with no read or write characteristic
     * beside it.
     */
    UUID UUID_HEIGHT_SCALE_COMPAT_SERVICES = UUID.fromString("0000abff-0000-1000-8000-00805f9b34fb");

    /**
     * HEIGHT_SCALE_NAME is a prefix of HEIGHT_SCALE_NAME_TWO, so a startsWith check against the
     * shorter name also matches the longer one.
     */
    String HEIGHT_SCALE_NAME = "QN-HS";

    String HEIGHT_SCALE_NAME_TWO = "QN-HS2";

    /**
     * Each ACTION_ and EXTRA_ value is its constant name prefixed by the package;
     * EXTRA_GET_WIFI_SSID and EXTRA_WIFI_SSID are distinct keys despite similar names.
     */
    String ACTION_REAL_TIME_HEIGHT = "com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT";

    String EXTRA_REAL_TIME_HEIGHT = "com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT";

    String ACTION_MEASURE_HEIGHT_FAIL = "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL";

    String EXTRA_HEIGHT = "com.dravanex.heightscale.EXTRA_HEIGHT";

    String EXTRA_HEIGHT_MODE = "com.dravanex.heightscale.EXTRA_HEIGHT_MODE";

    String ACTION_HEIGHT_RESULT = "com.dravanex.heightscale.ACTION_HEIGHT_RESULT";

    String EXTRA_HEIGHT_RESULT = "com.dravanex.heightscale.EXTRA_HEIGHT_RESULT";

    String EXTRA_MODE_STATUS = "com.dravanex.heightscale.EXTRA_MODE_STATUS";

    String ACTION_GET_BARCODE = "com.dravanex.heightscale.ACTION_GET_BARCODE";

    String EXTRA_GET_BARCODE = "com.dravanex.heightscale.EXTRA_GET_BARCODE";

    String ACTION_BARCODE_FAIL = "com.dravanex.heightscale.ACTION_BARCODE_FAIL";

    String ACTION_COMPAT_CONFIG_RESULT = "com.dravanex.heightscale.ACTION_COMPAT_CONFIG_RESULT";

    String EXTRA_COMPAT_CONFIG_RESULT = "com.dravanex.heightscale.EXTRA_COMPAT_CONFIG_RESULT";

    String ACTION_BARCODE_GUN_STATE = "com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE";

    String EXTRA_BARCODE_GUN_STATE = "com.dravanex.heightscale.EXTRA_BARCODE_GUN_STATE";

    String ACTION_GET_HEIGHT_DEVICE_INFO = "com.dravanex.heightscale.ACTION_GET_HEIGHT_DEVICE_INFO";

    String EXTRA_HEIGHT_DEVICE_INFO = "com.dravanex.heightscale.EXTRA_HEIGHT_DEVICE_INFO";

    String ACTION_RESET_FACTORY = "com.dravanex.heightscale.ACTION_RESET_FACTORY";

    String EXTRA_RESET_FACTORY = "com.dravanex.heightscale.EXTRA_RESET_FACTORY";

    String ACTION_GET_WIFI_SSID = "com.dravanex.heightscale.ACTION_GET_WIFI_SSID";

    String EXTRA_WIFI_SSID = "com.dravanex.heightscale.EXTRA_WIFI_SSID";

    String EXTRA_GET_WIFI_SSID = "com.dravanex.heightscale.EXTRA_GET_WIFI_SSID";

    String ACTION_CLEAR_WIFI_CONFIG = "com.dravanex.heightscale.ACTION_CLEAR_WIFI_CONFIG";

    String EXTRA_CLEAR_WIFI_CONFIG = "com.dravanex.heightscale.EXTRA_CLEAR_WIFI_CONFIG";

    String ACTION_FETCH_WIFI_INFO = "com.dravanex.heightscale.ACTION_FETCH_WIFI_INFO";

    String EXTRA_FETCH_WIFI_INFO = "com.dravanex.heightscale.EXTRA_FETCH_WIFI_INFO";

    String ACTION_SCAN_WIFI_FINISH = "com.dravanex.heightscale.ACTION_SCAN_WIFI_FINISH";

    String EXTRA_SCAN_WIFI_FINISH = "com.dravanex.heightscale.EXTRA_SCAN_WIFI_FINISH";

    String HEIGHT_TAG = "HeightScale";

}
