/*
 * Sends the address as a query parameter through ServerConnector.call and reads the reply as
 * GeoCodeResults.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.model.GeoCodeResults;

import org.springframework.http.HttpMethod;

/**
 * REST geocoding of an address (ServerConnector.geocoder). null means the call failed.
 */
public class GeocoderClient {

    private final ServerConnector connector;

    public GeocoderClient(ServerConnector connector) {
        this.connector = connector;
    }

    public GeoCodeResults geocode(String address) {
        // The address is a URI variable, so spaces and other reserved characters are encoded when
        // it is expanded.
        return connector.call(HttpMethod.GET, "/api/geocode?address={address}", null, GeoCodeResults.class, address);
    }
}
