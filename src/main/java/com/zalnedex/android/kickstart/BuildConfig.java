package com.zalnedex.android.kickstart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
