package com.aldalix.xnzx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldalix.xnzx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 1824;
  public static final String VERSION_NAME = "1.8.2.1824";
}
