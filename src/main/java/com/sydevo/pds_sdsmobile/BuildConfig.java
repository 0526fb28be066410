package com.sydevo.pds_sdsmobile;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.hempel.sds";
  public static final String FLAVOR = "hempelRelease";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.2.0";
  public static final int VERSION_CODE = 21;
}
