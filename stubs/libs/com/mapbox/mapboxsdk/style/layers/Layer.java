// Stand-in for the Mapbox map SDK's Layer (the SDK's renderer cannot run on the JVM): an id and the
// properties set on it, by name.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;

public abstract class Layer {
    private final String id;
    private final HashMap<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }
}
