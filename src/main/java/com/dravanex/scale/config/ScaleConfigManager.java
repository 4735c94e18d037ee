/*
 * One process-wide holder of the display settings sent to a scale. Its getter never returns null,
 * because both the field initializer and the setter fall back to a fresh default config.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the display settings (units, voice, user mode) that the decoders send to a scale. Starts
 * with the defaults of {@link BleScaleConfig}, so the config is never null.
 */
public class ScaleConfigManager {
    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();
    /**
     * The default is built eagerly because QNDecoderImpl reads the unit from it on every hello
     * without a null check.
     */
    private BleScaleConfig scaleConfig = new BleScaleConfig();

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    /**
     * A null config puts the defaults back.
     */
    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig == null ? new BleScaleConfig() : scaleConfig;
    }
}
