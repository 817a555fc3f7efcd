// Stand-in for Fabric's CrashlyticsCore (not served by any registry here): crash reporting only logs.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user " + identifier + (disabled ? " (disabled)" : ""));
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
