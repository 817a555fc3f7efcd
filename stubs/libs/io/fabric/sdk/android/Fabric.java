// Stand-in for Fabric (not served by any registry here): it keeps the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric instance;
    private final List<Kit> kits;

    Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        // Each call replaces the instance here, while Fabric keeps the first instance and ignores
        // later calls.
        instance = fabric;
        return fabric;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Fabric before using singleton()");
        }
        for (Kit kit : instance.kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }

    public static class Builder {
        private final List<Kit> kits = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            for (Kit kit : kits) {
                this.kits.add(kit);
            }
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
