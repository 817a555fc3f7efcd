/*
 * An immutable value built by CounterManager.getPoint3D from a Location's longitude, latitude and
 * altitude; all fields are final and set once.
 */
package com.calbeza.eurotaxi.counter;

/**
 * A position in degrees (longitude, latitude) with its altitude in metres.
 */
public class GeographicalPoint3D {
    public final double longitude;
    public final double latitude;
    public final double altitude;

    public GeographicalPoint3D(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }
}
