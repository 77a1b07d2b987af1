package com.dordanor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dordanor.full";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 414;
    public static final String VERSION_NAME = "4.1.414F";
}
