/*
 * Keeps one process-wide ScanConfig in a singleton created on the first getInstance call.
 * getConfig returns null until setConfig stores a config, and each setConfig replaces the previous
 * one.
 */
package com.dravanex.qnble.scanner;

public class ScanConfigManager {
    private ScanConfig mConfig;
    public static ScanConfigManager getInstance(){
        return SingletonHolder.instance;
    }
    private ScanConfigManager(){
    }


    public ScanConfig getConfig() {
        return mConfig;
    }

    public void setConfig(ScanConfig mConfig) {
        this.mConfig = mConfig;
    }

    private static class SingletonHolder{
        private static ScanConfigManager instance = new ScanConfigManager();
    }
}
