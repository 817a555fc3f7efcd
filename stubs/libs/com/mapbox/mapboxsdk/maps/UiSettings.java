// Stand-in for the Mapbox map SDK's UiSettings (the SDK's renderer cannot run on the JVM): holds
// the settings the app changes, with the SDK's defaults.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    /**
     * These flags are only stored: nothing here shows or hides a compass, logo or attribution, or
     * limits any gesture.
     */
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean increaseRotateThresholdWhenScaling = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setIncreaseRotateThresholdWhenScaling(boolean increaseRotateThresholdWhenScaling) {
        this.increaseRotateThresholdWhenScaling = increaseRotateThresholdWhenScaling;
    }
}
