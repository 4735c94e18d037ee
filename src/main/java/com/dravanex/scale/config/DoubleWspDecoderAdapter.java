package com.dravanex.scale.config;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * The connected WSP scale's decoder, as the app reaches it to send Wi-Fi settings.
 */
public interface DoubleWspDecoderAdapter {
    /**
     * @return false when the settings cannot be sent
     */
    boolean sendWIFIInfo(WSPWiFIInfo wifiInfo);
}
