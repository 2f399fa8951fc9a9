package com.quanozo.masses;

public final class BuildConfig {
    /**
     * This field can be used to alter application logic for a debug build.
     */
    public static final boolean DEBUG = true;
}
