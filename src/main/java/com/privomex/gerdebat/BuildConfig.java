package com.privomex.gerdebat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privomex.gerdebat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from build type: release
  /**
   * Kaynak sitenin host'u.
   */
  public static final String SITE_HOST = "app-site.example";
  /**
   * Site kökü.
   */
  public static final String SITE_URL = "https://app-site.example/";
}
