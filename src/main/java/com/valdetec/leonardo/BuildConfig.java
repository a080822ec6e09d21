package com.valdetec.leonardo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valdetec.leonardo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3000602;
    public static final String VERSION_NAME = "3.6.2";
}
