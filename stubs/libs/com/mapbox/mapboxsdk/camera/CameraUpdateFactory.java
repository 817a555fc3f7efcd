// Stand-in for the Mapbox map SDK's CameraUpdateFactory (the SDK's renderer cannot run on the
// JVM). Values left unset in the new position (a null target, a negative zoom)
// keep the map's current ones, as in the SDK.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraPositionUpdate(cameraPosition);
    }

    static final class CameraPositionUpdate implements CameraUpdate {
        private final CameraPosition position;

        CameraPositionUpdate(CameraPosition position) {
            this.position = position;
        }

        @Override
        public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(
                    position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom);
        }
    }
}
