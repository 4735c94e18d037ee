/*
 * Fixes the GATT services and characteristics that the Bluetooth scale code looks up. They fall
 * into groups: the main scale service, the older one, Device Information, Battery, and two further
 * services.
 */
package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * GATT services and characteristics of the ordinary Bluetooth scales. ffe0 is the scale service
 * (ffe1 notify, ffe2 write, ffe3 indicate, ffe4 Bluetooth-module write, ffe5 internal model);
 * older (Holtek) scales offer fff0 instead (fff1 notify, fff2 write).
 */
public class BleConst {
    /**
     * Each UUID is a 16-bit short form set into the Bluetooth base UUID. So ffe0 and
     * 0000ffe0-0000-1000-8000-00805f9b34fb name the same service.
     */
    public static final UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");

    /**
     * Used in place of the ffe0 group when the scale offers fff0. It has no indicate or module
     * characteristics, only notify and write.
     */
    public static final UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Device Information service, model number string.
     */
    public static final UUID UUID_IBT_NAME_SERVICES = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Model Number String characteristic of the Device Information service.
     */
    public static final UUID UUID_IBT_NAME_READ = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Battery service and Battery Level characteristic. QNDecoderImpl takes a value from
     * 2a19 as a percent and never passes it on to decodeData.
     */
    public static final UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_OTA_SERVICES = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_WRITE = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
}
