// Stand-in for the Mapbox map SDK's LocationComponent (the SDK's renderer cannot run on the JVM):
// the device location on the map. It holds the last location it was given (forceLocationUpdate,
// the SDK's way to push a location), the render and camera modes, and moves the map's camera to
// the location while a tracking camera mode is on. Leaving tracking for a non-tracking mode is
// reported as a dismissal, as in the SDK.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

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

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private int renderMode = RENDER_MODE_NORMAL;
    private int cameraMode = CAMERA_MODE_NONE;
    private Location lastLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.activationOptions = options;
    }

    public boolean isLocationComponentActivated() {
        return activationOptions != null;
    }

    public LocationComponentOptions getLocationComponentOptions() {
        return activationOptions == null ? null : activationOptions.locationComponentOptions();
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (activationOptions == null) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
        this.enabled = isEnabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        if (isTracking(cameraMode)) {
            moveCameraToLocation(null);
        }
    }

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
