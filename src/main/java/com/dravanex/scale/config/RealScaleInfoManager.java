/*
 * One process-wide holder of the scale-info listener, built eagerly and reached through
 * getInstance.
 */
package com.dravanex.scale.config;

/**
 * Holds the app's {@link RealScaleInfoListener}; null until one is set.
 */
public class RealScaleInfoManager {
    private static final RealScaleInfoManager INSTANCE = new RealScaleInfoManager();
    /**
     * QNDecoderImpl checks this for null on every hello, so leaving it unset just skips the
     * report.
     */
    private RealScaleInfoListener realScaleInfoListener;

    public static RealScaleInfoManager getInstance() {
        return INSTANCE;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener realScaleInfoListener) {
        this.realScaleInfoListener = realScaleInfoListener;
    }
}
