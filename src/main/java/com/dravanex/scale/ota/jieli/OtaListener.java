/*
 * OtaEventUtil forwards its static events here, with the scale stored at start. Its broadcaster
 * returns an implementation that turns each call into a local broadcast.
 */
package com.dravanex.scale.ota.jieli;

import com.dravanex.scale.model.BleScale;

/**
 * The course of a firmware update of a scale: started, the scale took the image and is
 * upgrading, the share of the image sent, failed with an error code, or ended.
 */
public interface OtaListener {
    void onOtaStart(BleScale bleScale);

    void onOtaUpgrading(BleScale bleScale);

    void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep step);

    void onOtaFail(BleScale bleScale, int error);

    void onOtaEnd(BleScale bleScale);
}
