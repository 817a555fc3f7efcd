// Stand-in for the Mapbox map SDK's CameraUpdate (the SDK's renderer cannot run on the JVM): a
// change of the camera, applied by MapboxMap.moveCamera/animateCamera.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
