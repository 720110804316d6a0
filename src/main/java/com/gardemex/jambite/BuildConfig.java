package com.gardemex.jambite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gardemex.jambite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jambite";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "0.0.159";
}
