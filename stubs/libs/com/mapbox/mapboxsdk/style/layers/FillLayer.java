// Stand-in for the Mapbox map SDK's FillLayer (the SDK's renderer cannot run on the JVM): a layer
// filling the polygons of a source.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    private final String sourceId;

    public FillLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public FillLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
