package com.chinamobile.qt.partyschool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chinamobile.qt.partyschool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavors_release";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.0.2";
  // Fields from product flavor: flavors_release
  public static final boolean LOG_DEBUG = false;
}
