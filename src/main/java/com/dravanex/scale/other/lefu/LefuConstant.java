/*
 * Holds only the UUIDs, as constants. They follow the Bluetooth base UUID pattern, so the service
 * and both characteristics are the short ids fff0, fff1 and fff2.
 */
package com.dravanex.scale.other.lefu;

import java.util.UUID;

/**
 * The Lefu scale's data service: the scale notifies its frames on one characteristic and takes
 * the config frame on the other (see LefuBleManager).
 */
public class LefuConstant {
    public static final UUID UUID_LEFU_HEALTH_SCALE_SERVICES = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_LEFU_HEALTH_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_LEFU_HEALTH_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
