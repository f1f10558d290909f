package com.dalnonex.mpulse.android.gradle;

/**
 * BuildConfig
 *
 * Configuration for the mPulse Android Gradle plugin
 */
public final class BuildConfig {

    /**
     * The plugin display name
     */
    public static final String NAME = "mpulse-android-gradle-plugin";

    /**
     * The plugin semantic version
     */
    public static final String VERSION = "2.6.3";

    /**
     * Group ID for the mPulse library artifacts
     */
    public static final String MPULSE_GROUP_ID = "com.dalnonex.mpulse";

    /**
     * Artifact ID for the mpulse-android artifact
     */
    public static final String MPULSE_ARTIFACT_ID = "mpulse-android";

    // Aspectj compiler version
    public final static String ASPECTJ_VERSION = "1.9.1";

    // aspectj plugin dependency
    public final static String ASPECTJ_PLUGIN_DEPENDENCY = "com.archinamon:android-gradle-aspectj:3.1.1";

    // aspectj plugin name
    public final static String ASPECTJ_PLUGIN_NAME = "com.archinamon.aspectj";

    // make the constructor private since this static class should never
    // need to be instantiated
    private BuildConfig() {}

}
