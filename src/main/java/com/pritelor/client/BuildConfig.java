package com.pritelor.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pritelor.client";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2";
    public static final int VERSION_CODE = 3;
    public static final String DEFAULT_SERVER = "https://chat-backend.example";
}
