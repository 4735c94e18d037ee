package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 用来接收连接控制秤状态的更改
 */
public interface HeightScaleStatusListener {
    void onConnected(HeightScaleDevice device);

    void onDisconnected(HeightScaleDevice device);

    void onConnectFail(HeightScaleDevice device);

    /**
     * Reported separately from onConnected, once the scale accepts interaction.
     */
    void onDeviceAllowInteract(HeightScaleDevice device);
}
