package com.briridor.virtuoso.exoplayer.ext.ima;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuoso.exoplayer.ext.ima";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 40000;
  public static final String VERSION_NAME = "4.0.0-ressupport";
}
