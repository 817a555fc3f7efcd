// Stand-in for the Mapbox map SDK's PropertyValue (the SDK's renderer cannot run on the JVM): one
// named layer property.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
