package com.dravanex.heightscale.abstraction.listener;

import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.heightscale.model.HeightScaleDevice;

/**
 * 用来接收连接控制秤状态的更改
 * Callbacks for connection changes of a height scale, plus the response when the device allows
 * interaction.
 */
public interface HeightScaleStatusListener {

    /**
     * connected
     */
    void onConnected(HeightScaleDevice heightScaleDevice);

    /**
     * disconnected
     */
    void onDisconnected(HeightScaleDevice heightScaleDevice);

    /**
     * connect fail
     */
    void onConnectFail(HeightScaleDevice heightScaleDevice);

    /**
     * device allow interact
     * Reported separately from onConnected, once the scale accepts interaction.
     */
    void onDeviceAllowInteract(LibResponse response, HeightScaleDevice heightScaleDevice);
}
