/*
 * The contract between Wi-Fi provisioning code and a height-scale decoder. Received values are fed
 * to it by characteristic UUID, and it can be asked to send network or QR-code data, with each
 * send reporting acceptance as a boolean.
 */
package com.dravanex.heightscale.config;

import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

import java.util.UUID;

/**
 * A height-scale decoder as the Wi-Fi side sees it: it takes the received frames and can hand the
 * scale a Wi-Fi network or a QR code address.
 */
public interface HeightScaleWifiDecoder {

    /**
     * Decodes one value received from the scale.
     */
    void decode(UUID uuid, byte[] data);

    /**
     * Starts pairing the scale with this network.
     *
     * @return false when the information is refused
     */
    boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo);

    /**
     * Shows a QR code address on the scale's screen; false when the scale cannot.
     */
    default boolean sendQrCodeUrl(UserMode mode, String url) {
        // Decoders that cannot show a QR code need not override this.
        return false;
    }
}
