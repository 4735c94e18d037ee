/*
 * One process-wide holder of the decoders of the connected dual-mode and WSP scales, reached
 * through getInstance. A decoder is set when its link is up and set back to null when it ends. The
 * dual-mode decoder is kept as the concrete DoubleDecoderImpl, so callers can reach its sendWiFi
 * directly.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;

/**
 * Where the decoder of the connected dual-mode scale (category 130) and of the connected WSP
 * scale are registered; null while none is connected.
 */
public class DecoderAdapterManager {
    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();
    /**
     * Stays null unless a dual-mode scale is connected, so callers must check it before sending
     * Wi-Fi settings.
     */
    private DoubleDecoderImpl doubleDecoderAdapter;
    private DoubleWspDecoderAdapter doubleWspDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public DoubleDecoderImpl getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public void setDoubleDecoderAdapter(DoubleDecoderImpl doubleDecoderAdapter) {
        this.doubleDecoderAdapter = doubleDecoderAdapter;
    }

    public void setDoubleWspDecoderAdapter(DoubleWspDecoderAdapter doubleWspDecoderAdapter) {
        this.doubleWspDecoderAdapter = doubleWspDecoderAdapter;
    }
}
