// Stand-in for the Mapbox annotation plugin's OnSymbolClickListener (the map SDK's renderer cannot
// run on the JVM).
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    void onAnnotationClick(Symbol symbol);
}
