// Stand-in for the Mapbox map SDK's entry point: the served SDK carries native Android libraries
// and cannot run on the JVM. It keeps the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The context is ignored here; Mapbox's keeps its application context.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
