package io.elvero.enginesimulator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.elvero.enginesimulator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.4.2";
  public static final String ES_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
  public static final String ES_BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final String ES_REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
  public static final boolean ES_AD_NETWORK_ENABLED = true;
  public static final boolean ES_BANNER_NETWORK_ENABLED = true;
  public static final String SENTRY_RELEASE = "79d59ccf2a97372c1c3f93e300511d5098a3546f";
  public static final String SENTRY_DSN = "http://enginesimulator@localhost:47311/1";
}
