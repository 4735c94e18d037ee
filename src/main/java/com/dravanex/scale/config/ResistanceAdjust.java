/*
 * A hook that corrects impedances. Each method takes a ScaleMeasuredBean and returns one, so the
 * corrected values travel with the user and the data they belong to.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * An app's own correction of the impedances of a measurement before the body data is computed.
 */
public interface ResistanceAdjust {
    ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean);

    /**
     * @param singleBle true for a Bluetooth-only eight-electrode scale, false for a dual-mode one
     */
    ScaleMeasuredBean eightElectrodesAdjustResistance(ScaleMeasuredBean bean, boolean singleBle, BleUser user);
}
