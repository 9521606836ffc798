package com.melmeza.echat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.oa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "2.1.2";

  public static final Boolean isTransStatusBar = false;

  public static final String bugly_id = "YOUR_BUGLY_APP_ID";

  public static final String melmeza = "samplevendor";
}
