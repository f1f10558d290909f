package com.dalnonex.mpulse.core;

/**
 * The {@link BuildConfig} class stores build specific values such
 * as SDK name and version.
 *
 */
@SuppressWarnings("unused")
public final class BuildConfig {
    /**
     * Version reported to the mPulse Service
     */
    public static final String VERSION = "2.6.3";
    public static final String NAME = "mpulse-java";

    private BuildConfig() {
    }
}
