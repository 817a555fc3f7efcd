// Stand-in for the Mapbox map SDK's OnLocationCameraTransitionListener (the SDK's renderer cannot
// run on the JVM).
package com.mapbox.mapboxsdk.location;

public interface OnLocationCameraTransitionListener {
    void onLocationCameraTransitionFinished(int cameraMode);
}
