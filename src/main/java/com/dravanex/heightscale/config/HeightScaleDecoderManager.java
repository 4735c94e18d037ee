/*
 * Keeps a process-wide slot for the current height-scale Wi-Fi decoder.
 */
package com.dravanex.heightscale.config;

/**
 * Holds the decoder of the height scale that is connected now, for the Wi-Fi side; null when none
 * is.
 */
public class HeightScaleDecoderManager {
    private static final HeightScaleDecoderManager INSTANCE = new HeightScaleDecoderManager();

    private HeightScaleWifiDecoder heightScaleWifiDecoder;

    public static HeightScaleDecoderManager getInstance() {
        return INSTANCE;
    }

    public void setHeightScaleWifiDecoder(HeightScaleWifiDecoder decoder) {
        // Each call replaces the previous decoder; passing null clears it.
        heightScaleWifiDecoder = decoder;
    }
}
