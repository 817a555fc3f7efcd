// Stand-in for the Mapbox map SDK's OnCameraTrackingChangedListener (the SDK's renderer cannot
// run on the JVM).
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
