/*
 * Immutable value object: the radius is fixed at construction and only read afterwards.
 */
package com.calbeza.eurotaxi.model;

/**
 * A circular order sector around the driver; the radius is in metres, as the server sends it.
 */
public class RoundSector {
    private final double radius;

    public RoundSector(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
