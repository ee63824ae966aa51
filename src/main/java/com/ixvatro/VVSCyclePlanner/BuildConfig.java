package com.ixvatro.VVSCyclePlanner;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
