package kr.co.prideto.www.ble_daemon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.prideto.www.ble_daemon";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.8.1";
  public static final int VERSION_CODE = 112;
}
