package com.galtevik.lucky3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dreamlive.teenpatti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Dream_google";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.0";
}
