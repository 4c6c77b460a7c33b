package com.alreza.customer;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.alreza.customer.dev";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String BIAOJU_ALIYUN_PUSH_APP_KEY = "";
  public static final String BIAOJU_ALIYUN_PUSH_APP_SECRET = "";
}
