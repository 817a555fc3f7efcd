package com.calbeza.eurotaxi.connector;

/**
 * Outcome of booking an order over the push channel (ConnectionManager.book).
 */
public enum BookingResult {
    /** The order is now this driver's. */
    SUCCESSFULL_BOOKING,
    /** The server refused: the order went to another driver or is no longer on offer. */
    UNSUCCESSFULL_BOOKING,
    /** No answer came from the server in time. */
    LOST_CONNECTION,
    /** The server cannot take bookings at the moment. */
    ACTION_UNAVAILABLE
}
