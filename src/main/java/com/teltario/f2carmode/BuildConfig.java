package com.teltario.f2carmode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean My_IS_DEBUG = false;
  public static final boolean FOR_STP = false;
  public static final boolean GPS_PHONE_TO_DEVICE = false;
  public static final String APPLICATION_ID = "com.f2carmode.carmax";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carmax";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.0107.4066";
  // Fields from product flavor: carmax
  public static final String MY_BUILD_MODE = "carmax";
}
