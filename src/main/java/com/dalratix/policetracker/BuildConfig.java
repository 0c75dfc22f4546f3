package com.dalratix.policetracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
