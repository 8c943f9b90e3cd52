package com.zaltatra.sm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltatra.sm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 15310;
  public static final String VERSION_NAME = "3.10";
}
