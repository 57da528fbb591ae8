package com.calvovik.clippin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calvovik.clippin";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "2.10.2";
    public static final String BUILD_TIME = "2026-09-02 00:00";
}
