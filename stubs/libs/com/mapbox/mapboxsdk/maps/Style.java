// Stand-in for the Mapbox map SDK's Style (the SDK's renderer cannot run on the JVM): the style's
// URI and the sources, layers (in drawing order, bottom first) and images put on it. The base
// layers of the remote style are not loaded here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Style {
    private final String uri;
    private final LinkedHashMap<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final HashMap<String, Drawable> images = new HashMap<>();

    Style(Builder builder) {
        this.uri = builder.uri;
        this.images.putAll(builder.images);
    }

    public void addSource(Source source) {
        // A second source with the same id replaces the first here, while the SDK throws
        // CannotAddSourceException.
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public boolean removeSource(String sourceId) {
        return sources.remove(sourceId) != null;
    }

    /**
     * An index past the top puts the layer on top, since none of the remote style's own layers
     * are held here.
     */
    public void addLayerAt(Layer layer, int index) {
        // A layer whose id is already in the style is added a second time here, while the SDK
        // throws CannotAddLayerException.
        layers.add(Math.min(index, layers.size()), layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        return layer != null && layers.remove(layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;
        private final HashMap<String, Drawable> images = new HashMap<>();

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder withImage(String id, Drawable image) {
            images.put(id, image);
            return this;
        }
    }
}
