/*
 * Boxed Double fields let a missing position stay null instead of becoming 0.0; the empty
 * constructor serves JSON mapping.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * An alarm from the driver, with the position when it is known (both null otherwise).
 */
public class SosMessage {
    public Double longitude;
    public Double latitude;

    public SosMessage() {
    }

    public SosMessage(Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
