package com.galdarel.webshell;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galdarel.webshell";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String CONFIG_URL = "https://config-service.example/api/config";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
