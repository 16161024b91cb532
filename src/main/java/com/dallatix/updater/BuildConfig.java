package com.dallatix.updater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dallatix.algiz.rt7";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rt7";
  public static final int VERSION_CODE = 3090099;
  public static final String VERSION_NAME = "3.9.0";
  public static final String DEVICE_PROP_KEY = "ro.product.name";
  public static final String INCREMENTAL_PROP_KEY_L = "ro.build.update";
  public static final String INCREMENTAL_PROP_KEY_M = "ro.build.update";
  public static final String INCREMENTAL_PROP_KEY_N = null;
  public static final boolean CHECK_BUILD_TYPE = true;
  public static final boolean CHECK_UNCRYPT = true;
  public static final boolean CHECK_USB_MEDIA = true;
  public static final String GIT_HASH = "fb0783c";
  public static final String LOCAL_OTA_PATH = "/data/fota/";
}
