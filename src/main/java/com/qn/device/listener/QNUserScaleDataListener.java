/*
 * Extends QNScaleDataListener, so an implementer must also supply all of its methods;
 * registerUserComplete hands back the registered QNUser.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * A data listener for user scales: told of each user the scale registers.
 */
public interface QNUserScaleDataListener extends QNScaleDataListener {
    void registerUserComplete(QNBleDevice device, QNUser user);
}
