/*
 * Eagerly created singleton. The config is stored and returned by reference, not copied, so every
 * reader shares the object last set.
 */
package com.qn.device.config;

import com.qn.device.out.QNConfig;

/**
 * Holds the SDK's current QNConfig for the whole process.
 */
public class QNConfigManager {
    private static final QNConfigManager INSTANCE = new QNConfigManager();
    /**
     * Null until setQNConfig runs.
     */
    private QNConfig qnConfig;

    public static QNConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getQNConfig() {
        return qnConfig;
    }

    public void setQNConfig(QNConfig qnConfig) {
        this.qnConfig = qnConfig;
    }
}
