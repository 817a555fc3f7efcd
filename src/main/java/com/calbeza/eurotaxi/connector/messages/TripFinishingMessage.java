/*
 * The request body of DriverApiClient.finishTrip; the empty constructor serves JSON mapping and
 * the other fills both values.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * The end of a trip: the counted distance and the total to pay.
 */
public class TripFinishingMessage {
    public double distance;
    public double total;

    public TripFinishingMessage() {
    }

    public TripFinishingMessage(double distance, double total) {
        this.distance = distance;
        this.total = total;
    }
}
