package com.dordanor.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dordanor.base";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean SHOW_ICON_BOUNDS = false;
    public static final boolean ANALYTICS_ENABLED = true;
    public static final boolean CRASH_REPORTS_ENABLED = true;
}
