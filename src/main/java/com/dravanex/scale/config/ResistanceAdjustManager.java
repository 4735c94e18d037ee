/*
 * One process-wide holder of the impedance correction, built eagerly and reached through
 * getInstance.
 */
package com.dravanex.scale.config;

/**
 * Holds the app's {@link ResistanceAdjust}; null (no correction) until one is set.
 */
public class ResistanceAdjustManager {
    private static final ResistanceAdjustManager INSTANCE = new ResistanceAdjustManager();
    /**
     * Null means no correction, so whoever reads this must test it before calling.
     */
    private ResistanceAdjust adjustAdapter;

    public static ResistanceAdjustManager getInstance() {
        return INSTANCE;
    }

    public ResistanceAdjust getAdjustAdapter() {
        return adjustAdapter;
    }

    public void setAdjustAdapter(ResistanceAdjust adjustAdapter) {
        this.adjustAdapter = adjustAdapter;
    }
}
