// Stand-in for the Mapbox map SDK's Source (the SDK's renderer cannot run on the JVM): data a
// layer draws, by id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
