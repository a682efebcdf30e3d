package com.dalvatra.iyuesai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
