package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

/**
 * The device's position for the taximeter, the map and SOS messages. Listeners hear of each new
 * position. CounterProvider is the app's single instance.
 */
public class CounterManager {

    Context context;

    private final ArrayList<OrderCounterListener> listeners = new ArrayList<>();

    public interface OrderCounterListener {
        void onLocationChanged(Location location);
    }

    public void addListener(OrderCounterListener listener) {
        // Duplicate listeners are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(OrderCounterListener listener) {
        listeners.remove(listener);
    }

    /**
     * The last known position, or null when none is known.
     */
    public Location getLocation() {
        throw new UnsupportedOperationException("CounterManager: location feed not done yet");
    }

    /**
     * The last known position as a point, or null when none is known.
     */
    public GeographicalPoint3D getPoint3D() {
        throw new UnsupportedOperationException("CounterManager: location feed not done yet");
    }
}
