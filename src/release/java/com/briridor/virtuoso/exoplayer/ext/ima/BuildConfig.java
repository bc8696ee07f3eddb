package com.briridor.virtuoso.exoplayer.ext.ima;

/**
 * The build configuration.
 */
@SuppressWarnings("all")
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuoso.exoplayer.ext.ima";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40003;
  public static final String VERSION_NAME = "4.0.3";

}
