/*
 * Extends QNScaleDataListener, so it has both readSnComplete and wspReadSnComplete. Its boolean
 * callbacks report success or failure with no error code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * A data listener for Wi-Fi (WSP) scales: user registration, location sync, SN and factory reset.
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);

    void wspLocationSyncStatus(QNBleDevice device, boolean isSuccess);

    void wspReadSnComplete(QNBleDevice device, String sn);

    void wspRestoreFactorySettings(QNBleDevice device, boolean isSuccess);
}
