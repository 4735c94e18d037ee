/*
 * Single callback handed a HeightScaleDevice whenever a device appears.
 */
package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 用来进行扫描相关的回调
 */
public interface HeightScaleScanListener {
    void onDeviceAppear(HeightScaleDevice device);
}
