// Stand-in for the Mapbox map SDK's GeoJsonSource (the SDK's renderer cannot run on the JVM): holds
// the GeoJSON last set on it (getGeoJson is the stand-in's own reader).
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.GeoJson;
import com.mapbox.geojson.Geometry;

public class GeoJsonSource extends Source {
    private GeoJson geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(Feature feature) {
        this.geoJson = feature;
    }

    public void setGeoJson(Geometry geometry) {
        this.geoJson = geometry;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }
}
