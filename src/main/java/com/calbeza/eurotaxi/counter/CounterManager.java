/*
 * Wraps the platform LocationManager: requestUpdates registers this object for GPS fixes,
 * onLocationChanged stores each fix and passes it on to the registered OrderCounterListener
 * objects, and getLocation and getPoint3D read the stored fix. The context field must be set
 * before any call, since requestUpdates uses it for the permission check and the system service;
 * CounterProvider sets it right after construction.
 */
package com.calbeza.eurotaxi.counter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * The device's position for the taximeter, the map and SOS messages. Listeners hear of each new
 * position. CounterProvider is the app's single instance.
 * <p>
 * GPS updates start the first time a position is asked for or a listener is added while the app
 * holds ACCESS_FINE_LOCATION (without it they start on a later call); they come on the main thread
 * and go on for the life of the process.
 */
public class CounterManager implements LocationListener {

    /**
     * The minimum time between GPS updates asked of the provider; with a minimum distance of 0,
     * updates come whether or not the device moves.
     */
    static final long UPDATE_INTERVAL_MILLIS = 1000L;

    Context context;

    private LocationManager locationManager;
    /**
     * Volatile because fixes are written on the main thread while getLocation may be called from
     * other threads.
     */
    private volatile Location location;

    private final ArrayList<OrderCounterListener> listeners = new ArrayList<>();

    public interface OrderCounterListener {
        void onLocationChanged(Location location);
    }

    public void addListener(OrderCounterListener listener) {
        // Registering first means that adding the first listener also starts GPS updates.
        requestUpdates();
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
        // Every read retries the start, so a permission granted later takes effect on the next
        // read.
        requestUpdates();
        return location;
    }

    /**
     * The last known position as a point, or null when none is known.
     */
    public GeographicalPoint3D getPoint3D() {
        Location location = getLocation();
        // Longitude comes first, as GeographicalPoint3D's constructor takes it.
        return location == null ? null : new GeographicalPoint3D(location.getLongitude(), location.getLatitude(), location.getAltitude());
    }

    /**
     * Starts GPS updates once; the provider's last known position stands until the first update.
     */
    private synchronized void requestUpdates() {
        // A non-null locationManager marks updates as started; synchronized keeps two threads from
        // registering twice.
        if (locationManager != null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This may be null when the provider has no last fix, and getLocation then returns null.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MILLIS, 0.0F, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // A copy, so a listener may remove itself while being told.
        for (OrderCounterListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }

    // Abstract before API 30 (minSdk is 21), so they are written out.

    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
