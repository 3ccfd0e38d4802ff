package com.melsabex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melsabex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4";
  public static final int VERSION_CODE = 5;
}
