package com.dravanex.heightscale;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.dravanex.heightscale";
    public static final String BUILD_TYPE = "release";
}
