// Stand-in for the Mapbox map SDK's OnMapReadyCallback (the SDK's renderer cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
