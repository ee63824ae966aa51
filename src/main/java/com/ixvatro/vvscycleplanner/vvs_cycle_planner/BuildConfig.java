package com.ixvatro.vvscycleplanner.vvs_cycle_planner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvatro.VVSCyclePlanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20381045;
  public static final String VERSION_NAME = "2.0.381045";
}
