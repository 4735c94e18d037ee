/*
 * Decoder contract for height scales: setUser is the only abstract method, and each optional
 * feature pairs an isSupport check returning false by default with action methods that do nothing,
 * so implementors override both together.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;
import com.dravanex.heightscale.model.HeightDeviceInfo;
import com.dravanex.scale.model.BleUser;

public interface  HeightScaleDecoder extends HeightScaleWifiDecoder {

    /**
     * set user
     *
     * @param user user
     */
    void setUser(BleUser user);

    default boolean isSupportDeviceInfoRead() {
        return false;
    }

    default void readDeviceInfo(){}

    default boolean isSupportInitFac() {
        return false;
    }

    default void resetFactory(){}

    default boolean isSupportWifiCtrl() {
        return false;
    }

    default void fetchWifiConfig(){}

    default void clearWifiConfig(){}

    default boolean isSupportDeviceScanWifi() {
        return false;
    }

    default void startScanWifi(){}

    /**
     * No-op by default, and it has no matching isSupport check.
     */
    default void setHeightScaleConfig(HeightDeviceInfo heightDeviceInfo) {}
}
