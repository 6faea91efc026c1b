package com.dortanex.global;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dortanex.global";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "resmi";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.5.6";
    public static final String CHANNEL = "resmi";
}
