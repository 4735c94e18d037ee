/*
 * Maps unit codes between the Bluetooth scale form and the broadcast scale form. Each method takes
 * an optional st-support flag that counts as false when omitted.
 */
package com.dravanex.scale.decoder.utils;

/**
 * 单位转换工具
 */

public class UnitTransform {
    private UnitTransform() {

    }

    /**
     * 蓝牙秤单位转广播秤单位
     *
     * @param bleUnit           蓝牙秤单位
     * @param supportStUnitFlag 是否支持st单位
     * @return 广播秤单位
     */
    public static int bleToBroadcast(int bleUnit, boolean... supportStUnitFlag) {
        // For example, 8 gives 0 with the flag true and 2 without it; any code other than 2, 4 or
        // 8 gives 1.
        switch (bleUnit) {
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                if (supportStUnitFlag.length > 0 ? supportStUnitFlag[0] : false) {
                    return 0;
                } else {
                    return 2;

                }
        }
        return 1;
    }

    /**
     * 广播秤单位转蓝牙秤单位
     *
     * @param broadcastUnit     广播秤单位
     * @param supportStUnitFlag 是否支持st单位
     * @return 蓝牙秤单位
     */
    public static int broadcastToBle(int broadcastUnit, boolean... supportStUnitFlag) {
        // Reverses bleToBroadcast for the listed codes, so 8 with the flag round-trips through 0,
        // while without the flag 0 comes back as 2; any unlisted code gives 1.
        switch (broadcastUnit) {
            case 0:
                if (supportStUnitFlag.length > 0 ? supportStUnitFlag[0] : false) {
                    return 8;
                } else {
                    return 2;
                }
            case 2:
                return 2;
            case 3:
                return 4;
            default:
                return 1;
        }
    }
}
