package org.daldano.androidtv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(
        "true"
    );

    public static final String APPLICATION_ID = "io.github.privafen.iroh.androidtv.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.0.0-dev.1";
    public static final String IROH_SOURCE_REVISION = "4d229e8039cd";
    public static final String KAUSWAY_SDK_VERSION = "0.6.0";
    public static final int VERSION_CODE = 1;

    public static final boolean DEVELOPMENT = true;
}
