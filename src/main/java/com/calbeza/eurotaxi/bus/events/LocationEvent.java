/*
 * Carries one Location, fixed at construction; the object is held by reference, not copied.
 */
package com.calbeza.eurotaxi.bus.events;

import android.location.Location;

/**
 * A new position of the device.
 */
public class LocationEvent {
    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
