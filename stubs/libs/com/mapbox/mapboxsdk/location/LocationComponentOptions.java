// Stand-in for the Mapbox map SDK's LocationComponentOptions (the SDK's renderer cannot run on
// the JVM): how the device location is drawn; only the options the app sets.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final int accuracyColor;
    private final int backgroundDrawableStale;
    private final long staleStateTimeout;

    LocationComponentOptions(Builder builder) {
        this.accuracyColor = builder.accuracyColor;
        this.backgroundDrawableStale = builder.backgroundDrawableStale;
        this.staleStateTimeout = builder.staleStateTimeout;
    }

    public static Builder builder(Context context) {
        // The context is ignored here; Mapbox's builder starts from the SDK's default style
        // attributes, which it reads through the context.
        return new Builder();
    }

    public static class Builder {
        private int accuracyColor;
        private int backgroundDrawableStale = -1;
        private long staleStateTimeout = 30000;

        Builder() {
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public Builder backgroundDrawableStale(int backgroundDrawableStale) {
            this.backgroundDrawableStale = backgroundDrawableStale;
            return this;
        }

        public Builder staleStateTimeout(long staleStateTimeout) {
            this.staleStateTimeout = staleStateTimeout;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
