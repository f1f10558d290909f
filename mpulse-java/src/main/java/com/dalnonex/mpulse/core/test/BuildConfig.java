package com.dalnonex.mpulse.core.test;

public final class BuildConfig {

    public static final String VERSION = "2.4.3";

    public static final String NAME = "mpulse-java";

    public static final String mpConfigTestServerURL = "http://config-test.example:3000/config.json";

    private BuildConfig() {}

}
