package com.hp.mss.droidcardsapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hp.mss.droidcardsapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 468;
  public static final String VERSION_NAME = "2.2.0 (468)";
  public static final String PRINT_METRICS_SERVER = "https://print-metrics.example/api";
}
