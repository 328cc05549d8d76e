package com.briretix.student.lib;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.briretix.qcykt";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "custom";
    public static final int VERSION_CODE = 461004;
    public static final String VERSION_NAME = "4.61.004";
}
