// Stand-in for the Mapbox annotation plugin's SymbolManager (the map SDK's renderer cannot run on
// the JVM): holds the symbols it created, by id, and its click listeners. Map taps do not reach it
// here: nothing calls the listeners.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.support.v4.util.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long currentId = 0;

    /**
     * The view, map and style are ignored here: unlike the plugin's manager, it adds no source or
     * symbol layer to the style.
     */
    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(currentId++, options);
        annotations.put(symbol.getId(), symbol);
        return symbol;
    }

    public void delete(Symbol symbol) {
        annotations.remove(symbol.getId());
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(OnSymbolClickListener listener) {
        clickListeners.remove(listener);
    }

    /** The manager is done with its map: its symbols and listeners go. */
    public void onDestroy() {
        annotations.clear();
        clickListeners.clear();
    }
}
