package com.drarevan.kissrockcity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drarevan.kissrockcity";
  public static final String BUILD_TYPE = "master";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 551859;
  public static final String VERSION_NAME = "1.1.8";
}
