/*
 * Jackson tree for the geocoder reply; each nested class repeats ignoreUnknown because the
 * annotation applies to one class only.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Geocoder reply for an address: the matches, best first, each with its coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoCodeResults {
    /**
     * Null, not empty, when the reply has no addresses field, since the field has no initial
     * value.
     */
    public List<Address> addresses;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Address {
        public Geometry geometry;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Geometry {
        public Coordinates location;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Coordinates {
        public double lat;
        public double lng;
    }
}
