// Stand-in for the Mapbox annotation plugin's Symbol (the map SDK's renderer cannot run on the
// JVM): an icon put on the map by a SymbolManager.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {
    private final long id;
    private final LatLng latLng;
    private final String iconImage;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.latLng = options.getLatLng();
        this.iconImage = options.getIconImage();
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
