// Stand-in for the Mapbox map SDK's LocationComponent (the SDK's renderer cannot run on the JVM):
// the device location on the map. Activated with no location engine of the app's own, it plays the
// SDK's default engine: while the component is enabled and its map started, it asks Android's
// LocationManager for GPS fixes every second on the main thread and starts from the provider's last
// known fix (without the location permission the request fails and is logged, as in the SDK). It
// holds the last fix, the render and camera modes, and moves the map's camera to each fix while a
// tracking camera mode is on. Leaving tracking for a non-tracking mode is reported as a dismissal,
// as in the SDK.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent {
    // CameraMode.NONE, CameraMode.TRACKING (the first tracking mode) and RenderMode.NORMAL.
    private static final int CAMERA_MODE_NONE = 8;
    private static final int CAMERA_MODE_TRACKING = 24;
    private static final int RENDER_MODE_NORMAL = 18;
    // The default engine's request: a fix a second.
    private static final long DEFAULT_INTERVAL_MILLIS = 1000L;

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final LocationListener engineListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }
    };
    private LocationManager locationManager;
    private boolean activated;
    private boolean started;
    private boolean enabled;
    private int renderMode = RENDER_MODE_NORMAL;
    private int cameraMode = CAMERA_MODE_NONE;
    private Location lastLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activated = true;
        locationManager = (LocationManager) options.context().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
        this.enabled = isEnabled;
        if (isEnabled) {
            startEngine();
        } else {
            locationManager.removeUpdates(engineListener);
        }
    }

    /**
     * Called by the map when its MapView starts.
     */
    public void onStart() {
        started = true;
        startEngine();
    }

    /**
     * Called by the map when its MapView stops.
     */
    public void onStop() {
        started = false;
        if (locationManager != null) {
            locationManager.removeUpdates(engineListener);
        }
    }

    /**
     * The mode is only stored and nothing is drawn here, while Mapbox's redraws the location puck
     * in the new mode.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * Works before activation here; Mapbox's throws the same IllegalStateException from this and
     * from the mode setters when the component is not activated.
     */
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        setCameraMode(cameraMode, 0, null, null, null, null);
    }

    /**
     * The transition is not animated here: the camera is where it ends at once.
     */
    public void setCameraMode(int cameraMode, long transitionDuration, Double zoom, Double bearing, Double tilt,
                              OnLocationCameraTransitionListener transitionListener) {
        // Bearing and tilt are ignored here; Mapbox's applies them to the camera.
        int previousMode = this.cameraMode;
        this.cameraMode = cameraMode;
        if (previousMode != cameraMode) {
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingChanged(cameraMode);
            }
        }
        if (isTracking(previousMode) && !isTracking(cameraMode)) {
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingDismissed();
            }
        }
        if (isTracking(cameraMode)) {
            moveCameraToLocation(zoom);
        }
        if (transitionListener != null) {
            transitionListener.onLocationCameraTransitionFinished(cameraMode);
        }
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.remove(listener);
    }

    private void startEngine() {
        if (!started || !enabled) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DEFAULT_INTERVAL_MILLIS, 0f,
                    engineListener, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                updateLocation(last);
            }
        } catch (SecurityException se) {
            Log.e("Mbgl-LocationComponent", "Unable to request location updates", se);
        }
    }

    private void updateLocation(Location location) {
        lastLocation = location;
        if (isTracking(cameraMode)) {
            moveCameraToLocation(null);
        }
    }

    private static boolean isTracking(int cameraMode) {
        return cameraMode >= CAMERA_MODE_TRACKING;
    }

    private void moveCameraToLocation(Double zoom) {
        if (lastLocation == null) {
            return;
        }
        CameraPosition.Builder position = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (zoom != null) {
            position.zoom(zoom);
        }
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }
}
