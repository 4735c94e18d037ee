/*
 * Holds no state of its own. getConfig reads through to QNConfigManager on every call, so it
 * returns whatever config was last set there, or null before any is set.
 */
package com.qn.device.config;

import com.qn.device.out.QNConfig;

/**
 * The name some callers give {@link QNConfigManager}.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return QNConfigManager.getInstance().getQNConfig();
    }
}
