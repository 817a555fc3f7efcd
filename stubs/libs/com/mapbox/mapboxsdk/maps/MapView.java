// Stand-in for the Mapbox map SDK's MapView (the SDK's renderer cannot run on the JVM): a plain
// FrameLayout that draws nothing. It owns one MapboxMap and hands it to getMapAsync callbacks on
// the main thread after the call returns, as the SDK does once its map is ready; its start and stop
// reach the map's location component.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap = new MapboxMap();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The saved state is ignored here, while the SDK's MapView restores its camera and settings
     * from it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A destroyed map hands out nothing.
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    public void onStart() {
        mapboxMap.onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }
}
