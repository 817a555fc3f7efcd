package com.calbeza.eurotaxi;

/**
 * Build constants (the build-generated BuildConfig of an Android build).
 */
public final class BuildConfig {
    /**
     * When this build was made; shown on the login screen under the version.
     */
    public static final java.util.Date BUILD_TIME = new java.util.Date(1797385722370L);
}
