/*
 * Carries scan and connection timing options that are built through a fluent builder and passed
 * between components as a Parcelable. The constructor is private, so instances come only from
 * ScanConfigBuilder.build or from a Parcel through CREATOR.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanConfig implements Parcelable {
    private long duration;
    private boolean allowDuplicates;
    private long interval;
    private long scanOutTime;
    // 连接超时时间
    private long connectOutTime;
    // 是否增强广播识别
    private boolean enhanceBleBroadcast;

    private ScanConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: duration, interval,
     * scanOutTime, the enhance flag as a byte, connectOutTime, then the duplicates flag as a byte.
     * Adding or moving a field must change both methods together.
     */
    protected ScanConfig(Parcel in) {
        duration = in.readLong();
        interval = in.readLong();
        scanOutTime = in.readLong();
        // Any nonzero byte reads as true, and writeToParcel writes only 1 or 0.
        enhanceBleBroadcast = in.readByte() != 0;
        connectOutTime = in.readLong();
        allowDuplicates = in.readByte() != 0;
    }

    public long getConnectOutTime() {
        return connectOutTime;
    }

    public static ScanConfigBuilder builder() {
        return new ScanConfigBuilder();
    }

    public static final Creator<ScanConfig> CREATOR = new Creator<ScanConfig>() {
        @Override
        public ScanConfig createFromParcel(Parcel in) {
            return new ScanConfig(in);
        }

        @Override
        public ScanConfig[] newArray(int size) {
            return new ScanConfig[size];
        }
    };

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeLong(interval);
        dest.writeLong(scanOutTime);
        dest.writeByte((byte) (enhanceBleBroadcast ? 1 : 0));
        dest.writeLong(connectOutTime);
        dest.writeByte((byte) (allowDuplicates ? 1 : 0));
    }


    /**
     * Options left unset keep their defaults when build runs: duration and interval are 0, both
     * flags are false, scanOutTime is 6000 and connectOutTime is 15000. Each setter returns the
     * builder so calls can be chained.
     */
    public static class ScanConfigBuilder {
        private long duration;
        private boolean allowDuplicates;
        private long interval;
        private long scanOutTime = 6000;
        private long connectOutTime = 15000;
        // 是否增强广播识别
        private boolean enhanceBleBroadcast;
        private String scanId;

        public ScanConfigBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public ScanConfigBuilder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public ScanConfigBuilder allowDuplicates(boolean allowDuplicates) {
            this.allowDuplicates = allowDuplicates;
            return this;
        }

        public ScanConfigBuilder scanOutTime(long scanOutTime) {
            this.scanOutTime = scanOutTime;
            return this;
        }

        public ScanConfigBuilder connectOutTime(long connectOutTime) {
            this.connectOutTime = connectOutTime;
            return this;
        }

        public ScanConfigBuilder setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
            this.enhanceBleBroadcast = enhanceBleBroadcast;
            return this;
        }

        public ScanConfig build() {
            // Copies the current builder values into a new object, so later setter calls on the
            // same builder do not change configs already built.
            ScanConfig scanConfig = new ScanConfig();
            scanConfig.duration = duration;
            scanConfig.allowDuplicates = allowDuplicates;
            scanConfig.interval = interval;
            scanConfig.scanOutTime = scanOutTime;
            scanConfig.connectOutTime = connectOutTime;
            scanConfig.enhanceBleBroadcast = enhanceBleBroadcast;
            return scanConfig;
        }
    }
}
