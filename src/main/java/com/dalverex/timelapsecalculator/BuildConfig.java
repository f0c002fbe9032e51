package com.dalverex.timelapsecalculator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalverex.timelapsecalculator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.04";
  public static final int VERSION_CODE = 5;
}
