/*
 * One process-wide holder of the level adapter, reached through getInstance. The instance is built
 * eagerly, so every caller reads and replaces the same field.
 */
package com.dravanex.scale.adapter;

/**
 * Holds the app's {@link FatAndBmiLevelAdapter}; null (the default levels) until one is set.
 */
public class LevelAdapterManager {
    private static final LevelAdapterManager INSTANCE = new LevelAdapterManager();
    private FatAndBmiLevelAdapter levelAdapter;

    public static LevelAdapterManager getInstance() {
        return INSTANCE;
    }

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return levelAdapter;
    }

    public void setLevelAdapter(FatAndBmiLevelAdapter levelAdapter) {
        this.levelAdapter = levelAdapter;
    }
}
